/*
 * Binds the email, password and confirmation fields, the submit button and the progress bar of
 * activity_password_reset. bind looks up these five views in that order and throws
 * NullPointerException with the resource name of the first one missing; inflate builds the layout
 * without a parent and binds it.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of activity_password_reset. No public field is null once bind returns.
 */
public final class PasswordResetBinding {
  private final LinearLayout rootView;

  public final EditText emailField;

  public final EditText passwordField;

  public final EditText confirmPasswordField;

  public final Button submitButton;

  public final ProgressBar progressBar;

  private PasswordResetBinding(LinearLayout rootView, EditText emailField,
      EditText passwordField, EditText confirmPasswordField, Button submitButton,
      ProgressBar progressBar) {
    this.rootView = rootView;
    this.emailField = emailField;
    this.passwordField = passwordField;
    this.confirmPasswordField = confirmPasswordField;
    this.submitButton = submitButton;
    this.progressBar = progressBar;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static PasswordResetBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Every lookup sets id first, so a break out of the labelled block leaves the failed id for
    // the message below. For example, a layout lacking progress_bar passes four checks, id is
    // R.id.progress_bar, and the error names it.
    missingId: {
      id = R.id.email_field;
      EditText emailField = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (emailField == null) {
        break missingId;
      }

      id = R.id.password_field;
      EditText passwordField = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (passwordField == null) {
        break missingId;
      }

      id = R.id.confirm_password_field;
      EditText confirmPasswordField = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordField == null) {
        break missingId;
      }

      id = R.id.submit_button;
      Button submitButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Only a LinearLayout root passes this cast; once all five views are found, bind returns a
      // binding whose public fields are all set.
      return new PasswordResetBinding((LinearLayout) rootView, emailField, passwordField,
          confirmPasswordField, submitButton, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Takes only an inflater, unlike the bindings that also accept a parent and an attach flag.
   */
  public static PasswordResetBinding inflate(LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout params and the root
    // is not attached, so the caller adds getRoot() to the window or a container.
    return bind(inflater.inflate(R.layout.activity_password_reset, null, false));
  }
}
