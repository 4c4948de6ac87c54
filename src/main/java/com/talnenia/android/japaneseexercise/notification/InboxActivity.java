package com.talnenia.android.japaneseexercise.notification;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.notification.thread.NotificationThreadFragment;

import jp.co.akademia.missionjapanese.R;

import notification.Notice;

/**
 * A simple activity that holds the list and detail fragment.
 */
public class InboxActivity extends AppCompatActivity
        implements InboxListFragment.OnItemSelectedListener {

    private static final String TAG = "InboxActivity";
    protected int appId = -1;

    private void showFragment(Fragment fragment, boolean addToBackStack, boolean immediate) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();

        fragmentTransaction.setCustomAnimations(
                R.animator.enter,
                R.animator.exit,
                R.animator.pop_enter,
                R.animator.pop_exit);

        fragmentTransaction.replace(R.id.container, fragment);
        // On the immediate path addToBackStack is ignored, so a fragment shown immediately never
        // takes the addToBackStack(null) step.
        if (immediate) {
            fragmentTransaction.commitNow();
        } else {
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows the detail fragment. Adds the fragment to the back stack unless shown immediately.
     *
     * @param noticeId The id of the notice.
     * @param immediate Whether the transaction is committed immediately.
     */
    void showNotificationDetail(int noticeId, String title, boolean immediate) {
        Log.d(TAG, "Show notification detail fragment");
        // The back-stack flag is the inverse of immediate. Only a deferred detail view gets the
        // addToBackStack(null) step, and an immediate one does not.
        showFragment(
                NotificationThreadFragment.newInstance(noticeId, title, appId),
                !immediate, immediate
        );
    }

    /**
     * Shows the list fragment.
     * @param immediate Whether the transaction is committed immediately.
     */
    void showNotificationList(boolean immediate) {
        Log.d(TAG, "Show notification list fragment");
        showFragment(InboxListFragment.newInstance(appId), false, immediate);
    }

    /**
     * Applies the closing transition after finishing.
     */
    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish() so that the slide transition applies to this activity's
        // closing.
        overridePendingTransition(R.anim.slide2_in_left_20, R.anim.slide2_out_right);
    }

    /**
     * Receives callbacks from the list fragment. Loads the detail fragment.
     */
    @Override
    public void onItemSelected(Notice item) {
        // Selection from the list is never immediate, so the detail fragment takes the addToBackStack(null)
        // step.
        showNotificationDetail(item.getId(), item.getTitle(this),false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);

        Toolbar toolbar  = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        int colorInt = androidx.core.content.ContextCompat.getColor(this, R.color.inbox_blue);
        actionBar.setBackgroundDrawable(new ColorDrawable(colorInt));

        // Read on every creation, recreation included, since the detail fragment is built with it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If extras exist but lack "appId", appId becomes 0. If there are no extras, it
            // keeps its initial value of -1.
            appId = extras.getInt("appId",0);
        }
        // The list is shown only on first creation. On recreation the fragment manager restores
        // the fragments it had.
        if (savedInstanceState == null) {
            showNotificationList(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != android.R.id.home) return super.onOptionsItemSelected(item);
        FragmentManager fm = getSupportFragmentManager();
        // Home runs fm.popBackStack() while fm.getBackStackEntryCount() is positive, and finishes the activity otherwise.
        if ((fm != null) && (fm.getBackStackEntryCount() > 0)) {
            fm.popBackStack();
        } else {
            finish();
        }
        return true;
    }
}
