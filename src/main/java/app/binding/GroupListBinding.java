/*
 * Binds the pinned-section list and the swipe-refresh layout of fragment_group_list under a
 * FrameLayout root. bind checks the list first, then the swipe layout, and fails on the first
 * missing one with a NullPointerException naming its resource; inflate creates the layout against
 * a parent and binds it.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import de.halfbit.pinnedsection.PinnedSectionListView;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of fragment_group_list. No public field is null once bind returns.
 */
public final class GroupListBinding {
  private final FrameLayout rootView;

  public final PinnedSectionListView list;

  public final SwipeRefreshLayout swipeRefresh;

  private GroupListBinding(FrameLayout rootView, PinnedSectionListView list, SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.list = list;
    this.swipeRefresh = swipeRefresh;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static GroupListBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // After a break, id holds the lookup that failed, which the code after the block turns into a
    // resource name. For example, if swipe_refresh is absent, the list is found and the error
    // names swipe_refresh.
    missingId: {
      id = R.id.list;
      PinnedSectionListView list = (PinnedSectionListView) ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root.
      return new GroupListBinding((FrameLayout) rootView, list, swipeRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static GroupListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Unattached inflation returns the layout root that bind expects, and the addView below
    // attaches it when requested.
    View root = inflater.inflate(R.layout.fragment_group_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
