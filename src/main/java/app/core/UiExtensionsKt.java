/*
 * Static helpers for views and dialogs: turning a String into an Editable, reporting text changes,
 * converting dp to pixels, finding the checked bottom navigation item, debounced clicks and
 * one-button alerts. For clicks, setOnSingleClickListener calls setDebouncedClickListener, whose
 * listener runs onDebouncedClick, and that in turn schedules reenableView. For alerts, showAlert
 * calls showAlertMessage, whose OK button goes through invokeIfNotNull. Most helpers check their
 * non-null arguments with Kotlin's Intrinsics and throw if one is null.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.Iterator;

public final class UiExtensionsKt {

    public static final Editable toEditable(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "<this>");
        Editable factory = Editable.Factory.getInstance().newEditable(str);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(factory, "getInstance().newEditable(this)");
        return factory;
    }

    /**
     * The callback receives the full current text after every change; the before and during hooks
     * are left empty.
     */
    public static final void setOnTextChanged(EditText editText, kotlin.jvm.functions.Function1<? super String, kotlin.Unit> callback) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText, "<this>");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "callback");
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.invoke(String.valueOf(s));
            }
        });
    }

    public static final int dpToPx(int dp, DisplayMetrics displayMetrics) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(displayMetrics, "displayMetrics");
        // The cast truncates toward zero, e.g. 10 dp at density 2.75 gives 27.5 and returns 27.
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Returns the first checked item in menu order, or null when no item is checked.
     */
    public static final android.view.MenuItem getCheckedItem(com.google.android.material.bottomnavigation.BottomNavigationView bottomNavigationView) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bottomNavigationView, "<this>");
        Menu menu = bottomNavigationView.getMenu();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(menu, "menu");
        Iterator iterator = androidx.core.view.MenuKt.iterator(menu);
        while (iterator.hasNext()) {
            android.view.MenuItem menuItem = (android.view.MenuItem) iterator.next();
            if (menuItem.isChecked()) {
                return menuItem;
            }
        }
        return null;
    }

    /**
     * False for null and for an empty sequence, true for a length of 1 or more.
     */
    public static final boolean isNotEmpty(CharSequence charSequence) {
        boolean z = true;
        if (charSequence == null || charSequence.length() <= 0) {
            z = false;
        }
        return z;
    }

    public static final <T extends View> void setDebouncedClickListener(
            T t,
            final kotlin.jvm.functions.Function1<? super T, kotlin.Unit> listener,
            final long debounceDelayMillis) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(t, "<this>");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listener, "listener");

        // Every click goes through onDebouncedClick with the delay given here.
        t.setOnClickListener(view -> onDebouncedClick(debounceDelayMillis, listener, view));
    }

    private static final void onDebouncedClick(long debounceDelayMillis, kotlin.jvm.functions.Function1 unaryFunction, View view) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(unaryFunction, "$listener");
        // A null view returns without disabling anything or calling the listener.
        if (view == null) {
            return;
        }

        // Disabling the view before running the listener makes further clicks do nothing until the
        // delayed re-enable; with 1000 ms, for example, a second tap 300 ms later is dropped.
        view.setEnabled(false);
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        // The re-enable is posted on the main looper whatever the listener does, so a view that
        // the listener disables itself is enabled again after the delay.
        handler.postDelayed(() -> reenableView(view), debounceDelayMillis);
        unaryFunction.invoke(view);
    }

    private static final void reenableView(View v) {
        v.setEnabled(true);
    }

    public static final <T extends View> void setOnSingleClickListener(T t, kotlin.jvm.functions.Function1<? super T, kotlin.Unit> listener) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(t, "<this>");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listener, "listener");

        /* default delay is 1000ms */
        setDebouncedClickListener(t, listener, 1000L);
    }

    /**
     * Resolves both string resource ids before delegating, so an unknown id throws here.
     */
    public static final void showAlert(Activity activity, int title, int message, kotlin.jvm.functions.Function2<? super DialogInterface, ? super Integer, kotlin.Unit> binaryFunction) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "<this>");
        String string = activity.getString(title);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(title)");
        String string2 = activity.getString(message);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string2, "getString(message)");
        showAlertMessage(activity, string, string2, binaryFunction);
    }

    /**
     * Bit 4 of mask marks the callback as omitted and replaces it with null; the other bits and
     * obj are not used.
     */
    public static /* synthetic */ void showAlert$default(Activity activity, int title, int message, kotlin.jvm.functions.Function2 binaryFunction, int mask, Object obj) {
        if ((mask & 4) != 0) {
            binaryFunction = null;
        }
        showAlert(activity, title, message, binaryFunction);
    }

    /**
     * The dialog has only an OK button, and dismissing it any other way does not run the callback.
     */
    public static final void showAlertMessage(Activity activity, String title, String message, kotlin.jvm.functions.Function2<? super DialogInterface, ? super Integer, kotlin.Unit> binaryFunction) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "<this>");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(title, "title");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> invokeIfNotNull(binaryFunction, dialog, which)).create().show();
    }

    /**
     * Uses the same mask handling as showAlert$default.
     */
    public static /* synthetic */ void showAlertMessage$default(Activity activity, String title, String message, kotlin.jvm.functions.Function2 binaryFunction, int mask, Object obj) {
        if ((mask & 4) != 0) {
            binaryFunction = null;
        }
        showAlertMessage(activity, title, message, binaryFunction);
    }

    /**
     * With a null callback, pressing OK only closes the dialog.
     */
    private static final void invokeIfNotNull(kotlin.jvm.functions.Function2 binaryFunction, DialogInterface dialogInterface, int i) {
        if (binaryFunction != null) {
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(dialogInterface, "d");
            binaryFunction.invoke(dialogInterface, i);
        }
    }
}
