/*
 * Shows a matching request's details with a Join button and sends the join call to the server. The
 * base class loads and displays the request, and the overridden showRequest enables the button
 * only when the fragment is not read-only. A click starts JoinRequestTask, which POSTs an empty
 * form to the request's join endpoint with the stored API key. It shares the base class's
 * refreshing flag so that it does not overlap another running load or join. When the server
 * reports success, notifyJoined pops this fragment off the back stack.
 */
package matching.lounge;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import app.core.AppPreferences;
import app.core.AppUtils;

import support.AsyncTaskCoroutine;

import com.talnenia.android.japaneseexercise.live.ChatRoomEntranceFragment;

import jp.co.akademia.missionjapanese.R;

import api.ApiClient;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Join request
 */
public class JoinRequestFragment extends RequestDetailsFragment {
    private static final String TAG3 = ChatRoomEntranceFragment.class.getSimpleName();

    // views
    private Button joinButton;

    // variables
    private boolean readOnly = true;

    @Override
    int getLayoutResId() {
        return R.layout.fragment_matching_request_details;
    }

    @Override
    protected void showRequest() {
        super.showRequest();
        // The button's enabled state is set only here, which runs after each completed fetch;
        // readOnly defaults to true when no arguments are given.
        joinButton.setEnabled(!readOnly);
    }

    private void startJoin() {
        JoinRequestTask task = new JoinRequestTask(this);
        task.execute();
    }

    public static JoinRequestFragment newInstance(
            int requestId,
            int appId,
            boolean readOnly
    ) {
        JoinRequestFragment fragment = new JoinRequestFragment();

        // newArguments has already attached this bundle to the fragment with setArguments, so the
        // flag is added to that same bundle object.
        Bundle args = RequestDetailsFragment.newArguments(
                fragment,
                requestId,
                appId
        );

        args.putBoolean("readOnly", readOnly);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(
                R.string.fragment_matching_request_details
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            readOnly = getArguments().getBoolean("readOnly");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout from getLayoutResId and starts the fetch, so that
        // layout must contain join_button.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        joinButton = view.findViewById(R.id.join_button);
        // join request button listener
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startJoin();
            }
        });

        return view;
    }

    /**
     * Holds the fragment weakly so a pending call does not keep a closed screen alive; every
     * callback re-checks that the fragment and its activity still exist.
     */
    private static class JoinRequestTask extends AsyncTaskCoroutine<String, String> {
        WeakReference<JoinRequestFragment> fragmentRef;
        private boolean wasRefreshing = false;
        private boolean joined = false;

        JoinRequestTask(JoinRequestFragment fragment) {
            fragmentRef = new WeakReference<JoinRequestFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            JoinRequestFragment fragment = fragmentRef.get();
            if(fragment == null || fragment.getActivity() == null) {
                return;
            }

            // If a load or join is already running, this task remembers that, skips its own call,
            // and leaves the flag for the running task to clear.
            if(fragment.isRefreshing()) {
                wasRefreshing = true;
            }
            fragment.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            JoinRequestFragment fragment = fragmentRef.get();
            if(fragment == null || fragment.getActivity() == null) {
                return null;
            }
            if(wasRefreshing) {
                // A null result makes onPostExecute skip notifyJoined.
                return null;
            }

            String endpoint = String.format(
                    "/matching_requests/%d/join.json",
                    fragment.getRequestId()
            );
            String apiURL = AppUtils.apiV2Url(
                    fragment.getAppId(),
                    endpoint
            );

            HttpUrl reqUrl = HttpUrl
                    .get(apiURL)
                    .newBuilder()
                    .build();

            Log.d("CFDetails::JoinRequest", "Source URL: " + reqUrl.toString());
            Log.d("CFDetails::JoinRequest", "API KEY = <hidden>");

            // post data
            FormBody.Builder formBuilder = new FormBody.Builder();

            Request httpRequest =
                    new Request.Builder()
                            .url(reqUrl)
                            .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
                            .post(formBuilder.build())
                            .build();

            try {
                Response response = ApiClient.getInstance()
                        .getClient()
                        .newCall(httpRequest)
                        .execute();

                String resultStr = response.body().string();
                JSONObject json = new JSONObject(resultStr);
                Log.d("CFDetails::JoinRequest", "Result String: " + resultStr);

                // getBoolean throws when "success" is missing; the JSONException is caught below
                // and joined stays false.
                boolean success = json.getBoolean("success");
                String dataStr = "";
                if(json.has("data")) {
                    dataStr = json.getString("data");
                }

                Log.d("CFDetails::JoinRequest", "Success: " + String.valueOf(success));
                Log.d("CFDetails::JoinRequest", "Data: " + dataStr);
                if(success) {
                    // Network or parse failures are only logged, and "Done" is still returned;
                    // joined is what separates a real join from a failed one.
                    joined = true;
                }
            } catch (IOException e) {
                Log.e("CFDetails::JoinRequest", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("CFDetails::JoinRequest", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            JoinRequestFragment fragment = fragmentRef.get();
            if(fragment == null || fragment.getActivity() == null) {
                return;
            }
            // Only the task that turned refreshing on turns it off again.
            if(!wasRefreshing) {
                fragment.setRefreshing(false);
            }
            // On success the base class pops the back stack, closing this details screen.
            if(result != null && result.equals("Done") && joined) {
                fragment.notifyJoined();
            }
        }
    }
}
