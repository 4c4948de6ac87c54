// Placeholder, not the app's screen: the real SignupTermFragment (src/main/java/app/signup/
// SignupTermFragment.kt) is not in the build yet. WelcomeFragment shows it; this file goes when
// the real one comes in.
package app.signup;

import androidx.fragment.app.Fragment;

public class SignupTermFragment extends Fragment {
}
