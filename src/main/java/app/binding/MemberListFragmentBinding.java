/*
 * Binds the fragment_member_list layout to typed fields for its pinned-section list and
 * swipe-refresh layout. Callers use inflate to build and bind in one step, or bind on a view they
 * already hold.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.halfbit.pinnedsection.PinnedSectionListView;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

public final class MemberListFragmentBinding {
  private final RelativeLayout rootView;

  /**
   * Not looked up: bind sets it to the root itself, so it is always the same object getRoot
   * returns.
   */
  public final RelativeLayout container;

  public final PinnedSectionListView memberList;

  public final SwipeRefreshLayout refreshableLayout;

  private MemberListFragmentBinding(RelativeLayout rootView,
      RelativeLayout container, PinnedSectionListView memberList,
      SwipeRefreshLayout refreshableLayout) {
    this.rootView = rootView;
    this.container = container;
    this.memberList = memberList;
    this.refreshableLayout = refreshableLayout;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static MemberListFragmentBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a RelativeLayout fails with
      // ClassCastException rather than the missing-view message.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.member_list;
      PinnedSectionListView memberList =
          (PinnedSectionListView) ViewBindings.findChildViewById(rootView, id);
      if (memberList == null) {
        break missingId;
      }

      id = R.id.refreshable_layout;
      SwipeRefreshLayout refreshableLayout =
          (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (refreshableLayout == null) {
        break missingId;
      }

      return new MemberListFragmentBinding((RelativeLayout) rootView, container, memberList,
          refreshableLayout);
    }
    // Reached only via break; id holds the last id tried, for example refreshable_layout when the
    // list was found but the refresh layout was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static MemberListFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_member_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
