/*
 * Binds the group name field, join button and phrase field of fragment_group_join. bind looks each
 * one up by id in that order and fails with a NullPointerException naming the first one absent;
 * inflate builds the layout for the given parent, adds it when asked, and binds it. The root is
 * read through getRootView.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of fragment_group_join. No public field is null once bind returns.
 */
public final class GroupJoinFragmentBinding {
  private final LinearLayout rootView;

  public final EditText groupNameEditText;

  public final Button joinButton;

  public final EditText phraseEditText;

  private GroupJoinFragmentBinding(LinearLayout rootView, EditText groupNameEditText, Button joinButton, EditText phraseEditText) {
    this.rootView = rootView;
    this.groupNameEditText = groupNameEditText;
    this.joinButton = joinButton;
    this.phraseEditText = phraseEditText;
  }

  /**
   * Returns the LinearLayout root that bind was given, which is the view to place in a fragment or
   * parent.
   */
  public LinearLayout getRootView() {
    return rootView;
  }

  public static GroupJoinFragmentBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is updated before each lookup so that after a break it still holds the id just tried. For
    // example, a layout without phrase_edit_text passes the first two checks and fails with that
    // name.
    missingId: {
      id = R.id.group_name_edit_text;
      EditText groupNameEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (groupNameEditText == null) {
        break missingId;
      }

      id = R.id.join_button;
      Button joinButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (joinButton == null) {
        break missingId;
      }

      id = R.id.phrase_edit_text;
      EditText phraseEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (phraseEditText == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws.
      return new GroupJoinFragmentBinding((LinearLayout) rootView, groupNameEditText, joinButton, phraseEditText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static GroupJoinFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflation is unattached, so the call returns the layout root; here the parent only supplies
    // layout params, and the root is added to it below when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_group_join, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
