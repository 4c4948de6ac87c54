package app.apps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.AppPreferences;

import com.talnenia.android.japaneseexercise.start.HomeActivity;

import jp.co.akademia.missionjapanese.R;

/**
 * One page of the app list: the app's name and description, and the button that enters it. The
 * app comes as the Parcelable argument "app".
 */
public final class AppDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_detail, container, false);
        AppItem app = requireArguments().getParcelable("app");
        ((TextView) view.findViewById(R.id.app_name)).setText(app.getName());
        ((TextView) view.findViewById(R.id.app_description)).setText(app.getDescription());
        view.findViewById(R.id.open_button).setOnClickListener(v -> openApp(app));
        return view;
    }

    /** Stores the app as the current one, to be opened again on the next start, and enters it. */
    private void openApp(AppItem app) {
        Context context = requireContext();
        AppPreferences.setCurrentInApp(context, app);
        AppPreferences.setInAppId(context, app.getId());
        AppPreferences.setShouldStartApp(context, true);
        startActivity(new Intent(getActivity(), HomeActivity.class).putExtra("appId", app.getId()));
    }
}
