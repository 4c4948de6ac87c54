/*
 * Shows the members of one group of the current app in a pull-to-refresh list. Each onResume and
 * each pull starts a MemberListFetchTask. When built, the task reads the app id and the first
 * entry of groupIds, then fetches the member list off the UI thread into its own list. On
 * "Success" it copies that list into the fragment's members list, which the adapter displays. Any
 * other result opens an error dialog and leaves the shown list as it was. setGroupIds must be
 * called with at least one id before the fragment resumes.
 */
package app.group;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import api.ApiClient;
import app.binding.MemberListFragmentBinding;
import app.core.AppPreferences;
import app.dialogs.ConfirmDialogFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.AsyncTaskCoroutine;

public final class MemberListFragment extends Fragment {
    private ArrayList<Integer> groupIds;
    private MemberListFragmentBinding binding;
    private MemberListAdapter adapter;
    /**
     * The adapter displays this same instance, so it is changed in place with clear and addAll,
     * only in onPostExecute on the UI thread, and then the adapter is notified.
     */
    private final ArrayList<MemberListItem> members = new ArrayList<>();

    public final ArrayList<Integer> getGroupIds() {
        return this.groupIds;
    }

    public final void setGroupIds(ArrayList<Integer> arrayList) {
        this.groupIds = arrayList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = MemberListFragmentBinding.inflate(inflater, container, false);
        return requireBinding().getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.binding = null;
    }

    private final MemberListFragmentBinding requireBinding() {
        return this.binding;
    }

    private static final void onRefresh(MemberListFragment fragment) {
        fragment.startFetch();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pull-to-refresh and onResume each start a new fetch task.
        requireBinding().refreshableLayout.setOnRefreshListener(() -> onRefresh(this));
        FragmentActivity requireActivity = requireActivity();
        this.adapter = new MemberListAdapter(requireActivity, this.members);
        requireBinding().memberList.setAdapter(this.adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        startFetch();
    }

    private final void startFetch() {
        new MemberListFetchTask(this).execute(new String[0]);
    }

    private final Unit showFetchError() {
        Unit unit;
        FragmentActivity it = getActivity();
        if (it != null) {
            // ErrorDialogListener does nothing on either button, so a new fetch comes only from a
            // pull or the next onResume.
            DialogFragment dialog = new ConfirmDialogFragment(it).setTitleRes(R.string.dialog_member_list_fetch_error_title).setMessageRes(R.string.dialog_member_list_fetch_error_message).setListener(new ErrorDialogListener());
            if (dialog != null) {
                dialog.show(getChildFragmentManager(), "dialog");
                unit = Unit.INSTANCE;
                return unit;
            }
            unit = null;
        } else {
            unit = null;
        }
        return unit;
    }

    private final void refreshAdapter() {
        // adapter is null until onViewCreated; a result arriving before then still updates
        // members, but nothing is notified.
        MemberListAdapter memberListAdapter = this.adapter;
        if (memberListAdapter != null) {
            memberListAdapter.notifyDataSetChanged();
        }
    }

    public static final class ErrorDialogListener implements ConfirmDialogFragment.ConfirmListener {
        ErrorDialogListener() {
        }

        @Override
        public void onNegative(DialogInterface dialog, int which) {
        }

        @Override
        public void onPositive(DialogInterface dialog, int which) {
        }
    }

    private static final class MemberListFetchTask extends AsyncTaskCoroutine<String, String> {
        private final String tag = "GetMemberList";
        private WeakReference<MemberListFragment> fragmentRef;
        private final int appId;
        private final int groupId;
        private final String url;
        /**
         * Filled on the background thread and kept apart from the fragment's list, so the list the
         * adapter reads is not changed off the UI thread.
         */
        private final ArrayList<MemberListItem> members = new ArrayList<>();

        public MemberListFetchTask(MemberListFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
            this.appId = AppPreferences.getCurrentInApp(fragment.requireContext()).getId();
            ArrayList<Integer> groupIds = fragment.getGroupIds();
            // groupIds must hold at least one id, because first throws NoSuchElementException on
            // an empty list; only the first group is fetched.
            this.groupId = ((Number) kotlin.collections.CollectionsKt.first(groupIds)).intValue();
            // For appId 5 and groupId 12, the path ends in /apps/5/groups/12/members.json.
            this.url = "https://api.example/api/v2/apps/" + this.appId + "/groups/" + this.groupId + "/members.json";
        }

        @Override
        protected void onPreExecute() {
            MemberListFragment it = this.fragmentRef.get();
            if (it != null) {
                // Starts the refresh spinner; onPostExecute stops it if the view still exists.
                it.requireBinding().refreshableLayout.setRefreshing(true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            MemberListFragment it = this.fragmentRef.get();
            if (it == null) {
                // "Done" is not "Success", but onPostExecute checks the same weak reference and
                // does nothing once it is cleared.
                return "Done";
            }
            Context context = it.getContext();
            if (context == null) {
                return "";
            }
            okhttp3.HttpUrl parsedUrl = okhttp3.HttpUrl.parse(this.url);
            if (parsedUrl == null) {
                return "";
            }
            parsedUrl.newBuilder().build();
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(parsedUrl);
            String apiKey = AppPreferences.getApiKey(context);
            okhttp3.Request request = builder.addHeader("apikey", apiKey).build();
            try {
                okhttp3.ResponseBody body = ApiClient.getInstance().getClient().newCall(request).execute().body();
                JSONObject jObject = new JSONObject(body.string());
                // getBoolean throws JSONException when "success" is missing, which ends as
                // "Error".
                boolean success = jObject.getBoolean("success");
                if (!jObject.has("result")) {
                    return "Error";
                }
                if (success) {
                    // The list is cleared only on success, so a "Failure" reply keeps the previous
                    // members.
                    this.members.clear();
                    // getString yields JSON text whether "result" holds an array or a string
                    // containing array JSON, and each element is reparsed the same way, so both
                    // reply shapes are read.
                    JSONArray jArray = new JSONArray(jObject.getString("result"));
                    Log.d(this.tag, "Member count: " + jArray.length());
                    int n = jArray.length();
                    for (int i = 0; i < n; i++) {
                        this.members.add(new MemberListItem(new JSONObject(jArray.getString(i))));
                    }
                }
                // Example: {"success":false,"result":[]} gives "Failure", which onPostExecute
                // treats like "Error" by showing the dialog.
                return success ? "Success" : "Failure";
            } catch (IOException ex) {
                Log.e(this.tag, "IOException = " + ex.getLocalizedMessage());
                ex.printStackTrace();
                return "Error";
            } catch (JSONException ex2) {
                Log.e(this.tag, "JSONException = " + ex2.getLocalizedMessage());
                ex2.printStackTrace();
                return "Error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            MemberListFragment it = this.fragmentRef.get();
            if (it != null) {
                if ("Success".equals(result)) {
                    it.members.clear();
                    it.members.addAll(this.members);
                    it.refreshAdapter();
                } else {
                    it.showFetchError();
                }
                // binding is null after onDestroyView, so the spinner is stopped only while the
                // view exists.
                if (it.binding != null) {
                    it.binding.refreshableLayout.setRefreshing(false);
                }
            }
        }
    }
}
