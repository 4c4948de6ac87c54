// Placeholder, not the app's dialog: the real ListDialogFragment (src/main/java/app/dialogs, the course and mission
// list it loads itself) is not in the build yet; it needs mission.Course, which the courses and missions issue
// writes. MatchingCreateFragment opens it to pick a mission; this placeholder lists nothing. It goes when the real
// one comes in.
package app.dialogs;

import androidx.fragment.app.DialogFragment;

public class ListDialogFragment extends DialogFragment {

  public interface SelectionListener {
    void onSelected(int missionId, String missionName);
  }

  public void setListener(SelectionListener listener) {
  }
}
