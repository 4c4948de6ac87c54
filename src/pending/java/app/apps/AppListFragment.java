// Placeholder, not the app's screen: the real AppListFragment (src/main/java, same package) is not in the
// build yet. TopActivity, which is built, shows it; this file goes when the real one comes in.
package app.apps;

import androidx.fragment.app.Fragment;

public class AppListFragment extends Fragment {
}
