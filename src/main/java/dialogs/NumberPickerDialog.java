/*
 * Wraps an AlertDialog that holds a NumberPicker. The dialog is built once in the constructor, and
 * show displays it.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.NumberPicker;

/**
 * Dialog with a number wheel between min and max; OK hands the number to the listener.
 */
public class NumberPickerDialog {
    public interface NumberSelectedListener {
        void onSelected(int value);
    }

    private final AlertDialog dialog;

    public NumberPickerDialog(Context context, NumberSelectedListener listener, int current, int min, int max, int titleResId) {
        NumberPicker picker = new NumberPicker(context);
        // The range is set before the value, so current is placed within min..max.
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(current);
        // OK reads the wheel only when pressed, so the listener gets the last value turned to.
        // Cancel just closes the dialog.
        dialog = new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onSelected(picker.getValue()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
