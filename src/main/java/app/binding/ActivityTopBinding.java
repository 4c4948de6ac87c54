/*
 * Looks up the toolbar and the bottom tab navigation of activity_top by id and keeps them with the
 * root. bind checks each required view in turn and fails with the resource name of the first one
 * absent; inflate builds the layout with no parent and then binds it.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of activity_top. No public field is null once bind returns.
 */
public final class ActivityTopBinding {
  private final LinearLayout rootView;

  public final Toolbar toolbar;

  public final BottomNavigationView tabNavigation;

  private ActivityTopBinding(LinearLayout rootView, Toolbar toolbar,
      BottomNavigationView tabNavigation) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.tabNavigation = tabNavigation;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityTopBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each failed lookup breaks out of this labelled block while id still names the view that was
    // not found, so the code after the block reports exactly that id.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tab_navigation;
      BottomNavigationView tabNavigation =
          (BottomNavigationView) ViewBindings.findChildViewById(rootView, id);
      if (tabNavigation == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a root of any other type throws ClassCastException.
      return new ActivityTopBinding((LinearLayout) rootView, toolbar, tabNavigation);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static ActivityTopBinding inflate(LayoutInflater inflater) {
    // Inflating with a null parent leaves the root unattached, so the caller must add getRoot() to
    // the window or a container itself.
    return bind(inflater.inflate(R.layout.activity_top, null, false));
  }
}
