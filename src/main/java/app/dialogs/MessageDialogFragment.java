/*
 * Shows a message with an optional title and one OK button. The texts are stored in arguments by
 * the static factories, so a dialog rebuilt by the framework keeps them. Both an OK press and any
 * other dismissal are reported as onOk: to the target fragment if it implements OkListener, and
 * otherwise to the listener given to setListener. okReported stops the dismiss path from reporting
 * a second time after OK.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog.Builder;

import ui.BaseDialogFragment;

public class MessageDialogFragment extends BaseDialogFragment {

  public interface OkListener {
    void onOk();
  }

  private OkListener listener;
  /**
   * Set on OK and never cleared, so once OK is pressed, later dismissals of this instance report
   * nothing.
   */
  private boolean okReported;

  private void onOkClicked(DialogInterface dialog, int which) {
    okReported = true;
    // The target fragment takes precedence; the listener is called only when there is no target
    // that implements OkListener.
    if (getTargetFragment() != null && getTargetFragment() instanceof OkListener) {
      ((OkListener)getTargetFragment()).onOk();
      return;
    }
    if (listener != null) listener.onOk();
  }

  private void onDismissClicked(DialogInterface dialog) {
    if (getTargetFragment() != null && getTargetFragment() instanceof OkListener) {
      ((OkListener)getTargetFragment()).onOk();
      return;
    }
    if (listener != null) listener.onOk();
  }

  public static MessageDialogFragment newInstance(String message) {
    return newInstanceWithTitle(null, message);
  }

  public static MessageDialogFragment newInstanceWithTitle(String title, String message) {
    MessageDialogFragment fragment = new MessageDialogFragment();
    final Bundle args = new Bundle();
    // When no title is stored, getString returns null below and the dialog shows no title.
    if (title != null) {
      args.putString("title", title);
    }
    args.putString("message", message);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // Reads the texts from the arguments rather than from fields, so a recreated instance shows
    // the same texts.
    Bundle b = this.getArguments();
    String title = null;
    String message = null;
    if (b != null) {
      title = b.getString("title");
      message = b.getString("message");
    }
    return new Builder(this.requireContext())
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, this::onOkClicked)
        .setOnDismissListener(this::onDismissClicked)
        .create();
  }

  /**
   * The fragment takes over the dialog's dismiss listener, so dismissal is reported from here.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // OK dismisses the dialog too; its onOk has been reported already.
    if (!okReported) {
      onDismissClicked(dialog);
    }
  }

  /**
   * The listener is not stored in the arguments, so a recreated instance has none until this is
   * called again.
   */
  public void setListener(OkListener listener) {
    this.listener = listener;
  }
}
