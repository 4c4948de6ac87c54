package app.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.akademia.missionjapanese.R;

public class NavigableFragment extends Fragment {

    /**
     * The new fragment always goes into R.id.container_framelayout; keepBackstack only decides
     * whether addToBackStack(null) is called on the transaction first.
     */
    public void navigateTo(Fragment fragment, boolean keepBackstack) {
        FragmentManager manager = getParentFragmentManager();

        /* remove all back stack entries */
        for (int i=0; i<manager.getBackStackEntryCount(); i++) {
            manager.popBackStack();
        }

        /* navigate to next fragment by replacing the container */
        androidx.fragment.app.FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        if (keepBackstack) {
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.container_framelayout, fragment);
        transaction.commit();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
