package app.courses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.NavigableFragment;

import jp.co.akademia.missionjapanese.R;

public class ContainerFragment extends NavigableFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    // The layout is inflated as this fragment's view, also when state is being restored.
    View view=inflater.inflate(R.layout.fragment_base_container, viewGroup, false);

    CourseListFragment courseListFragment=new CourseListFragment();

    courseListFragment.setArguments(getArguments());

    navigateTo(courseListFragment, false);

    return view;
  }
}
