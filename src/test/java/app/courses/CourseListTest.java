/*
 * Checks HomeActivity's courses tab against the test server. Courses are fetched page by page and
 * shown under one header row per language. The list is saved in CourseListCache and reused on the
 * next launch instead of asking the server again. Reselecting the tab scrolls back to the top. An
 * app without courses shows a failure toast and an empty list.
 */
package app.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import app.core.CourseListCache;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talnenia.android.japaneseexercise.start.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;
import testsupport.CourseScreens;

@RunWith(RobolectricTestRunner.class)
public class CourseListTest extends AppTestBase {

    @Test
    public void coursesArePagedGroupedByLanguageCachedAndScrolledToTopOnReselect() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        // five courses: two pages of the server's three, then the end
        server.addCourse(appId, "Thai 1", "Thai", "default");
        server.addCourse(appId, "English 1", "English", "default");
        server.addCourse(appId, "Thai 2", "Thai", "default");
        server.addCourse(appId, "English 2", "English", "default");
        server.addCourse(appId, "Bahasa 1", "Indonesian", "default");
        // A course in another app; it must not appear in this app's list.
        server.addCourse(server.addApp("Other app"), "Not this app's", "English", "default");

        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey)) {
            // Eight rows: five courses plus three language headers.
            waitFor(() -> CourseScreens.courseList(home.get()).getAdapter().getCount() == 8);
            ListView list = CourseScreens.courseList(home.get());
            // Header rows show the language name and course rows the course name, each course
            // under its language's header.
            assertEquals(List.of("English", "English 1", "English 2", "Thai", "Thai 1", "Thai 2", "Indonesian", "Bahasa 1"), rows(list));
            // The cache stores the same eight items, header rows included.
            assertEquals(8, new CourseListCache(home.get(), appId).load().size());

            // the courses tab chosen again scrolls the list back to the top
            list.smoothScrollToPosition(5);
            BottomNavigationView tabs = home.get().findViewById(R.id.bottom_navigation);
            tabs.setSelectedItemId(R.id.navigation_courses);
            idle();
            // The shadow records the last smooth-scroll target; 0 shows the reselected tab
            // scrolled to the top.
            assertEquals(0, shadowOf(list).getSmoothScrolledPosition());
        }

        // the next time the list comes from the cache: a course added since is not asked for
        server.addCourse(appId, "English 3", "English", "default");
        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey)) {
            // Waits for the cached list to show English 2; English 3 is missing, so the server was
            // not asked again.
            waitFor(() -> CourseScreens.row(CourseScreens.courseList(home.get()), "English 2") >= 0);
            assertEquals(-1, CourseScreens.row(CourseScreens.courseList(home.get()), "English 3"));
        }
    }

    @Test
    public void anAppWithoutCoursesSaysSo() {
        String apiKey = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        server.addMember(apiKey, server.addGroup(appId, "Tokyo class", "sakura"), true);
        try (ActivityController<HomeActivity> home = CourseScreens.home(apiKey)) {
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // With no courses the tab shows the failure-to-load toast text.
            assertEquals(home.get().getString(R.string.toast_message_on_failure_course_list), ShadowToast.getTextOfLatestToast());
            assertTrue(CourseScreens.courseList(home.get()).getAdapter().isEmpty());
        }
    }

    /**
     * Turns adapter items into text: header rows give their language name, course rows their
     * course name.
     */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Course course = (Course) list.getAdapter().getItem(i);
            out.add(course.getType() == Course.ItemType.Header ? course.getLanguageName() : course.getName());
        }
        return out;
    }
}
