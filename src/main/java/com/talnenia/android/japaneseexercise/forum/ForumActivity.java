/*
 * Hosts the forum screens in one container, swapping between a topic list and a single thread. On
 * a fresh start it opens the thread named by the launch extras when they are usable, otherwise the
 * list; after recreation it leaves the restored fragment in place. Picking a topic in the list
 * comes back through onForumSelected, which pushes the thread onto the back stack so Back returns
 * to the list.
 */
package com.talnenia.android.japaneseexercise.forum;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import app.core.BaseDrawerActivity;
import jp.co.akademia.missionjapanese.R;
import app.forum.ForumTopic;

public class ForumActivity extends BaseDrawerActivity implements
        ForumListFragment.OnForumSelectedListener,
        ForumThreadFragment.FragmentInteractionListener {

    private int forumId = -1;
    private String forumTitle;

    @Override
    public DrawerLayout createDrawerLayout() {
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    @Override
    public NavigationView createNavigationView() {
        return (NavigationView) findViewById(R.id.navigation_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forum);

        int statusBarColor = R.color.forum_blue;
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        int color = androidx.core.content.ContextCompat.getColor(this, statusBarColor);
        actionBar.setBackgroundDrawable(new ColorDrawable(color));

        // Skipped on recreation because the fragment manager restores the shown fragment itself,
        // and a new replace would throw that state away.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                forumId = extras.getInt("forumId");
                forumTitle = extras.getString("forumTitle");
            }
            // getInt yields 0 for a missing key, so forumId 7 with a title opens thread 7 first,
            // while forumId 0 or a null title falls back to the list.
            if ((forumId > 0)&&(forumTitle != null))
                showForumThread(forumId, forumTitle, true);
            else
                showForumList(true);
        }
    }

    /**
     * commitNow applies at once and cannot be combined with addToBackStack, so the back stack flag
     * only counts on the asynchronous commit path.
     */
    private void replaceFragment(Fragment fragment, boolean addToBackStack, boolean showingExisting) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Add the transitions to show/hide the fragments
        transaction.setCustomAnimations(R.animator.enter,
                R.animator.exit,
                R.animator.pop_enter,
                R.animator.pop_exit);

        transaction.replace(R.id.container, fragment);
        if (showingExisting)
            transaction.commitNow();
        else {
            if (addToBackStack)
                transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    void showForumList(boolean isMain) {
        ForumListFragment forumListFragment = ForumListFragment.newInstance(appId);
        replaceFragment(forumListFragment, false, isMain);
    }

    void showForumThread(int id, String title, boolean isMain) {
        ForumThreadFragment forumThreadFragment = ForumThreadFragment.newInstance(id, title, appId);

        // Add to the back stack only when this is not the main fragment.
        replaceFragment(forumThreadFragment, !isMain, isMain);
    }

    @Override
    public void onForumSelected(ForumTopic forum) {
        // isMain false gives an asynchronous commit with a back stack entry.
        showForumThread(forum.getId(), forum.getTitle(), false);
    }
}
