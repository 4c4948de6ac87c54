package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.c_2;

import java.util.Iterator;

public final class UiExtensionsKt {

    public static final Editable toEditable(String str) {
        nb.f_2.e(str, "<this>");
        Editable factory = Editable.Factory.getInstance().newEditable(str);
        nb.f_2.d(factory, "getInstance().newEditable(this)");
        return factory;
    }

    /**
     * Only afterTextChanged reports, passing the whole current text as a String once per change.
     */
    public static final void setOnTextChanged(EditText editText, mb.l_2<? super String, cb.t_2> callback) {
        nb.f_2.e(editText, "<this>");
        nb.f_2.e(callback, "callback");
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.g(String.valueOf(s));
            }
        });
    }

    public static final int dpToPx(int dp, DisplayMetrics displayMetrics) {
        nb.f_2.e(displayMetrics, "displayMetrics");
        // The result is truncated toward zero, so 10 dp at density 2.75 gives 27 px, not 28.
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Returns the first checked item, or null when no item is checked.
     */
    public static final android.view.MenuItem getCheckedItem(com.google.android.material.bottomnavigation.BottomNavigationView bottomNavigationView) {
        nb.f_2.e(bottomNavigationView, "<this>");
        Menu menu = bottomNavigationView.getMenu();
        nb.f_2.d(menu, "menu");
        Iterator iterator = androidx.core.view.k_2.a(menu);
        while (iterator.hasNext()) {
            android.view.MenuItem menuItem = (android.view.MenuItem) iterator.next();
            if (menuItem.isChecked()) {
                return menuItem;
            }
        }
        return null;
    }

    /**
     * Null and zero-length input both count as empty.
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
            final mb.l_2<? super T, cb.t_2> listener,
            final long debounceDelayMillis) {
        nb.f_2.e(t, "<this>");
        nb.f_2.e(listener, "listener");

        t.setOnClickListener(view -> onDebouncedClick(debounceDelayMillis, listener, view));
    }

    /**
     * A null view does nothing and the listener is not called.
     */
    private static final void onDebouncedClick(long debounceDelayMillis, mb.l_2 unaryFunction, View view) {
        nb.f_2.e(unaryFunction, "$listener");
        if (view == null) {
            return;
        }

        // The view is disabled before the listener runs and re-enabled on the main looper after
        // the delay, so taps within debounceDelayMillis are ignored. A listener that disables the
        // view itself will still find it enabled again once the delay ends.
        view.setEnabled(false);
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        handler.postDelayed(() -> reenableView(view), debounceDelayMillis);
        unaryFunction.g(view);
    }

    private static final void reenableView(View v) {
        v.setEnabled(true);
    }

    public static final <T extends View> void setOnSingleClickListener(T t, mb.l_2<? super T, cb.t_2> listener) {
        nb.f_2.e(t, "<this>");
        nb.f_2.e(listener, "listener");

        /* default delay is 1000ms */
        setDebouncedClickListener(t, listener, 1000L);
    }

    public static final void showAlert(Activity activity, int i, int i2, mb.p_2<? super DialogInterface, ? super Integer, cb.t_2> binaryFunction) {
        nb.f_2.e(activity, "<this>");
        String string = activity.getString(i);
        nb.f_2.d(string, "getString(title)");
        String string2 = activity.getString(i2);
        nb.f_2.d(string2, "getString(message)");
        showAlertMessage(activity, string, string2, binaryFunction);
    }

    /**
     * Bit 4 of the mask means the callback was left out, so null is used and the OK handler then
     * does nothing.
     */
    public static /* synthetic */ void showAlert$default(Activity activity, int i, int i2, mb.p_2 binaryFunction, int i3, Object obj) {
        if ((i3 & 4) != 0) {
            binaryFunction = null;
        }
        showAlert(activity, i, i2, binaryFunction);
    }

    public static final void showAlertMessage(Activity activity, String str, String str2, mb.p_2<? super DialogInterface, ? super Integer, cb.t_2> binaryFunction) {
        nb.f_2.e(activity, "<this>");
        nb.f_2.e(str, "title");
        nb.f_2.e(str2, "message");
        new c_2.a_2(activity).r(str).i(str2).n(android.R.string.ok, (dialog, which) -> invokeIfNotNull(binaryFunction, dialog, which)).a().show();
    }

    public static /* synthetic */ void showAlertMessage$default(Activity activity, String str, String str2, mb.p_2 binaryFunction, int i, Object obj) {
        if ((i & 4) != 0) {
            binaryFunction = null;
        }
        showAlertMessage(activity, str, str2, binaryFunction);
    }

    /**
     * The callback runs only when one was given.
     */
    private static final void invokeIfNotNull(mb.p_2 binaryFunction, DialogInterface dialogInterface, int i) {
        if (binaryFunction != null) {
            nb.f_2.d(dialogInterface, "d");
            binaryFunction.h(dialogInterface, i);
        }
    }
}
