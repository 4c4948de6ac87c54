// Placeholder, not the app's screen: the real PolicyAgreeFragment (src/main/java, same package) is
// not in the build yet. TopActivity, which is built, shows it; this file goes when the real one
// comes in.
package signup;

import androidx.fragment.app.Fragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class PolicyAgreeFragment extends Fragment {
    public void setCallback(Function0<Unit> callback) {
    }
}
