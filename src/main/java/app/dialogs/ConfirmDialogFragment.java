/*
 * Builds a two-button confirmation dialog and forwards each button press to a ConfirmListener.
 * Title, message and button labels are set through chained setters before the dialog is shown. The
 * constructor taking a Context supplies default OK and Cancel labels from platform resources, and
 * the resource-id setters read their strings through that same context. The no-argument
 * constructor leaves context null, so onCreate closes such an instance before any dialog is built.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {

  public interface ConfirmListener {

    void onPositive(DialogInterface dialogInterface, int i);

    void onNegative(DialogInterface dialogInterface, int i);
  }

  /**
   * Null only when the no-argument constructor was used; onCreate checks it to tell a
   * framework-recreated instance apart.
   */
  private Context context;
  private ConfirmListener listener;
  private String title;
  private String message;
  private String positiveText;
  private String negativeText;

  /**
   * Labels start as the platform's OK and Cancel strings; setButtonTexts replaces both.
   */
  public ConfirmDialogFragment(Context context) {
    this.context = context;
    this.positiveText = context.getString(android.R.string.ok);
    this.negativeText = context.getString(android.R.string.cancel);
  }

  /** For the framework, which recreates a shown dialog after rotation or process death. */
  public ConfirmDialogFragment() {
  }

  /**
   * Requires setListener to have been called before the dialog is shown, since the listener is
   * called directly.
   */
  private void onPositiveClicked(DialogInterface dialogInterface, int i) {
    listener.onPositive(dialogInterface, i);
  }

  private void onNegativeClicked(DialogInterface dialogInterface, int i) {
    listener.onNegative(dialogInterface, i);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Recreated by the framework, it has no context or listener: it closes without building its
    // dialog, and the screen shows a new one when the user asks again.
    if (context == null) {
      setShowsDialog(false);
      dismissAllowingStateLoss();
    }
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // Fields are read only here, when the dialog is built, so setters called after it is shown do
    // not change the visible dialog.
    return new Builder(context)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton(positiveText, (dialogInterface, i) -> {
        onPositiveClicked(dialogInterface, i);
      })
      .setNegativeButton(negativeText, (dialogInterface, i) -> {
        onNegativeClicked(dialogInterface, i);
      })
      .create();
  }

  /**
   * Both labels are replaced together; passing the same text twice gives two identical buttons.
   */
  public ConfirmDialogFragment setButtonTexts(String positive, String negative) {
    this.positiveText = positive;
    this.negativeText = negative;
    return this;
  }

  public ConfirmDialogFragment setListener(ConfirmListener listener) {
    this.listener = listener;
    return this;
  }

  /**
   * Resolves the string at once through the constructor's context, so it needs the Context
   * constructor.
   */
  public ConfirmDialogFragment setMessageRes(int messageRes) {
    this.message = context.getString(messageRes);
    return this;
  }

  public ConfirmDialogFragment setMessage(String message) {
    this.message = message;
    return this;
  }

  /**
   * Like setMessageRes, this resolves immediately and needs the context given to the constructor.
   */
  public ConfirmDialogFragment setTitleRes(int titleRes) {
    this.title = context.getString(titleRes);
    return this;
  }

  public ConfirmDialogFragment setTitle(String title) {
    this.title = title;
    return this;
  }
}
