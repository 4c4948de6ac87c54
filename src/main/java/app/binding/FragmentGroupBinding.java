/*
 * Binds the decline button, join button and terms text of fragment_group. bind finds them in that
 * order under the root and throws NullPointerException with the resource name of the first missing
 * view; inflate creates the layout against the given parent and adds it there when asked before
 * binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of fragment_group. No public field is null once bind returns.
 */
public final class FragmentGroupBinding {
  private final LinearLayout rootView;

  public final Button declineButton;

  public final Button joinButton;

  public final TextView termsText;

  private FragmentGroupBinding(LinearLayout rootView, Button declineButton, Button joinButton, TextView termsText) {
    this.rootView = rootView;
    this.declineButton = declineButton;
    this.joinButton = joinButton;
    this.termsText = termsText;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static FragmentGroupBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // A break leaves this block with id naming the failed lookup, so reaching the return means all
    // three views were found. For example, with terms_text missing, both buttons are found, id is
    // R.id.terms_text, and the message names it.
    missingId: {
      id = R.id.decline_button;
      Button declineButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (declineButton == null) {
        break missingId;
      }

      id = R.id.join_button;
      Button joinButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (joinButton == null) {
        break missingId;
      }

      id = R.id.terms_text;
      TextView termsText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (termsText == null) {
        break missingId;
      }

      // Only a LinearLayout root passes this cast.
      return new FragmentGroupBinding((LinearLayout) rootView, declineButton, joinButton, termsText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static FragmentGroupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflating unattached keeps the layout root as the return value; with attach true the
    // inflater would return parent, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_group, parent, false);
    if (attachToParent) {
      // parent must be non-null on this path.
      parent.addView(root);
    }
    return bind(root);
  }
}
