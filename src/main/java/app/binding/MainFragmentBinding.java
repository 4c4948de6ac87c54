/*
 * Holds typed references to the views of the fragment_main layout so callers need no repeated
 * lookups. inflate builds the layout and passes its root to bind; bind checks six required
 * children in a fixed order, and the private constructor only stores what bind found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

public final class MainFragmentBinding {
  private final RelativeLayout rootView;

  public final Button actionButton;

  public final AdView adView;

  public final TextView buttonText;

  public final View centerPoint;

  public final ImageView mainAppName;

  public final TextView signupButton;

  private MainFragmentBinding(RelativeLayout rootView, Button actionButton,
      AdView adView, TextView buttonText, View centerPoint,
      ImageView mainAppName, TextView signupButton) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.adView = adView;
    this.buttonText = buttonText;
    this.centerPoint = centerPoint;
    this.mainAppName = mainAppName;
    this.signupButton = signupButton;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static MainFragmentBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each step writes its id before the lookup, so a break leaves id naming the first absent
    // view; if action_button exists but adView does not, the message names adView.
    missingId: {
      id = R.id.action_button;
      Button actionButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.adView;
      AdView adView = (AdView) ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.button_text;
      TextView buttonText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (buttonText == null) {
        break missingId;
      }

      id = R.id.center_point;
      View centerPoint = ViewBindings.findChildViewById(rootView, id);
      if (centerPoint == null) {
        break missingId;
      }

      id = R.id.main_app_name;
      ImageView mainAppName = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mainAppName == null) {
        break missingId;
      }

      id = R.id.signup_btn;
      TextView signupButton = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (signupButton == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException when it is not a RelativeLayout, even if all
      // six children were found.
      return new MainFragmentBinding((RelativeLayout) rootView, actionButton, adView, buttonText,
          centerPoint, mainAppName, signupButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static MainFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root while still taking layout
    // params from parent; the manual addView then attaches it only when asked, so parent must not
    // be null in that case.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
