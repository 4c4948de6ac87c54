/*
 * Supplies ViewPager2 with one AppDetailFragment per parsed app, passing that app's AppItem as a
 * Parcelable argument under the key "app". The list is held by reference, so a caller that changes
 * it must call notifyDataSetChanged, as AppListFragment does after each fetch.
 */
package app.apps;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class AppPagerAdapter extends FragmentStateAdapter {
    @NotNull
    private ArrayList<AppItemParser> apps = new ArrayList<>();

    public AppPagerAdapter(@NotNull FragmentActivity fa) {
        super(fa);
        Intrinsics.checkNotNullParameter(fa, "fa");
    }

    @NotNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new AppDetailFragment();
        Bundle bundle = new Bundle();
        // position must be below getItemCount; putting the item in the arguments lets the page
        // fragment get it back after being recreated.
        bundle.putParcelable("app", this.apps.get(position).getApp());
        fragment.setArguments(bundle);
        return fragment;
    }

    public final void setApps(@NotNull ArrayList<AppItemParser> apps) {
        Intrinsics.checkNotNullParameter(apps, "apps");
        this.apps = apps;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.apps.size();
    }
}
