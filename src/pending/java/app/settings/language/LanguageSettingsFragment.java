// Placeholder, not the app's screen: the real LanguageSettingsFragment (src/main/java, same package) is not in the
// build yet. TopActivity, which is built, shows it; this file goes when the real one comes in.
package app.settings.language;

import androidx.fragment.app.Fragment;

public class LanguageSettingsFragment extends Fragment {
}
