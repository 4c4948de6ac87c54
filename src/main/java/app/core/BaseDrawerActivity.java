package app.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.talnenia.android.japaneseexercise.commu_finder.CommunicationFinderActivity;
import com.talnenia.android.japaneseexercise.matching.MatchingCreateActivity;
import com.talnenia.android.japaneseexercise.forum.ForumActivity;
import com.talnenia.android.japaneseexercise.live.ChatRoomActivity;
import com.talnenia.android.japaneseexercise.notification.InboxActivity;
import com.talnenia.android.japaneseexercise.setting.SettingActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;
import com.talnenia.android.japaneseexercise.top.group.MemberListActivity;

import contact.GroupInquiryDialog;

import java.util.Set;

import jp.co.akademia.missionjapanese.R;

/**
 * Screen of one learning app with the drawer that leads to that app's other screens. The app is
 * the "appId" extra; with "noMenu" (screens opened from a notification) the drawer stays shut.
 * Subclasses set their layout in onCreate and hand over its drawer and navigation view.
 */
public abstract class BaseDrawerActivity extends SessionErrorActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /** A fragment that may refuse Back, for example while it has a room to leave first. */
    public interface BackHandler {
        boolean canPop();
    }

    protected int appId;
    protected boolean noMenu;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    public abstract DrawerLayout createDrawerLayout();

    public abstract NavigationView createNavigationView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appId = extras.getInt("appId");
            noMenu = extras.getBoolean("noMenu");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerLayout = createDrawerLayout();
        NavigationView navigationView = createNavigationView();
        if (drawerLayout == null) {
            return;
        }
        if (noMenu) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        drawerToggle.syncState();
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        closeDrawer();
        int id = item.getItemId();
        if (id == R.id.drawer_inbox) {
            startForApp(InboxActivity.class);
        } else if (id == R.id.drawer_forum) {
            startForApp(ForumActivity.class);
        } else if (id == R.id.drawer_chat_room) {
            startForApp(ChatRoomActivity.class);
        } else if (id == R.id.drawer_commu_finder) {
            startForApp(CommunicationFinderActivity.class);
        } else if (id == R.id.drawer_matching_create) {
            startForApp(MatchingCreateActivity.class);
        } else if (id == R.id.drawer_members) {
            startForApp(MemberListActivity.class);
        } else if (id == R.id.drawer_inquiry) {
            showGroupInquiry();
        } else if (id == R.id.drawer_settings) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.drawer_about_app) {
            openAboutAppPage();
        } else {
            return false;
        }
        return true;
    }

    private void startForApp(Class<?> screen) {
        startActivity(new Intent(this, screen).putExtra("appId", appId));
    }

    /** The inquiry goes to an admin of one of the current app's groups. */
    private void showGroupInquiry() {
        Set<String> ids = AppPreferences.getCurrentAppGroupIds(this);
        int[] groupIds = new int[ids.size()];
        int i = 0;
        for (String id : ids) {
            groupIds[i++] = Integer.parseInt(id);
        }
        GroupInquiryDialog.newInstance(appId, groupIds).show(getSupportFragmentManager(), "inquiry");
    }

    /**
     * Leaves this app for its page in the top screen's app list, and stops the list from opening
     * the app again by itself.
     */
    public void openAboutAppPage() {
        AppPreferences.setShouldStartApp(this, false);
        startActivity(new Intent(this, TopActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /** Opens the drawer at once (Back uses this; the menu button and swipes slide it). */
    public void openDrawer() {
        if (drawerLayout != null && !noMenu) {
            drawerLayout.openDrawer(GravityCompat.START, false);
        }
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Back closes the open drawer, then asks the shown fragment whether it may be left. */
    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
            return;
        }
        androidx.fragment.app.Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        if (shown instanceof BackHandler && !((BackHandler) shown).canPop()) {
            return;
        }
        super.onBackPressed();
    }
}
