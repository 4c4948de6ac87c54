package app.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.AppPreferences;

import com.talnenia.android.japaneseexercise.start.HomeActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import testsupport.AppTestBase;
import testsupport.HomeScreens;

@RunWith(RobolectricTestRunner.class)
public class AppListTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appsTabListsTheUsersAppsAndOpeningOneStoresItAndStartsItsHome() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        try (ActivityController<TopActivity> top = HomeScreens.top(apiKey)) {
            waitFor(() -> page(top.get()) != null && page(top.get()).getView() != null);
            Fragment page = page(top.get());
            assertEquals("Kanji Quest", ((TextView) page.requireView().findViewById(R.id.app_name)).getText().toString());
            page.requireView().findViewById(R.id.open_button).performClick();
            Intent home = HomeScreens.started(top.get());
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            assertEquals(appId, home.getIntExtra("appId", 0));
            assertEquals(appId, AppPreferences.getCurrentInApp(app).getId());
            assertEquals(appId, AppPreferences.getInAppId(app));
        }
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void aScreenBetweenDensityBucketsGetsTheNextLargerSplashImage() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        try (ActivityController<TopActivity> top = HomeScreens.top(apiKey)) {
            waitFor(() -> page(top.get()) != null && page(top.get()).getView() != null);
            page(top.get()).requireView().findViewById(R.id.open_button).performClick();
            HomeScreens.started(top.get());
            assertEquals("https://content.example/splash/" + appId + "_xxhdpi.png",
                    AppPreferences.getCurrentInApp(app).getSplashUrl());
        }
    }

    /** ViewPager2 keeps its first page in the activity's fragments under the tag "f0". */
    private static Fragment page(TopActivity top) {
        return top.getSupportFragmentManager().findFragmentByTag("f0");
    }
}
