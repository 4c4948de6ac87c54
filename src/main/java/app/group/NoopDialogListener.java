/*
 * Gives ConfirmDialogFragment a listener with empty callbacks, so neither button of the
 * fetch-error dialog starts further work.
 */
package app.group;

import android.content.DialogInterface;

import app.dialogs.ConfirmDialogFragment;

/** Listener that ignores both dialog buttons. */
public final class NoopDialogListener implements ConfirmDialogFragment.ConfirmListener {

    /**
     * Package-private, so only classes in app.group can create it.
     */
    NoopDialogListener() {
    }

    @Override
    public void onPositive(DialogInterface dialog, int which) {
    }

    @Override
    public void onNegative(DialogInterface dialog, int which) {
    }
}
