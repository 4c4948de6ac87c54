package app.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.akademia.missionjapanese.R;

public class NavigableFragment extends Fragment {

    /**
     * The new fragment always goes into R.id.container_framelayout; keepBackstack only decides
     * whether g(null) is called on the transaction first.
     */
    public void navigateTo(Fragment fragment, boolean keepBackstack) {
        FragmentManager manager = u0();

        /* remove all back stack entries */
        for (int i=0; i<manager.m0(); i++) {
            manager.V0();
        }

        /* navigate to next fragment by replacing the container */
        androidx.fragment.app.v_2 transaction = u0().m();
        if (keepBackstack) {
            transaction.g(null);
        }
        transaction.r(R.id.container_framelayout, fragment);
        transaction.i();
    }
    
    @Override
    public void g1(Bundle savedInstanceState) {
        super.g1(savedInstanceState);
    }
}
