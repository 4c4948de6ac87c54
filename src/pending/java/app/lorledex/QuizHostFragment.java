// Placeholder, not the app's screen: the real QuizHostFragment (src/main/java, same package; the
// statistics tab, issue 11) is not in the build yet. HomeActivity, which is built, shows it; this
// file goes when the real one comes in.
package app.lorledex;

import app.core.NavigableFragment;

public class QuizHostFragment extends NavigableFragment {
}
