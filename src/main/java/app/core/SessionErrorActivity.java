/*
 * Base activity that, only while resumed, listens for two broadcast actions and turns them into
 * dialogs. BasicHttpClient_ConnectionFailure shows the reason and description carried as extras,
 * and BasicHttpClient_IsInvalidSession asks whether to clear the session. Every dialog button ends
 * in returnToMain. Receivers are registered in onResume and unregistered in onPause, so those two
 * calls must stay paired.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talnenia.android.japaneseexercise.MJApp;
import com.talnenia.android.japaneseexercise.start.MainActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import jp.co.akademia.missionjapanese.R;

public class SessionErrorActivity extends AppCompatActivity {

    /**
     * Starts MainActivity, broadcasts TopActivity's finish action, then finishes this activity;
     * every dialog button path below runs all three steps.
     */
    public final void returnToMain() {
        startActivity(new Intent(this, MainActivity.class));
        sendBroadcast(new Intent(TopActivity.Companion.getFinishAction()));
        finish();
    }

    private final BroadcastReceiver sessionFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(intent, "intent");
            app.core.UiExtensionsKt.showAlertMessage(
                    SessionErrorActivity.this,
                    intent.getStringExtra("failureReason") == null ? "" : intent.getStringExtra("failureReason"),
                    intent.getStringExtra("failureDescription") == null ? "" : intent.getStringExtra("failureDescription"),
                    (dialog, which) -> {
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dialog, "<anonymous parameter 0>");
                        // Runs when OK is pressed; returning Unit satisfies the Function2 callback
                        // type.
                        returnToMain();
                        return kotlin.Unit.INSTANCE;
                    }
            );
        }
    };

    private final BroadcastReceiver invalidSessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(SessionErrorActivity.this)
                    .setTitle(R.string.alert_no_validity_session_title)
                    .setMessage(R.string.alert_no_validity_session_message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(SessionErrorActivity.this, "this$0");
                        // OK clears the session through MJApp before leaving, whereas Cancel below
                        // leaves without clearing it.
                        MJApp.Companion.clearSession();
                        returnToMain();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(SessionErrorActivity.this, "this$0");
                        returnToMain();
                    })
                    .create().show();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this step relies on onResume having registered both.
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
        // RECEIVER_NOT_EXPORTED exists from API 33 and limits the receivers to broadcasts from
        // this app; older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
