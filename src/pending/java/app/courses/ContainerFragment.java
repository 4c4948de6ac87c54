// Placeholder, not the app's screen: the real ContainerFragment (src/main/java, same package; the
// courses tab, issue 10) is not in the build yet. HomeActivity, which is built, shows it; this file
// goes when the real one comes in.
package app.courses;

import app.core.NavigableFragment;

public class ContainerFragment extends NavigableFragment {
}
