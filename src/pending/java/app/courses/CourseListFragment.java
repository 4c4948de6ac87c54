// Placeholder, not the app's screen: the real CourseListFragment (src/main/java, same package; issue
// 10) is not in the build yet. HomeActivity, which is built, scrolls it to the top when the courses
// tab is chosen again; this file goes when the real one comes in.
package app.courses;

import androidx.fragment.app.Fragment;

public class CourseListFragment extends Fragment {
    public void scrollToTop() {
    }
}
