package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.core.AppPreferences;

import com.talnenia.android.japaneseexercise.start.HomeActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import jp.co.akademia.missionjapanese.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The ways the app reaches the apps tab, the groups tab and a learning app's home.
 */
public final class HomeScreens {
    private HomeScreens() {}

    /** Signs the user of this apikey in and shows the top screen's apps tab. */
    public static ActivityController<TopActivity> top(String apiKey) {
        AppPreferences.setApiKey(RuntimeEnvironment.getApplication(), apiKey);
        ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup();
        AppTestBase.waitFor(() -> content(top.get()) != null);
        return top;
    }

    public static Fragment content(TopActivity top) {
        return top.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Waits for the next screen that this activity starts, and returns its intent. */
    public static Intent started(Activity activity) {
        AppTestBase.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A user in one approved group of one app, whose home is opened from the groups tab. */
    public static ActivityController<HomeActivity> homeFromGroup(StubServer server, String apiKey, int groupId) {
        ActivityController<TopActivity> top = top(apiKey);
        top.get().selectTab(R.id.navigation_groups);
        AppTestBase.waitFor(() -> GroupScreens.position(top.get(), groupId) >= 0);
        GroupScreens.list(top.get()).performItemClick(null, GroupScreens.position(top.get(), groupId), 0);
        return Robolectric.buildActivity(HomeActivity.class, started(top.get())).setup();
    }
}
