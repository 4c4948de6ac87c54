/*
 * Shows the matching requests for one app id in a list, with the user's own current request, if
 * any, under its own heading, and lets the user narrow the other requests by purpose through a row
 * of radio buttons. reload drops the adapter and starts a LoadRequestsTask, which fetches
 * requests, purposes, groups with their courses, and the own request from the API. The task then
 * copies these into the fragment's lists and calls updateViews to rebuild the filter bar, the list
 * and the options menu. The loading and reloadQueued flags turn overlapping reloads into one
 * follow-up fetch. Taps, the add action and the automatic opening of the own request go to the
 * host activity, which must implement RequestListListener.
 */
package com.talnenia.android.japaneseexercise.commu_finder;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import okhttp3.HttpUrl;
import okhttp3.Request;

import com.google.android.flexbox.FlexboxLayout;

import de.halfbit.pinnedsection.PinnedSectionListView;

import app.core.AppPreferences;
import app.core.AppUtils;

import adapters.RequestListAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import notification.HeaderItem;
import notification.ListItem;
import items.RequestItem;
import items.RequestingItem;

import app.model.Course;
import app.model.Group;

import jp.co.akademia.missionjapanese.R;

import matching.MatchingRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

import support.AsyncTaskCoroutine;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link RequestListListener}
 * interface.
 */
public class MatchingRequestListFragment extends Fragment implements ListView.OnItemClickListener {

    /**
     * Bundle key for the app id; newInstance writes it and onCreate reads it back, leaving appId
     * at 0 when the fragment has no arguments.
     */
    private static final String ARG_APP_ID = "appId";

    /**
     * Fragment result key and its boolean extra; a result under REQUEST_LOUNGE with
     * SHOW_REQUEST_LOUNGE false stops later updateViews calls from opening the user's own request.
     */
    private static final String SHOW_REQUEST_LOUNGE_KEY = "SHOW_REQUEST_LOUNGE";
    private static final String REQUEST_LOUNGE_KEY = "REQUEST_LOUNGE";

    private int appId = 0;

    /**
     * Rows the adapter shows, rebuilt in place by buildListItems from requests and filter;
     * onItemClick indexes it directly, so it must match what the ListView displays.
     */
    private List<ListItem> listItems = new ArrayList<>();
    /**
     * Last successfully parsed server data; together with purposes and groups it is replaced only
     * in onPostExecute, and only when the task parsed all four arrays.
     */
    private List<MatchingRequest> requests = new ArrayList<>();
    private List<MatchingRequest.RequestPurpose> purposes = new ArrayList<>();
    private List<Group> groups = new ArrayList<>();
    /**
     * The user's own open request, or null; when set it is listed first under its own heading and
     * the add action is disabled.
     */
    private MatchingRequest requesting;
    private RequestListAdapter requestAdapter;
    /**
     * True from a task's onPreExecute until the non-queued task's onPostExecute; a task started
     * while it is true only marks reloadQueued.
     */
    private boolean loading = false;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Whether updateViews should pass the own request to onRequestSelected; set true in onCreate
     * and by setRequesting for a changed or null request, and set from the lounge fragment result.
     */
    private boolean needsReload;
    private boolean reloadQueued;

    private RequestListListener listener;

    /**
     * Purpose filters for the list; declaration order matches the radio button ids 0 to 4 used in
     * selectFilter, populateFilters and syncFilterChecks, and label is read only for the debug
     * log.
     */
    private enum CategoryFilter {
        All("all"),
        FREE("free"),
        MISSION("mission"),
        RECREATION("recreation"),
        SUPPORT("support");

        private final String label;

        CategoryFilter(String label) {
            this.label = label;
        }

        /**
         * All matches nothing here, so callers test for All separately before calling; each other
         * constant matches exactly one RequestPurpose.
         */
        public boolean matches(MatchingRequest.RequestPurpose purpose) {
            switch (this) {
                case FREE:
                    return purpose == MatchingRequest.RequestPurpose.FREE;
                case MISSION:
                    return purpose == MatchingRequest.RequestPurpose.MISSION;
                case SUPPORT:
                    return purpose == MatchingRequest.RequestPurpose.SUPPORT;
                case RECREATION:
                    return purpose == MatchingRequest.RequestPurpose.RECREATION;
                case All:
                default:
                    return false;
            }
        }

        public String getLabel() {
            return this.label;
        }
    }

    /**
     * Current filter; it survives reloads but populateFilters resets it to All when the loaded
     * purposes no longer include it.
     */
    private CategoryFilter filter = CategoryFilter.All;

    /**
     * Maps a button id to a filter and acts only when the filter actually changes, so tapping the
     * already checked button does nothing. The buttons sit in a FlexboxLayout, not a RadioGroup,
     * so the platform does not uncheck the others; syncFilterChecks does that after the list is
     * rebuilt.
     */
    private void selectFilter(RadioButton button) {
        boolean changed = false;
        switch (button.getId()) {
            case 0:
                if (filter != CategoryFilter.All) {
                    changed = true;
                    filter = CategoryFilter.All;
                }
                break;
            case 1:
                if (filter != CategoryFilter.FREE) {
                    changed = true;
                    filter = CategoryFilter.FREE;
                }
                break;
            case 2:
                if (filter != CategoryFilter.MISSION) {
                    changed = true;
                    filter = CategoryFilter.MISSION;
                }
                break;
            case 3:
                if (filter != CategoryFilter.RECREATION) {
                    changed = true;
                    filter = CategoryFilter.RECREATION;
                }
                break;
            case 4:
                if (filter != CategoryFilter.SUPPORT) {
                    changed = true;
                    filter = CategoryFilter.SUPPORT;
                }
                break;
        }
        if (changed) {
            refreshList();
            syncFilterChecks();
        }
    }

    /**
     * Swipe-to-refresh runs the same reload as the refresh menu action.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = this::onSwipeRefresh;

    private void onSwipeRefresh() {
        reload();
    }

    /**
     * Linear search returning the first group with the id, or null, which the courses loop treats
     * as an entry to skip.
     */
    private static Group findGroupById(List<Group> groups, int groupId) {
        Group matchingGroup = null;
        for (int index = 0; index < groups.size(); index++) {
            Group group = groups.get(index);
            if (group.getId() == groupId) {
                matchingGroup = group;
                break;
            }
        }
        return matchingGroup;
    }



    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MatchingRequestListFragment() {
    }

    /**
     * Use this instead of the constructor so appId travels in the arguments bundle, which the
     * framework restores when it re-creates the fragment.
     */
    public static MatchingRequestListFragment newInstance(int appId) {
        MatchingRequestListFragment fragment = new MatchingRequestListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_APP_ID, appId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Add action: hands the fragment's groups list to the host, which decides what to show;
     * nothing happens while detached.
     */
    private void onAddRequested() {
        if (listener == null) {
            return;
        }
        listener.onGroupsLoaded(this.groups);
    }

    /**
     * Example: with an own request and three requests of which one is MISSION, filter MISSION
     * gives four rows: header, own request, header, the one MISSION request. The own request is
     * shown whatever the filter.
     */
    private void buildListItems() {
        String title;

        listItems.clear();

        if (requesting != null) {
            title = getResources().getString(R.string.matching_request_list_heading_requesting);
            listItems.add(new HeaderItem(title));
            listItems.add(new RequestingItem(requesting));

            title = getResources().getString(R.string.matching_request_list_heading_requests);
            listItems.add(new HeaderItem(title));
        }

        for (int index = 0; index < requests.size(); index++) {
            MatchingRequest request = requests.get(index);
            if (filter == CategoryFilter.All || filter.matches(request.getPurpose())) {
                listItems.add(new RequestItem(request));
            }
        }
    }

    private void fetchRequests() {
        LoadRequestsTask task = new LoadRequestsTask(this);
        task.execute();
    }

    /**
     * Needs the fragment's view to exist. The adapter is built once on listItems and kept, since
     * buildListItems refills that same list; after clearAdapter the next call creates a new
     * adapter and sets it on the ListView.
     */
    private void refreshListView() {
        buildListItems();

        View view = getView();
        ListView listView = view.findViewById(R.id.matching_request_list);
        if (requestAdapter == null) {
            this.requestAdapter = new RequestListAdapter(getActivity(), listItems);
            listView.setAdapter(this.requestAdapter);
        }

        ArrayAdapter adapter = (ArrayAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    private void buildFilterBar() {
        FlexboxLayout container = getView().findViewById(R.id.category_filter_container);
        populateFilters(container);
    }

    /**
     * Rebuilds the filter bar: an All button first, then one button per loaded purpose that has a
     * filter. It runs from onCreateView with the newly inflated container, before getView can
     * return it, and again from updateViews after each load.
     */
    private void populateFilters(FlexboxLayout container) {
        RadioButton selectedButton = null;

        // Drops a filter whose purpose is absent from the latest purposes, so the list is not
        // filtered by a button that no longer exists. Example: filter SUPPORT with purposes FREE
        // and MISSION becomes All.
        if (this.filter != CategoryFilter.All) {
            boolean found = false;
            for (int index = 0; index < this.purposes.size(); index++) {
                MatchingRequest.RequestPurpose purpose = this.purposes.get(index);
                if (this.filter.matches(purpose)) {
                    found = true; break;
                }
            }
            if (!found) {
                this.filter = CategoryFilter.All;
            }
        }
        Log.d("CFList", "current list filter: " + this.filter.getLabel());

        // Buttons are recreated on each call, so each click listener captures a button that is
        // actually in the bar.
        container.removeAllViews();

        Context context = getContext();
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One LayoutParams instance is shared by all buttons, giving 4 pixel gaps on the right and
        // bottom.
        params.setMargins(0, 0, 4, 4);

        RadioButton allButton = new RadioButton(context);
        allButton.setId(0);
        allButton.setText(R.string.matching_request_list_filter_all);
        allButton.setMaxLines(1);
        allButton.setLayoutParams(params);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFilter(allButton);
            }
        });
        container.addView(allButton);
        if (this.filter == CategoryFilter.All) {
            selectedButton = allButton;
        }

        // Buttons follow the server's order of purposes; a purpose listed twice yields two buttons
        // with the same id, and a purpose with no case here gets no button.
        for (int position = 0; position < this.purposes.size(); position++) {
            RadioButton button = null;
            MatchingRequest.RequestPurpose purpose = this.purposes.get(position);
            switch (purpose) {
                case FREE:
                    button = new RadioButton(context);
                    button.setMaxLines(1);
                    button.setId(1);
                    button.setText(R.string.matching_request_list_filter_free);
                    if (this.filter == CategoryFilter.FREE) {
                        selectedButton = button;
                    }
                    break;
                case MISSION:
                    button = new RadioButton(context);
                    button.setMaxLines(1);
                    button.setId(2);
                    button.setText(R.string.matching_request_list_filter_mission);
                    if (this.filter == CategoryFilter.MISSION) {
                        selectedButton = button;
                    }
                    break;
                case RECREATION:
                    button = new RadioButton(context);
                    button.setMaxLines(1);
                    button.setId(3);
                    button.setText(R.string.matching_request_list_filter_recreation);
                    if (this.filter == CategoryFilter.RECREATION) {
                        selectedButton = button;
                    }
                    break;
                case SUPPORT:
                    button = new RadioButton(context);
                    button.setMaxLines(1);
                    button.setId(4);
                    button.setText(R.string.matching_request_list_filter_support);
                    if (this.filter == CategoryFilter.SUPPORT) {
                        selectedButton = button;
                    }
                    break;
            }
            if (button != null) {
                button.setLayoutParams(params);
                // Final copy of the loop variable so the anonymous listener can capture it.
                RadioButton thisButton = button;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectFilter(thisButton);
                    }
                });
                container.addView(button);
            }
        }

        // Exactly one button is checked: the All button for All, or, since a non-All filter
        // survived the check above only if its purpose is loaded, the button made for that
        // purpose.
        if (selectedButton != null) {
            selectedButton.setChecked(true);
        }

    }

    /**
     * Sets each button's check from filter by id; every child is cast to RadioButton, so the
     * container must hold only the buttons populateFilters adds.
     */
    private void syncFilterChecks() {
        ViewGroup container = (FlexboxLayout) getView().findViewById(R.id.category_filter_container);
        for (int index = 0; index < container.getChildCount(); index++) {
            RadioButton button = (RadioButton) container.getChildAt(index);
            boolean isChecked = false;
            switch (button.getId()) {
                case 0:
                    isChecked = filter == CategoryFilter.All; break;
                case 1:
                    isChecked = filter == CategoryFilter.FREE; break;
                case 2:
                    isChecked = filter == CategoryFilter.MISSION; break;
                case 3:
                    isChecked = filter == CategoryFilter.RECREATION; break;
                case 4:
                    isChecked = filter == CategoryFilter.SUPPORT; break;
                default:
                    // Buttons with unknown ids keep their state
                    continue;
            }
            button.setChecked(isChecked);
        }
    }

    /**
     * Runs after each completed load: the filter bar first, so a stale filter is reset to All
     * before the list is filtered, then the list, then the menu so onPrepareOptionsMenu sees the
     * new groups and own request.
     */
    private void updateViews() {
        buildFilterBar();
        refreshListView();
        this.requireActivity().invalidateOptionsMenu();

        // Opens the own request automatically; needsReload is not cleared here, so this repeats on
        // every load until the lounge result sets it false.
        if (this.requesting != null && listener != null && needsReload) {
            listener.onRequestSelected(this.requesting);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        activity.setTitle(R.string.fragment_matching_request_list);
    }

    /**
     * Rebuilds the rows from data already loaded, without a fetch.
     */
    public void refreshList() {
        refreshListView();
    }

    /**
     * Makes the next refreshListView create and attach a fresh adapter.
     */
    public void clearAdapter() {
        this.requestAdapter = null;
    }

    /**
     * Fails at attach time when the host does not implement RequestListListener, which the cast
     * below relies on.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof RequestListListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        this.listener = (RequestListListener) context;
    }

    /**
     * Discards the adapter and starts a new fetch; the list gets its new adapter when that fetch's
     * onPostExecute calls updateViews.
     */
    public void reload() {
        this.clearAdapter();

        if (this.requestAdapter != null) {
            this.requestAdapter.notifyDataSetChanged();
        }

        this.fetchRequests();
    }

    /**
     * Called from LoadRequestsTask.doInBackground. needsReload becomes true for null or for a
     * request unequal to the current one, and is left as it was for an equal one. Example: after
     * the lounge result set it false, receiving the same request again keeps it false, while a
     * different request sets it true.
     */
    public void setRequesting(MatchingRequest newRequesting) {
        if (newRequesting == null || !newRequesting.equals(this.requesting)) {
            this.needsReload = true;
        }
        this.requesting = newRequesting;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts true so the first load opens the user's own request.
        this.needsReload = true;

        if (getArguments() != null) {
            appId = getArguments().getInt(ARG_APP_ID);
        }

        setHasOptionsMenu(true);

        // The lounge result only sets needsReload, with a missing extra counting as true; it takes
        // effect at the next updateViews.
        getParentFragmentManager().setFragmentResultListener(REQUEST_LOUNGE_KEY, this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                boolean show = result.getBoolean(SHOW_REQUEST_LOUNGE_KEY, true);
                MatchingRequestListFragment.this.needsReload = show;

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_matching_request_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_matching_request_list, container, false);

        this.refreshLayout = view.findViewById(R.id.refreshable_layout);
        this.refreshLayout.setOnRefreshListener(refreshListener);


        // The list is the pinned-section ListView, and it shows empty_text_view while the adapter
        // has no rows.
        ListView listView = (PinnedSectionListView) view.findViewById(R.id.matching_request_list);

        listView.setOnItemClickListener(this);
        listView.setEmptyView((TextView) view.findViewById(R.id.empty_text_view));

        FlexboxLayout container1 = view.findViewById(R.id.category_filter_container);
        populateFilters(container1);

        // Starts the first load as soon as the view exists.
        if (isAdded()) {
            reload();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface RequestListListener {
        /**
         * Receives whether the user already has an own request; onRequestSelected gets the own
         * request, from a tap or from updateViews, and onGroupsLoaded is called when the add
         * action is chosen.
         */
        void onRequestTapped(MatchingRequest request, boolean fromRequesting);
        void onRequestSelected(MatchingRequest request);
        void onGroupsLoaded(List<Group> groups);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes listItems directly; header rows match neither branch below and are
        // ignored.
        ListItem item = this.listItems.get(position);

        if (listener == null) {
            return;
        }

        if (item instanceof RequestingItem) {
            RequestingItem requestingItem = (RequestingItem) item;
            MatchingRequest request = requestingItem.getRequest();
            listener.onRequestSelected(request);
        }
        else if (item instanceof RequestItem) {
            RequestItem requestItem = (RequestItem) item;
            MatchingRequest request = requestItem.getRequest();
            listener.onRequestTapped(request, this.requesting != null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                onAddRequested();
                return true;
            case R.id.action_refresh:
                reload();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem addItem = menu.findItem(R.id.action_add);
        // Add is enabled only when groups were loaded and the user has no own request; an icon
        // alpha of 130 out of 255 dims it while disabled.
        if (!groups.isEmpty() && this.requesting == null) {
            addItem.setEnabled(true);
            addItem.getIcon().setAlpha(255);
        }
        else {
            addItem.setEnabled(false);
            addItem.getIcon().setAlpha(130);
        }
    }

    /**
     * Loads the list in the background. Each instance holds the fragment weakly and stops when the
     * fragment is gone or has no activity; parsed data goes into the task's own lists and is
     * copied into the fragment in onPostExecute.
     */
    static private class LoadRequestsTask extends AsyncTaskCoroutine<String, String> {

        /**
         * queued: this task started while another load was running, so it does no work and leaves
         * reloadQueued for the running task; loaded: all four arrays were parsed.
         */
        private boolean queued = false;
        private boolean loaded = false;
        private final List<MatchingRequest> loadedRequests = new ArrayList<>();
        private final List<MatchingRequest.RequestPurpose> loadedPurposes = new ArrayList<>();
        private final List<Group> loadedGroups = new ArrayList<>();
        /**
         * Weak, so a pending task does not keep a destroyed fragment alive.
         */
        WeakReference<MatchingRequestListFragment> fragmentRef;

        LoadRequestsTask(MatchingRequestListFragment parentFragment) {
            this.fragmentRef = new WeakReference<>(parentFragment);
        }

        @Override
        protected void onPreExecute() {
            MatchingRequestListFragment parentFragment = this.fragmentRef.get();
            if (parentFragment == null || parentFragment.getActivity() == null) {
                return;
            }
            // Example: task A is running and the user swipes twice; B and C both become queued,
            // and when A finishes it starts one new task, not two.
            if (parentFragment.loading) {
                this.queued = true;
                parentFragment.reloadQueued = true;
            }
            else {
                parentFragment.refreshLayout.setRefreshing(true);
            }
            // Set for queued tasks too; only the non-queued task's onPostExecute clears it.
            parentFragment.loading = true;
        }

        @Override
        protected String doInBackground(String... keys) {
            MatchingRequestListFragment parentFragment = this.fragmentRef.get();
            if (parentFragment == null || parentFragment.getActivity() == null) {
                return null;
            }
            if (this.queued) {
                return null;
            }

            // AppUtils builds the endpoint from the app id; the apikey header comes from stored
            // preferences.
            HttpUrl url = HttpUrl.get(
                    AppUtils.apiV2Url(parentFragment.appId, "/matching_requests.json")
            ).newBuilder().build();

            Log.d("CFList::GetList", "Source URL: " + url.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("apikey", AppPreferences.getApiKey(parentFragment.getActivity()))
                    .build();

            try {
                // OkHttp's execute blocks until the response arrives.
                String resultString = ApiClient.getInstance().getClient().newCall(request).execute().body().string();
                JSONObject result = new JSONObject(resultString);
                Log.d("CFList::GetList", "Result String: " + resultString);
                // A missing success field throws JSONException, which is caught below.
                boolean success = result.getBoolean("success");

                // getString returns the text of the data value, which is parsed as JSON again and
                // must hold the requests, purposes, groups and courses_by_group arrays.
                String data = "";
                if (result.has("data")) {
                    data = result.getString("data");
                }
                Log.d("CFList::GetList", "Success: " + String.valueOf(success));
                Log.d("CFList::GetList", "Data: " + data);
                if (success) {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray jsonArray = jsonObject.getJSONArray("requests");
                    // The lists are parsed into task-local copies and swapped in on the UI thread
                    // in onPostExecute, so a response with success false leaves the previous
                    // requests, purposes and groups in place.
                    this.loadedRequests.clear();
                    for (int index = 0; index < jsonArray.length(); index++) {
                        MatchingRequest request1 = MatchingRequest.fromJson(jsonArray.getJSONObject(index));
                        this.loadedRequests.add(request1);
                        Log.d("CFList::GetList", "new request item @ id: " + String.valueOf(request1.getId()) + ", created at: " + request1.getCreatedAt().toString());
                    }

                    jsonArray = jsonObject.getJSONArray("purposes");
                    this.loadedPurposes.clear();
                    for (int index = 0; index < jsonArray.length(); index++) {
                        // A null purpose counts as FREE; other names go through
                        // RequestPurpose.fromValue.
                        if (jsonArray.isNull(index)) {
                            this.loadedPurposes.add(MatchingRequest.RequestPurpose.FREE);
                        }
                        else {
                            String purposeName = jsonArray.getString(index);
                            Log.d("CFList::GetList", "purpose name: " + purposeName);
                            MatchingRequest.RequestPurpose purpose = MatchingRequest.RequestPurpose.fromValue(purposeName);
                            this.loadedPurposes.add(purpose);
                        }
                    }

                    jsonArray = jsonObject.getJSONArray("groups");
                    this.loadedGroups.clear();
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject groupObject = (JSONObject) jsonArray.getJSONObject(index);
                        Group group = new Group(groupObject);
                        this.loadedGroups.add(group);
                    }

                    // Attaches courses to the parsed groups: entries naming an unknown group id
                    // are skipped, and because each group's courses are cleared first, a second
                    // entry for the same group replaces the first.
                    jsonArray = jsonObject.getJSONArray("courses_by_group");
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject coursesByGroup = jsonArray.getJSONObject(index);
                        Group group = findGroupById(this.loadedGroups, coursesByGroup.getInt("group"));
                        if (group == null) {
                            continue;
                        }
                        group.getCourses().clear();

                        JSONArray coursesArray = coursesByGroup.getJSONArray("courses");
                        for (int subIndex = 0; subIndex < coursesArray.length(); subIndex++) {
                            Course course = new Course(coursesArray.getJSONObject(subIndex));
                            group.getCourses().add(course);
                        }
                    }

                    // Set before the own request is parsed, so a failure there still swaps in the
                    // lists but leaves requesting unchanged.
                    this.loaded = true;

                    // Written straight into the fragment rather than into the task's lists, so it
                    // applies even when onPostExecute returns early.
                    if (jsonObject.isNull("requesting")) {
                        parentFragment.setRequesting(null);
                    }
                    else {
                        parentFragment.setRequesting(MatchingRequest.fromJson(jsonObject.getJSONObject("requesting")));
                    }
                }
            } catch (java.io.IOException e) {
                Log.e("CFList::GetList", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("CFList::GetList", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (ParseException e) {
                Log.e("CFList::GetList", "ParseException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            // "Done" is returned even after an I/O, JSON or parse failure, so the views are
            // rebuilt from whatever the lists hold. A failure before the courses are attached
            // leaves the previous lists in place.
            return "Done";
        }

        @Override
        protected void onPostExecute(String parameter) {
            // return "parameter" from doInBackground()
            MatchingRequestListFragment parentFragment = this.fragmentRef.get();
            if (parentFragment == null || parentFragment.getActivity() == null) {
                return;
            }
            // A queued task leaves loading, the spinner and reloadQueued to the task that is still
            // running.
            if (this.queued) {
                return;
            }
            parentFragment.loading = false;
            // Lists are replaced only after a full parse; otherwise the previous data is drawn
            // again.
            if (this.loaded) {
                parentFragment.requests.clear();
                parentFragment.requests.addAll(this.loadedRequests);
                parentFragment.purposes.clear();
                parentFragment.purposes.addAll(this.loadedPurposes);
                parentFragment.groups.clear();
                parentFragment.groups.addAll(this.loadedGroups);
            }
            // Views are rebuilt only while the fragment still has its view.
            if (parameter != null && parentFragment.getView() != null) {
                if (parameter.equals("Done")) {
                    parentFragment.updateViews();
                }
            }

            // Stops the spinner, then starts one follow-up load if any reload arrived during this
            // one; loading is already false, so that reload is not queued itself.
            parentFragment.refreshLayout.setRefreshing(false);
            if (parentFragment.reloadQueued) {
                parentFragment.reloadQueued = false;
                parentFragment.reload();
            }
        }

    }

}
