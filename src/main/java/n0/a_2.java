package n0;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Click handler that passes span id j and action id l to listener k.
 */
public final class a_2 extends ClickableSpan {

    private final int j;
    private final AccessibilityNodeInfoCompat k;
    private final int l;

    public a_2(int spanId, AccessibilityNodeInfoCompat listener, int actionId) {
        this.j = spanId;
        this.k = listener;
        this.l = actionId;
    }

    @Override
    public void onClick(View view) {
        // Use a bundle to pass data
        Bundle arguments = new Bundle();
        // The span id travels in the bundle under this key; whatever handles action l must read
        // the same key.
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", j);

        // Trigger the listener
        k.performAction(l, arguments);
    }

}
