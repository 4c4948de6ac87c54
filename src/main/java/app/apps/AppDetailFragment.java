package app.apps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import api.ApiClient;

import app.core.AppPreferences;
import app.group.Group;

import com.talnenia.android.japaneseexercise.start.HomeActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import jp.co.akademia.missionjapanese.R;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.AsyncTaskCoroutine;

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

    /** Reads the user's groups of the app from the server, then enters it. */
    private void openApp(AppItem app) {
        new OpenAppTask(this, app).execute();
    }

    /**
     * Stores the app as the current one, to be opened again on the next start, with its groups as
     * the groups tab stores them (the ids and the first group's name), and enters it.
     */
    private void enterApp(AppItem app, List<Group> groups) {
        Context context = requireContext();
        AppPreferences.setCurrentInApp(context, app);
        AppPreferences.setInAppId(context, app.getId());
        AppPreferences.setShouldStartApp(context, true);
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (Group group : groups) {
            ids.add(String.valueOf(group.getId()));
        }
        AppPreferences.setCurrentAppGroupIds(context, ids);
        AppPreferences.setCurrentGroupName(context, groups.isEmpty() ? null : groups.get(0).getName());
        startActivity(new Intent(getActivity(), HomeActivity.class).putExtra("appId", app.getId()));
    }

    /**
     * Reads the user's groups as the groups tab does and keeps the app's approved ones; null when
     * they could not be read, which leaves the app closed.
     */
    private static final class OpenAppTask extends AsyncTaskCoroutine<String, List<Group>> {
        private final WeakReference<AppDetailFragment> fragmentRef;
        private final AppItem app;
        private final String apiKey;

        OpenAppTask(AppDetailFragment fragment, AppItem app) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.app = app;
            this.apiKey = AppPreferences.getApiKey(fragment.requireContext());
        }

        @Override
        protected List<Group> doInBackground(String... params) {
            Request request = new Request.Builder().url("https://service.example/api/v2/groups.json")
                    .addHeader("apikey", apiKey).build();
            try (Response response = ApiClient.getInstance().getHttpClient().newCall(request).execute()) {
                JSONObject jObject = new JSONObject(response.body().string());
                if (!jObject.getBoolean("success")) {
                    return null;
                }
                List<Group> groups = new ArrayList<>();
                JSONArray jArray = new JSONArray(jObject.getString("result"));
                for (int i = 0; i < jArray.length(); i++) {
                    Group group = new Group(new JSONObject(jArray.getString(i)));
                    if (group.getAppId() == app.getId() && group.getStatus() == Group.GroupStatus.AVAILABLE) {
                        groups.add(group);
                    }
                }
                return groups;
            } catch (IOException | JSONException e) {
                Log.e("OpenApp", "groups not read: " + e.getLocalizedMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Group> groups) {
            AppDetailFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getContext() == null) {
                return;
            }
            if (groups == null) {
                Toast.makeText(fragment.getContext(), R.string.dialog_group_list_fetch_error_title, Toast.LENGTH_SHORT).show();
            } else {
                fragment.enterApp(app, groups);
            }
        }
    }
}
