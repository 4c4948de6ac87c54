/*
 * Binds the views of the profile-entry signup layout to typed fields: name, nickname, password and
 * password-confirmation inputs with their labels. inflate builds the tree from
 * fragment_signup_profile_phase and passes it to bind, which can also wrap a tree inflated
 * elsewhere. bind checks fifteen required ids in order and throws for the first one absent, so a
 * binding exists only when all of them were found. The root appears twice: as the private root
 * returned by getRoot and as the public contentRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

public final class SignupProfilePhaseBinding {
  /**
   * Reached only through getRoot; contentRoot refers to this same object.
   */
  private final ConstraintLayout rootView;

  public final Button backButton;

  public final Button doneButton;

  public final LinearLayout inputArea;

  public final TextView titleLabel;

  public final EditText firstNameEditText;

  public final TextView firstNameLabel;

  public final EditText lastNameEditText;

  public final TextView lastNameLabel;

  public final EditText nickNameEditText;

  public final TextView nickNameLabel;

  public final EditText passwordConfirmEditText;

  public final TextView passwordConfirmLabel;

  public final EditText passwordEditText;

  public final TextView passwordLabel;

  /**
   * Looked up by R.id.frameLayout, the one id here without the SP prefix.
   */
  public final FrameLayout frameLayout;

  /**
   * Not looked up by id; bind fills it with the root view, so it needs no separate entry in the
   * layout.
   */
  public final ConstraintLayout contentRoot;

  private SignupProfilePhaseBinding(ConstraintLayout rootView, Button backButton,
      Button doneButton, LinearLayout inputArea, TextView titleLabel,
      EditText firstNameEditText, TextView firstNameLabel,
      EditText lastNameEditText, TextView lastNameLabel,
      EditText nickNameEditText, TextView nickNameLabel,
      EditText passwordConfirmEditText, TextView passwordConfirmLabel,
      EditText passwordEditText, TextView passwordLabel,
      FrameLayout frameLayout, ConstraintLayout contentRoot) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.doneButton = doneButton;
    this.inputArea = inputArea;
    this.titleLabel = titleLabel;
    this.firstNameEditText = firstNameEditText;
    this.firstNameLabel = firstNameLabel;
    this.lastNameEditText = lastNameEditText;
    this.lastNameLabel = lastNameLabel;
    this.nickNameEditText = nickNameEditText;
    this.nickNameLabel = nickNameLabel;
    this.passwordConfirmEditText = passwordConfirmEditText;
    this.passwordConfirmLabel = passwordConfirmLabel;
    this.passwordEditText = passwordEditText;
    this.passwordLabel = passwordLabel;
    this.frameLayout = frameLayout;
    this.contentRoot = contentRoot;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static SignupProfilePhaseBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is given for layout params only; attaching happens below so bind is handed the
    // inflated root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_signup_profile_phase, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SignupProfilePhaseBinding bind(View rootView) {
    int id;
    // Any failed lookup breaks out of this block to the throw after it; id keeps the last id
    // tried, which is the missing one.
    missingId: {
      id = R.id.SPBackButton;
      Button backButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.SPDoneButton;
      Button doneButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.SPInputArea;
      LinearLayout inputArea = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (inputArea == null) {
        break missingId;
      }

      id = R.id.SPTitleLabel;
      TextView titleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.SPUserFirstNameEditText;
      EditText firstNameEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (firstNameEditText == null) {
        break missingId;
      }

      id = R.id.SPUserFirstNameLabel;
      TextView firstNameLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (firstNameLabel == null) {
        break missingId;
      }

      id = R.id.SPUserLastNameEditText;
      EditText lastNameEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (lastNameEditText == null) {
        break missingId;
      }

      id = R.id.SPUserLastNameLabel;
      TextView lastNameLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (lastNameLabel == null) {
        break missingId;
      }

      id = R.id.SPUserNickNameEditText;
      EditText nickNameEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (nickNameEditText == null) {
        break missingId;
      }

      id = R.id.SPUserNickNameLabel;
      TextView nickNameLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nickNameLabel == null) {
        break missingId;
      }

      // The confirmation field and its label are checked before the primary password field, so if
      // both password inputs are missing the error names SPUserPasswordConfirmEditText.
      id = R.id.SPUserPasswordConfirmEditText;
      EditText passwordConfirmEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (passwordConfirmEditText == null) {
        break missingId;
      }

      id = R.id.SPUserPasswordConfirmLabel;
      TextView passwordConfirmLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (passwordConfirmLabel == null) {
        break missingId;
      }

      id = R.id.SPUserPasswordEditText;
      EditText passwordEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = R.id.SPUserPasswordLabel;
      TextView passwordLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (passwordLabel == null) {
        break missingId;
      }

      id = R.id.frameLayout;
      FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      // The root view is also exposed as the content container.
      ConstraintLayout contentRoot = (ConstraintLayout) rootView;

      // Both casts of rootView to ConstraintLayout act on one object; a root of another type fails
      // with ClassCastException only after all fifteen lookups succeed.
      return new SignupProfilePhaseBinding((ConstraintLayout) rootView, backButton, doneButton,
          inputArea, titleLabel, firstNameEditText, firstNameLabel, lastNameEditText, lastNameLabel,
          nickNameEditText, nickNameLabel, passwordConfirmEditText, passwordConfirmLabel,
          passwordEditText, passwordLabel, frameLayout, contentRoot);
    }
    // getResourceName gives the full "package:type/entry" name, so the message shows which view
    // was missing rather than its numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
