package com.talnenia.android.japaneseexercise.start;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import jp.co.akademia.missionjapanese.R;

import ui.BaseDialogFragment;

/**
 * Asks how to log in when the account is signed in on another device: inherit (share the
 * session), replace it, look at the login status page instead, or cancel.
 */
public class LoginModeDialogFragment extends BaseDialogFragment {

    public interface Listener {
        void onModeSelected(LoginActivity.LoginMode mode);
    }

    private static final LoginActivity.LoginMode[] MODES = {
            LoginActivity.LoginMode.Inherit,
            LoginActivity.LoginMode.Replace,
            LoginActivity.LoginMode.Alternative
    };

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void select(LoginActivity.LoginMode mode) {
        if (listener != null) {
            listener.onModeSelected(mode);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_login_mode_title)
                .setItems(R.array.login_modes, (dialog, which) -> select(MODES[which]))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> select(LoginActivity.LoginMode.Cancel))
                .create();
    }
}
