/*
 * Binds the fragment_password_update layout, exposing a label and an input field for the current
 * password, the new password and its confirmation. inflate builds the layout without attaching it,
 * optionally adds it to the parent, then runs bind; bind finds each of the six views in turn and
 * the constructor only stores them. Nothing here reads or compares the entered text.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

public final class PasswordUpdateFragmentBinding {
  /**
   * Root of the layout, kept as FrameLayout; the cast in bind fails with ClassCastException for
   * any other root type.
   */
  private final FrameLayout rootView;

  public final TextView currentPasswordLabel;

  public final EditText currentPasswordValue;

  public final TextView newPasswordConfirmationLabel;

  public final EditText newPasswordConfirmationValue;

  public final TextView newPasswordLabel;

  public final EditText newPasswordValue;

  private PasswordUpdateFragmentBinding(FrameLayout rootView,
      TextView currentPasswordLabel, EditText currentPasswordValue,
      TextView newPasswordConfirmationLabel,
      EditText newPasswordConfirmationValue, TextView newPasswordLabel,
      EditText newPasswordValue) {
    this.rootView = rootView;
    this.currentPasswordLabel = currentPasswordLabel;
    this.currentPasswordValue = currentPasswordValue;
    this.newPasswordConfirmationLabel = newPasswordConfirmationLabel;
    this.newPasswordConfirmationValue = newPasswordConfirmationValue;
    this.newPasswordLabel = newPasswordLabel;
    this.newPasswordValue = newPasswordValue;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static PasswordUpdateFragmentBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run in the order the fields appear below, and the first null one stops the rest: if
    // current_password_value is missing, the four new-password views are never searched.
    missingId: {
      id = R.id.current_password_label;
      TextView currentPasswordLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (currentPasswordLabel == null) {
        break missingId;
      }

      id = R.id.current_password_value;
      // A view with this id that is not an EditText fails the cast with ClassCastException instead
      // of the missing-view error.
      EditText currentPasswordValue = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (currentPasswordValue == null) {
        break missingId;
      }

      id = R.id.new_password_confirmation_label;
      TextView newPasswordConfirmationLabel =
          (TextView) ViewBindings.findChildViewById(rootView, id);
      if (newPasswordConfirmationLabel == null) {
        break missingId;
      }

      id = R.id.new_password_confirmation_value;
      EditText newPasswordConfirmationValue =
          (EditText) ViewBindings.findChildViewById(rootView, id);
      if (newPasswordConfirmationValue == null) {
        break missingId;
      }

      id = R.id.new_password_label;
      TextView newPasswordLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (newPasswordLabel == null) {
        break missingId;
      }

      id = R.id.new_password_value;
      EditText newPasswordValue = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (newPasswordValue == null) {
        break missingId;
      }

      return new PasswordUpdateFragmentBinding((FrameLayout) rootView, currentPasswordLabel,
          currentPasswordValue, newPasswordConfirmationLabel, newPasswordConfirmationValue,
          newPasswordLabel, newPasswordValue);
    }
    // Turns the numeric id left in id into its resource name so the NullPointerException message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static PasswordUpdateFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_password_update, parent, false);
    // parent is used without a null check here, so attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
