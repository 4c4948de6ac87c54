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
    public View k1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On restore the container is returned instead of a freshly inflated layout.
        View view = (savedInstanceState == null) ? inflater.inflate(R.layout.fragment_base_container, container, false) : container;
        // Runs on every call, including after a state restore.
        addContentFragment();
        return view;
    }

    private void addContentFragment() {
        Fragment fragment = new CourseHistoryFragment();
        fragment.r2(e0());
        navigateTo(fragment, false);
    }
}
