/*
 * Base fragment that fetches one matching request from the API and shows it, leaving the layout
 * and extra behaviour to subclasses. onCreate reads requestId and appId from the arguments, and
 * onCreateView inflates the subclass layout and starts FetchRequestTask. That task GETs the
 * request's JSON with the stored API key, keeps any user_id cookie, parses the "request" object
 * into the request field, then calls showRequest and the onRequestLoaded hook. A shared refreshing
 * flag blocks overlapping loads and drives whether the refresh menu item is enabled, and subclass
 * tasks use the same flag through isRefreshing and setRefreshing.
 */
package matching.lounge;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import support.AsyncTaskCoroutine;

import com.talnenia.android.japaneseexercise.commu_finder.widget.MatchingRequestDetailsView;

import app.core.AppPreferences;
import app.core.AppUtils;

import jp.co.akademia.missionjapanese.R;

import matching.MatchingRequest;

import api.ApiClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract fragment for Matching request details view
 */
public abstract class RequestDetailsFragment extends Fragment {
    private static final String TAG = RequestDetailsFragment.class.getSimpleName();

    // views
    private MatchingRequestDetailsView detailsView;

    // variables
    private String userId;
    /**
     * Server-side ids read from the arguments in onCreate and used to build the fetch URL.
     */
    private int appId;
    private int requestId;
    /**
     * True while a fetch or a subclass task is running; a new task that sees it true does no
     * network work.
     */
    private boolean refreshing;
    /**
     * Null until the first successful fetch, and written from the background task.
     */
    private MatchingRequest request;

    abstract int getLayoutResId();

    private void bindViews(View view) {
        detailsView = view.findViewById(R.id.details_view);
    }

    /**
     * Attaches the bundle to the fragment and also returns it, so subclasses can add their own
     * keys to the same arguments.
     */
    public static Bundle newArguments(
            RequestDetailsFragment fragment,
            int requestId,
            int appId
    ) {
        Bundle args = new Bundle();
        args.putInt("requestId", requestId);
        args.putInt("appId", appId);
        fragment.setArguments(args);

        return args;
    }

    private void loadRequest() {
        FetchRequestTask task = new FetchRequestTask(this);
        task.execute();
    }

    /**
     * Runs on the background task's thread. Headers that Cookie.parse rejects are skipped, and
     * with several user_id cookies the last one wins.
     */
    private void saveCookies(HttpUrl url, Response response) {
        List<String> cookies = response.headers().values("Set-Cookie");
        int cookiesSize = cookies.size();

        for(int i = 0; i < cookiesSize; i++) {
            Cookie cookie = Cookie.parse(url, cookies.get(i));
            if(cookie != null) {
                Log.d(TAG, "cookie: " + cookie.name() + " ==> " + cookie.value());
                if(cookie.name().equals("user_id")) {
                    userId = cookie.value();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(
                R.string.fragment_matching_request_details
        );
    }

    /**
     * Pops the current back stack entry, returning to the previous screen after a successful join.
     */
    protected void notifyJoined() {
        getParentFragmentManager().popBackStack();
    }

    protected int getAppId() {
        return appId;
    }

    protected MatchingRequest getRequest() {
        return request;
    }

    protected int getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Clears only the view; the stored request field keeps its value.
     */
    protected void clearDetails() {
        detailsView.setRequest(null);
    }

    protected boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Called after every completed fetch, including one that failed and left the request
     * unchanged.
     */
    protected void onRequestLoaded() {
        // do nothing
    }

    /**
     * Does not refresh the options menu, so the refresh item's enabled state updates only when the
     * menu is next prepared.
     */
    protected void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    protected void setRequest(MatchingRequest request) {
        this.request = request;
    }

    protected void showRequest() {
        detailsView.setRequest(request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            requestId = getArguments().getInt("requestId");
            appId = getArguments().getInt("appId");
        }
        // show menu on action bar
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                getLayoutResId(),
                container,
                false
        );
        bindViews(view);
        // Loads only while the fragment is attached, because the task needs the activity for the
        // API key and the menu.
        if(isAdded()) {
            loadRequest();
        }
        return view;
    }

    /**
     * Actions for menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // If a load is already running, the new task sees refreshing and returns without
            // fetching.
            loadRequest();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem refreshMenuItem = menu.findItem(R.id.action_refresh);
        if (refreshMenuItem != null) {
            // An alpha of 130 out of 255 draws the disabled icon at about half opacity, and 255
            // restores it fully.
            if (refreshing) {
                refreshMenuItem.setEnabled(false);
                refreshMenuItem.getIcon().setAlpha(130);
            } else {
                refreshMenuItem.setEnabled(true);
                refreshMenuItem.getIcon().setAlpha(255);
            }
        }
    }

    private static class FetchRequestTask extends AsyncTaskCoroutine<String, String> {
        WeakReference<RequestDetailsFragment> fragmentRef;
        private boolean wasRefreshing = false;

        FetchRequestTask(RequestDetailsFragment fragment) {
            fragmentRef = new WeakReference<RequestDetailsFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            RequestDetailsFragment fragment = fragmentRef.get();
            if(fragment == null || fragment.getActivity() == null) {
                return;
            }

            // Invalidating the menu makes onPrepareOptionsMenu run again and disable the refresh
            // item while this task runs.
            if(fragment.refreshing) {
                wasRefreshing = true;
            }
            fragment.refreshing = true;
            fragment.getActivity().invalidateOptionsMenu();
        }

        @Override
        protected String doInBackground(String... strings) {
            RequestDetailsFragment fragment = fragmentRef.get();
            if(fragment == null || fragment.getActivity() == null) {
                return null;
            }
            // A null result makes onPostExecute skip redrawing and leave refreshing to the running
            // task.
            if(wasRefreshing) {
                return null;
            }

            String endpoint = String.format(
                    "/matching_requests/%d.json",
                    fragment.requestId
            );
            String apiURL = AppUtils.apiV2Url(
                    fragment.appId,
                    endpoint
            );

            HttpUrl reqUrl = HttpUrl
                    .get(apiURL)
                    .newBuilder()
                    .build();

            Log.d("CFMRequest::GetRequest", "Source URL: " + reqUrl.toString());
            Log.d("CFMRequest::GetRequest", "API KEY = <hidden>");

            Request httpRequest =
                    new Request.Builder()
                            .url(reqUrl)
                            .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
                            .build();


            try {
                Response response = ApiClient.getInstance()
                        .getClient()
                        .newCall(httpRequest)
                        .execute();

                // response.request().url() is the URL that actually produced the response, so
                // cookies are matched against it rather than the original address.
                fragment.saveCookies(response.request().url(), response);

                String resultStr = response.body().string();
                JSONObject json = new JSONObject(resultStr);

                Log.d("CFMRequest::GetRequest", "Result String: " + resultStr);

                boolean success = json.getBoolean("success");
                String dataStr = "";
                if(json.has("data")) {
                    // Android's getString turns an object value into its JSON text, which is
                    // parsed again below; with no "data" the empty string makes JSONObject throw,
                    // and that exception is caught.
                    dataStr = json.getString("data");
                }

                Log.d("CFMRequest::GetRequest", "Success: " + String.valueOf(success));
                Log.d("CFMRequest::GetRequest", "Data: " + dataStr);

                if(success) {
                    JSONObject dataJson = new JSONObject(dataStr);
                    JSONObject reqJson = dataJson.getJSONObject("request");

                    // A ParseException from fromJson is caught below and leaves the previous
                    // request in place.
                    fragment.request = MatchingRequest.fromJson(reqJson);
                }
            } catch (IOException e) {
                Log.e("CFMRequest::GetRequest", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("CFMRequest::GetRequest", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (ParseException e) {
                Log.e("CFMRequest::GetRequest", "ParseException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            // "Done" is returned even after a caught exception, so onPostExecute redraws with
            // whatever request holds, whether the old one or null.
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            RequestDetailsFragment fragment = fragmentRef.get();
            if(fragment == null || fragment.getActivity() == null) {
                return;
            }
            // Only the task that set refreshing clears it and re-enables the refresh item.
            if(!wasRefreshing) {
                fragment.refreshing = false;
                fragment.getActivity().invalidateOptionsMenu();
            }
            // Redraw first, then the subclass hook, so subclasses such as JoinRequestFragment see
            // the new request already on screen.
            if(result != null && result.equals("Done")) {
                fragment.showRequest();
                fragment.onRequestLoaded();
            }
        }
    }
}
