package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.appcompat.app.c_2;

import com.talnenia.android.japaneseexercise.MJApp;
import com.talnenia.android.japaneseexercise.start.MainActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import jp.co.akademia.missionjapanese.R;

/**
 * Base screen that shows a dialog when one of two broadcasts arrives while it is between onResume
 * and onPause.
 */
public class SessionErrorActivity extends androidx.appcompat.app.d_2 {

    /**
     * Every dialog choice below ends here: MainActivity starts, TopActivity's action is broadcast,
     * and this screen finishes.
     */
    public final void returnToMain() {
        startActivity(new Intent(this, MainActivity.class));
        sendBroadcast(new Intent(TopActivity.Companion.getBroadcastAction()));
        finish();
    }

    private final BroadcastReceiver sessionFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            nb.f_2.e(context, "context");
            nb.f_2.e(intent, "intent");
            // A missing failureReason or failureDescription extra is shown as an empty string,
            // never passed on as null.
            app.core.UiExtensionsKt.showAlertMessage(
                    SessionErrorActivity.this,
                    intent.getStringExtra("failureReason") == null ? "" : intent.getStringExtra("failureReason"),
                    intent.getStringExtra("failureDescription") == null ? "" : intent.getStringExtra("failureDescription"),
                    (dialog, which) -> {
                        nb.f_2.e(dialog, "<anonymous parameter 0>");
                        returnToMain();
                        return cb.t_2.a;
                    }
            );
        }
    };

    private final BroadcastReceiver invalidSessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The handler paired with android.R.string.ok clears the session through MJApp before
            // returning; the one paired with cancel only returns and leaves the session as it is.
            new c_2.a_2(SessionErrorActivity.this)
                    .q(R.string.alert_no_validity_session_title)
                    .h(R.string.alert_no_validity_session_message)
                    .n(android.R.string.ok, (dialog, which) -> {
                        nb.f_2.e(SessionErrorActivity.this, "this$0");
                        MJApp.Companion.clearSession();
                        returnToMain();
                    })
                    .j(android.R.string.cancel, (dialog, which) -> {
                        nb.f_2.e(SessionErrorActivity.this, "this$0");
                        returnToMain();
                    })
                    .a().show();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Each unregister matches a register in onResume, so both lists must change together or
        // the unregister will fail.
        unregisterReceiver(sessionFailureReceiver);
        unregisterReceiver(invalidSessionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerLocalReceiver(sessionFailureReceiver, new IntentFilter("BasicHttpClient_ConnectionFailure"));
        registerLocalReceiver(invalidSessionReceiver, new IntentFilter("BasicHttpClient_IsInvalidSession"));
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (TIRAMISU) on, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent
        // from this app; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
