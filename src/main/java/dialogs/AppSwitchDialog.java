/*
 * Builds an AlertDialog list from a title and options set through chained setters. A tap passes
 * the option's label and its position to the listener, if one is set. The fields are read only in
 * onCreateDialog, so the setters must run before the dialog is created.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A titled list of options; the chosen option's label and index go to the listener.
 */
public class AppSwitchDialog extends DialogFragment {
    public interface OnOptionSelectedListener {
        void onOptionSelected(String label, int which);
    }

    private String title;
    /**
     * Empty by default, so a dialog shown without setOptions lists nothing.
     */
    private String[] options = new String[0];
    private OnOptionSelectedListener listener;

    public AppSwitchDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public AppSwitchDialog setOptions(String[] options) {
        this.options = options;
        return this;
    }

    public AppSwitchDialog setOnOptionSelected(OnOptionSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returns this so the call chains with the other setters.
     */
    public AppSwitchDialog setCancelable(Boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setItems(options, (dialog, which) -> {
                    if (listener != null) {
                        // which is the tapped row's index in options, for example 1 for the second
                        // label.
                        listener.onOptionSelected(options[which], which);
                    }
                })
                .create();
    }
}
