/*
 * Hosts a drawer screen that shows one fragment at a time in the container: a request list, a form
 * built from loaded groups, a join screen and a lounge screen. The list fragment reports through
 * the RequestListListener callbacks, and each callback picks the next fragment. onCreate picks the
 * first one from an optional request id extra, and skips this on recreation, when the fragment
 * manager restores the fragment that was showing.
 */
package com.talnenia.android.japaneseexercise.commu_finder;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.BaseDrawerActivity;
import app.model.Group;

import com.google.android.material.navigation.NavigationView;

import jp.co.akademia.missionjapanese.R;

import matching.lounge.JoinRequestFragment;
import matching.lounge.MatchingRequestFormFragment;
import matching.lounge.MatchingRequestLoungeFragment;

import matching.MatchingRequest;

import java.util.List;

public class CommunicationFinderActivity extends BaseDrawerActivity implements MatchingRequestListFragment.RequestListListener {
    /**
     * Names the int extra that opens a lounge for a given request straight away.
     */
    private static final String KEY_REQUEST_ID = "requestId";

    final String tag = CommunicationFinderActivity.class.getSimpleName();

    /**
     * -1 means no request; any value of 0 or below leads to the list screen.
     */
    private int requestId = -1;

    /**
     * JoinRequestFragment gets the cover and uncover animations and every other fragment gets the
     * standard enter and exit set. An immediate commit uses commitNow, which cannot join the back
     * stack, so isPushBack is only used on the deferred path.
     */
    private void showFragment(Fragment fragment, boolean isPushBack, boolean immediate) {
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        int enter, exit, popEnter, popExit;
        if (fragment instanceof JoinRequestFragment) {
            enter = R.animator.cover;
            exit = R.animator.fade_out;
            popEnter = R.animator.fade_in;
            popExit = R.animator.uncover;
        } else {
            enter = R.animator.enter;
            exit = R.animator.exit;
            popEnter = R.animator.pop_enter;
            popExit = R.animator.pop_exit;
        }
        tran.setCustomAnimations(enter, exit, popEnter, popExit);
        tran.replace(R.id.container, fragment);
        if (immediate) {
            tran.commitNow();
        } else {
            if (isPushBack) {
                tran.addToBackStack(null);
            }
            tran.commit();
        }
    }

    /**
     * Passing !immediate means a deferred show is pushed on the back stack and an immediate one is
     * not.
     */
    void showMissionFragment(int requestId, boolean isRefresh, boolean immediate) {
        JoinRequestFragment fragment = JoinRequestFragment.newInstance(requestId, appId, isRefresh);
        showFragment(fragment, !immediate, immediate);
    }

    void showSearchResults(boolean immediate, List<Group> groups) {
        Fragment fragment = MatchingRequestFormFragment.newInstance(appId, groups);
        showFragment(fragment, !immediate, immediate);
    }

    /**
     * Never pushed on the back stack, so the list screen is only replaced, not stacked.
     */
    void showHome(boolean immediate) {
        Fragment fragment = MatchingRequestListFragment.newInstance(appId);
        showFragment(fragment, false, immediate);
    }

    void showChatFragment(int requestId, boolean immediate) {
        Fragment fragment = MatchingRequestLoungeFragment.newInstance(requestId, appId);
        showFragment(fragment, !immediate, immediate);
    }

    @Override
    public void onGroupsLoaded(List<Group> groups) {
        // Deferred and back-stacked, so Back returns from the form to the list.
        showSearchResults(false, groups);
    }

    @Override
    public void onRequestSelected(MatchingRequest request) {
        showChatFragment(request.getId(), false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_communication_finder);

        ActionBar actionBar = getSupportActionBar();
        int clr = androidx.core.content.ContextCompat.getColor(this, R.color.primary);
        actionBar.setBackgroundDrawable(new ColorDrawable(clr));

        // On recreation the fragment manager brings back the previous fragment, so adding another
        // here would stack a second one.
        if (savedInstanceState != null) return;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt gives 0 when the key is missing, which then shows the list.
            requestId = extras.getInt(KEY_REQUEST_ID);
        }

        // For example, an extra of 12 opens the lounge for request 12 at once with no back stack
        // entry, while a missing extra gives 0 and shows the list.
        if (requestId <= 0) {
            showHome(true);
        } else {
            showChatFragment(requestId, true);
        }
    }

    @Override
    public void onRequestTapped(MatchingRequest request, boolean isRefresh) {
        // Requests with chat available open the lounge; the others open the join screen and pass
        // isRefresh on to it.
        boolean chatAvailable = request.isChatAvailable();
        int requestId = request.getId();
        if (chatAvailable) {
            showChatFragment(requestId, false);
        } else {
            showMissionFragment(requestId, isRefresh, false);
        }
    }

    @Override
    public DrawerLayout createDrawerLayout() {
        // findViewById returns null until setContentView has run in onCreate.
        return findViewById(R.id.drawer_layout);
    }

    @Override
    public NavigationView createNavigationView() {
        return findViewById(R.id.navigation_view);
    }
}
