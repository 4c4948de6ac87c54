package testsupport;

import org.robolectric.RuntimeEnvironment;
import app.core.AppPreferences;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.talnenia.android.japaneseexercise.start.HomeActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import java.lang.reflect.Field;

import jp.co.akademia.missionjapanese.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Reaches the forums and the inbox as the app does: the apps tab opens the app's home, whose
 * drawer starts the screen.
 */
public final class ForumScreens {
    private ForumScreens() {}

    public static <T extends Activity> ActivityController<T> fromDrawer(Class<T> screen, int drawerItem, String apiKey) {
        ActivityController<TopActivity> top = HomeScreens.top(apiKey);
        // a user who has closed the app's welcome for good
        AppPreferences.setDisableAppExplain(RuntimeEnvironment.getApplication(), true);
        AppTestBase.waitFor(() -> top.get().getSupportFragmentManager().findFragmentByTag("f0") != null
                && top.get().getSupportFragmentManager().findFragmentByTag("f0").getView() != null);
        top.get().getSupportFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.open_button).performClick();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, HomeScreens.started(top.get())).setup();
        NavigationView drawer = home.get().findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(drawerItem, 0);
        return Robolectric.buildActivity(screen, HomeScreens.started(home.get())).setup();
    }

    public static int count(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The row view at this position, laid out. */
    public static View row(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The user flings the list to its end and lets go. */
    public static void scrollToEnd(ListView list) throws ReflectiveOperationException {
        row(list, count(list) - 1);
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        ((AbsListView.OnScrollListener) field.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
