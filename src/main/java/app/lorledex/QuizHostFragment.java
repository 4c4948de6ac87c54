/*
 * Inflates a container layout and, only on first creation, shows a CourseHistoryFragment through
 * navigateTo, handing it this fragment's own arguments.
 */
package app.lorledex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.core.NavigableFragment;
import jp.co.akademia.missionjapanese.R;

public class QuizHostFragment extends NavigableFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_container, container, false);
        // On a state restore the fragment manager brings back the shown fragment itself.
        if (savedInstanceState == null) addContentFragment();
        return view;
    }

    private void addContentFragment() {
        Fragment fragment = new CourseHistoryFragment();
        // The same Bundle is passed on, so whatever keys this host received reach the course
        // history screen.
        fragment.setArguments(getArguments());
        navigateTo(fragment, false);
    }
}
