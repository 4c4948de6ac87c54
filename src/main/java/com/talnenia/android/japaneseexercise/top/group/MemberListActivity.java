/*
 * Screen hosting a MemberListFragment for the app's current groups. It reads the group ids from
 * preferences as strings, converts them to integers and hands them to the fragment. It leaves with
 * a slide animation whether it is closed by the Up arrow or in any other way.
 */
package com.talnenia.android.japaneseexercise.top.group;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppPreferences;
import app.group.MemberListFragment;

import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class MemberListActivity extends AppCompatActivity {
    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, so Up and any other close both use this slide.
        overridePendingTransition(R.anim.slide2_in_left_20, R.anim.slide2_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_list);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // After a recreation the fragment manager has already restored the fragment in the
        // container, so it is looked up instead of created and added again.
        MemberListFragment memberListFragment = savedInstanceState == null ? new MemberListFragment()
                : (MemberListFragment) getSupportFragmentManager().findFragmentById(R.id.container_frame);
        Iterable<String> groupIds = AppPreferences.getCurrentAppGroupIds(this);
        Intrinsics.checkNotNullExpressionValue(groupIds, "groupIds");
        ArrayList<Integer> groupIdList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(groupIds, 10));

        // Each stored id is parsed as a decimal integer, e.g. "3" and "12" become 3 and 12; a
        // non-numeric id throws NumberFormatException.
        for (String id : groupIds) {
            groupIdList.add(Integer.valueOf(Integer.parseInt(id)));
        }
        // The ids are set again on every creation, including when the fragment was restored.
        memberListFragment.setGroupIds(groupIdList);
        if (savedInstanceState == null) {
            ft.add(R.id.container_frame, memberListFragment);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
