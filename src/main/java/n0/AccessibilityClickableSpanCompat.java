package n0;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Click handler that passes the span id and the action id to the listener.
 */
public final class AccessibilityClickableSpanCompat extends ClickableSpan {

    private final int spanId;
    private final AccessibilityNodeInfoCompat listener;
    private final int actionId;

    public AccessibilityClickableSpanCompat(int spanId, AccessibilityNodeInfoCompat listener, int actionId) {
        this.spanId = spanId;
        this.listener = listener;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View view) {
        // Use a bundle to pass data
        Bundle arguments = new Bundle();
        // The span id travels in the bundle under this key; whatever handles the action must read
        // the same key.
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);

        // Trigger the listener
        listener.performAction(actionId, arguments);
    }

}
