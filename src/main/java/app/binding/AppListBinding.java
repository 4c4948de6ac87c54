/*
 * Binds the pager, setup button and status text of fragment_app_list to typed fields. bind looks
 * them up in that order and throws NullPointerException with the resource name of the first
 * missing one; inflate can attach the new root to a parent before binding it.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of fragment_app_list. No public field is null once bind returns.
 */
public final class AppListBinding {
  private final FrameLayout rootView;

  public final ViewPager2 pager;

  public final Button setupButton;

  public final TextView statusText;

  private AppListBinding(FrameLayout rootView, ViewPager2 pager, Button setupButton, TextView statusText) {
    this.rootView = rootView;
    this.pager = pager;
    this.setupButton = setupButton;
    this.statusText = statusText;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static AppListBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is set before each lookup, so after a break it holds the id that failed. For example, if
    // setup_button is absent, the pager lookup passes, id becomes R.id.setup_button, and the
    // message names it.
    missingId: {
      id = R.id.pager;
      ViewPager2 pager = (ViewPager2) ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.setup_button;
      Button setupButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (setupButton == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout.
      return new AppListBinding((FrameLayout) rootView, pager, setupButton, statusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static AppListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root itself, which bind needs, whereas
    // attaching here would return the parent. The parent is still passed so that the root gets
    // layout params from it.
    View root = inflater.inflate(R.layout.fragment_app_list, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null, or addView throws.
      parent.addView(root);
    }
    return bind(root);
  }
}
