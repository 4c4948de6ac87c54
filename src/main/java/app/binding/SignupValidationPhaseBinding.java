/*
 * Binds the views of the signup code-entry layout to typed fields: back and next buttons, a code
 * input, an email label and a title. inflate builds the tree from fragment_signup_validation_phase
 * and passes it to bind. bind checks five required ids in order and throws naming the first
 * missing one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

public final class SignupValidationPhaseBinding {
  /**
   * Private, so callers get the root only through getRoot.
   */
  private final ConstraintLayout rootView;

  public final Button backButton;

  public final EditText codeEditText;

  public final TextView emailLabel;

  public final Button nextButton;

  public final TextView titleLabel;

  private SignupValidationPhaseBinding(ConstraintLayout rootView,
      Button backButton, EditText codeEditText, TextView emailLabel,
      Button nextButton, TextView titleLabel) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.codeEditText = codeEditText;
    this.emailLabel = emailLabel;
    this.nextButton = nextButton;
    this.titleLabel = titleLabel;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static SignupValidationPhaseBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, with the parent only informing layout params, so bind always
    // receives this layout's root.
    View root = inflater.inflate(R.layout.fragment_signup_validation_phase, parent, false);
    // parent must be non-null here when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SignupValidationPhaseBinding bind(View rootView) {
    int id;
    // A failed lookup breaks to the throw below; since id is set before each search, a missing
    // SVEmailLabel yields a message ending in "id/SVEmailLabel".
    missingId: {
      id = R.id.SVBackButton;
      Button backButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.SVCodeEditText;
      EditText codeEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (codeEditText == null) {
        break missingId;
      }

      id = R.id.SVEmailLabel;
      TextView emailLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (emailLabel == null) {
        break missingId;
      }

      id = R.id.SVNextButton;
      Button nextButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.SVTitleLabel;
      TextView titleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      // The root cast to ConstraintLayout throws ClassCastException if the layout root is another
      // type.
      return new SignupValidationPhaseBinding((ConstraintLayout) rootView, backButton, codeEditText,
          emailLabel, nextButton, titleLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
