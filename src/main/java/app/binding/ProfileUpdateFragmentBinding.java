/*
 * Binds the fragment_profile_update layout, whose four required children are the first-name,
 * last-name, nickname and username edit fields. inflate builds the layout with the inflater told
 * not to attach it, adds it to parent only on request, then calls bind, which locates each field
 * and stores them via the private constructor.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

public final class ProfileUpdateFragmentBinding {
  private final FrameLayout rootView;

  public final EditText firstnameValue;

  public final EditText lastnameValue;

  public final EditText nicknameValue;

  public final EditText usernameValue;

  private ProfileUpdateFragmentBinding(FrameLayout rootView,
      EditText firstnameValue, EditText lastnameValue,
      EditText nicknameValue, EditText usernameValue) {
    this.rootView = rootView;
    this.firstnameValue = firstnameValue;
    this.lastnameValue = lastnameValue;
    this.nicknameValue = nicknameValue;
    this.usernameValue = usernameValue;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ProfileUpdateFragmentBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups go first name, last name, nickname, username; a break at any step skips the
    // remaining searches and leaves that step's id for the error message.
    missingId: {
      id = R.id.firstname_value;
      EditText firstnameValue = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (firstnameValue == null) {
        break missingId;
      }

      id = R.id.lastname_value;
      EditText lastnameValue = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (lastnameValue == null) {
        break missingId;
      }

      id = R.id.nickname_value;
      EditText nicknameValue = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (nicknameValue == null) {
        break missingId;
      }

      id = R.id.username_value;
      EditText usernameValue = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (usernameValue == null) {
        break missingId;
      }

      // The four EditText arguments share a type, so their order must match the constructor's or
      // fields would silently swap.
      return new ProfileUpdateFragmentBinding((FrameLayout) rootView, firstnameValue,
          lastnameValue, nicknameValue, usernameValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static ProfileUpdateFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_profile_update, parent, false);
    // Requires a non-null parent when attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
