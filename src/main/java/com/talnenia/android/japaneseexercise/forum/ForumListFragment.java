/*
 * Shows a paged, pull-to-refresh list of forum topics for one app, filtered by scope and status,
 * and reports a tapped topic to the hosting activity. Each load runs in ForumLoadTask, which
 * builds the request from the current filters and a paging cursor, parses the response into lists
 * of its own and merges them into the fragment only in onPostExecute. reloadForums bumps
 * loadGeneration and clears the paging state so results of an earlier load are dropped, while
 * isLoading stops a scroll-triggered load from overlapping one still running. Scrolling to the end
 * fetches the next page until a response comes back empty.
 */
package com.talnenia.android.japaneseexercise.forum;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import support.AsyncTaskCoroutine;
import okhttp3.HttpUrl;
import okhttp3.Request;

import app.core.AppPreferences;
import app.core.AppUtils;

import app.forum.ForumResource;
import app.forum.ForumTopic;
import app.forum.dialog.NewForumDialog;
import app.forum.ui.ForumListAdapter;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

/**
 * A simple {@link Fragment} subclass.
 */
public class ForumListFragment extends Fragment
    implements ForumListAdapter.ItemClickListener, AdapterView.OnItemClickListener {


    private int appId = 0;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Counts loads that returned at least one topic; it is only reset, incremented and logged
     * here.
     */
    private int page = 0;
    /**
     * When true and the list is non-empty, onPreExecute sends the last topic's id as the older
     * cursor; it is set before a scroll-triggered load and cleared after every successful one.
     */
    private boolean isFirstPage = true;
    /**
     * Mirrors whether the last successful response held any topics, so paging stops only after an
     * empty page.
     */
    private boolean hasMorePages;
    private boolean atBottom;

    private ArrayList<ForumTopic> forums = new ArrayList<>();
    private ForumListAdapter forumAdapter;
    /**
     * Replaced as a whole on each successful load and handed to the new-forum dialog.
     */
    private ArrayList<ForumResource> resources = new ArrayList<>();
    private boolean isLoading = false;
    /**
     * Each task copies this when it starts; a task whose copy no longer matches when it finishes
     * is discarded.
     */
    private int loadGeneration = 0;

    /**
     * Only PRIVATE's key is ever sent; the public scope sends no scope parameter.
     */
    private enum ScopeFilter {
        PUBLIC  ("pub"),
        PRIVATE ("priv");

        private final String key;

        ScopeFilter(String key) {
            this.key = key;
        }

        public String getScopeKey() {
            return key;
        }
    };

    /**
     * ALL sends no status parameter; the other two send their key.
     */
    private enum StatusFilter {
        ALL             ("all"),
        IN_DISCUSSION   ("in_disc"),
        CLOSED          ("closed");

        private final String key;

        StatusFilter(String key) {
            this.key = key;
        }

        public String getStatusKey() {
            return key;
        }
    }

    private ScopeFilter scope = ScopeFilter.PUBLIC;
    private StatusFilter statusFilter = StatusFilter.ALL;
    /**
     * Taken from the last successful response; it decides whether the scope selector is shown.
     */
    private boolean hasPrivateForums;

    private OnForumSelectedListener listener;

    private SwipeRefreshLayout.OnRefreshListener refreshListener =
            () -> onSwipeRefresh();

    private void onSwipeRefresh() {
        reloadForums();
    }

    public static ForumListFragment newInstance(int appId) {

        ForumListFragment fragment = new ForumListFragment();
        Bundle args = new Bundle();
        args.putInt("appId", appId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Setting the target fragment lets the dialog reach this fragment; resources come from the
     * last successful load and are empty before the first.
     */
    private void showNewForumDialog() {
        NewForumDialog newForumDialog = NewForumDialog.newInstance(appId, resources);
        newForumDialog.show(getParentFragmentManager(), "New Forum");
        newForumDialog.setTargetFragment(this, 0);
    }

    /**
     * The adapter is created once over forums, which is only cleared and appended, never
     * reassigned. A recreated view has a new ListView with no adapter, so the existing adapter is
     * attached again.
     */
    private void bindAdapterToList() {
        final ListView listView = (ListView) getView().findViewById(R.id.forum_list);

        // Create the ForumAdapter.
        if (forumAdapter == null) {
            forumAdapter = new ForumListAdapter(getActivity(), forums);

            // Set Click Listener
            forumAdapter.setListener(this);
        }

        // Set adapter.
        if (listView.getAdapter() == null)
            listView.setAdapter(forumAdapter);

        forumAdapter.notifyDataSetChanged();
    }

    private void setScopeGroupVisibility() {
        SegmentedGroup group = getView().findViewById(R.id.segmented_group_scope);
        group.setVisibility(hasPrivateForums ? View.VISIBLE : View.GONE);
    }

    private void startForumLoad() {
        new ForumLoadTask(this).execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.fragment_forum_list);
    }

    /**
     * Leaves isLoading and loading itself alone; reloadForums combines this with both.
     */
    public void resetPaging() {
        page = 0;
        isFirstPage = true;
        hasMorePages = false;
        atBottom = false;
        forums.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without OnForumSelectedListener fails here on attach rather than on the first
        // tap.
        if (context instanceof OnForumSelectedListener) {

            listener = (OnForumSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public ScopeFilter getScope() {
        return scope;
    }

    public StatusFilter getStatusFilter() {
        return statusFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            appId = getArguments().getInt("appId");
        }
        setHasOptionsMenu(true);
    }

    /**
     * The generation bump invalidates any task in flight, clearing isLoading keeps the new task
     * from marking itself skipped, and the adapter is notified before loading so the emptied list
     * shows at once.
     */
    public void reloadForums() {
        loadGeneration++;
        isLoading = false;
        resetPaging();
        if (forumAdapter != null)
            forumAdapter.notifyDataSetChanged();
        startForumLoad();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_forum_list, menu);
    }

    public void setScope(ScopeFilter scope) {
        this.scope = scope;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null)
            appId = bundle.getInt("appId", 0);

        View view = inflater.inflate(R.layout.fragment_forum_list, container, false);

        refreshLayout = view.findViewById(R.id.refreshable_layout);
        refreshLayout.setOnRefreshListener(refreshListener);

        final ListView listView = (ListView) view.findViewById(R.id.forum_list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                // A next-page load starts only when scrolling stops at the end and the last
                // response was non-empty; isFirstPage is set so onPreExecute adds the older
                // cursor.
                if (atBottom && scrollState == SCROLL_STATE_IDLE) {
                    Log.d("ForumList", "Scroll is reached to the bottom; Page is " + String.valueOf(page));
                    if (hasMorePages) {
                        isFirstPage = true;
                        startForumLoad();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 20 items, first visible 12 and 8 visible gives 12+8 = 20, so atBottom
                // is true; an empty list (0 = 0+0) also counts as the bottom.
                atBottom = totalItemCount == firstVisibleItem+visibleItemCount;
            }
        });
        listView.setOnItemClickListener(this);

        final RadioGroup scopeRadioGroup = view.findViewById(R.id.segmented_group_scope);
        // Hidden until a load reports has_private as true.
        scopeRadioGroup.setVisibility(View.GONE);
        scopeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton radioButton = radioGroup.findViewById(checkedId);
                int idx = radioGroup.indexOfChild(radioButton);
                Log.d("ForumList", "scope selected: " + radioButton.getText() + " at " + String.valueOf(idx));
                // Re-selecting the active scope returns early, so only a real change resets paging
                // and reloads the first page.
                switch (checkedId) {
                    case R.id.rb_scope_private:
                        if (getScope() == ScopeFilter.PRIVATE)
                            return;
                        setScope(ScopeFilter.PRIVATE);
                        reloadForums();
                        break;
                    case R.id.rb_scope_public:
                        if (getScope() == ScopeFilter.PUBLIC)
                            return;
                        setScope(ScopeFilter.PUBLIC);
                        reloadForums();
                        break;
                    default:
                        break;
                }

            }
        });

        final RadioGroup statusRadioGroup = view.findViewById(R.id.segmented_group_status);
        statusRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton radioButton = radioGroup.findViewById(i);
                int idx = radioGroup.indexOfChild(radioButton);
                Log.d("ForumList", "status selected: " + radioButton.getText() + " at " + String.valueOf(idx));
                // Same pattern as the scope group: only a change of status triggers reloadForums.
                switch (i) {
                    case R.id.rb_status_all:
                        if (getStatusFilter() == StatusFilter.ALL)
                            return;
                        setStatusFilter(StatusFilter.ALL);
                        reloadForums();
                        break;
                    case R.id.rb_status_closed:
                        if (getStatusFilter() == StatusFilter.CLOSED)
                            return;
                        setStatusFilter(StatusFilter.CLOSED);
                        reloadForums();
                        break;
                    case R.id.rb_status_in_discussion:
                        if (getStatusFilter() == StatusFilter.IN_DISCUSSION)
                            return;
                        setStatusFilter(StatusFilter.IN_DISCUSSION);
                        reloadForums();
                        break;
                    default:
                        break;
                }
            }
        });

        // Runs after refreshLayout is assigned, because onPreExecute turns its spinner on; every
        // new view starts a fresh first-page load.
        if (isAdded())
            reloadForums();

        return view;
    }

    public void setStatusFilter(StatusFilter statusFilter) {
        this.statusFilter = statusFilter;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, onItemClick's null check ignores clicks.
        listener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is used directly as an index into forums.
        ForumTopic forum = forums.get(position);

        if (listener != null) {
            listener.onForumSelected(forum);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add:
                showNewForumDialog();
                return true;
            case R.id.action_refresh:
                reloadForums();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public interface OnForumSelectedListener {
        void onForumSelected(ForumTopic forum);
    }

    /**
     * Holds the fragment weakly so a pending task does not keep it alive; each step re-reads the
     * reference and stops if the fragment is gone or has no activity.
     */
    private static class ForumLoadTask extends AsyncTaskCoroutine<String, String> {

        WeakReference<ForumListFragment> fragmentRef;
        private boolean skipLoad = false;
        private int generation = -1;
        /**
         * Id of the last topic in the list, sent as the older value; null means a first-page
         * request.
         */
        private Integer lowest_id;
        /**
         * Results gather here rather than in the fragment, so a failed or discarded load leaves
         * the fragment's lists untouched.
         */
        private final ArrayList<ForumTopic> loadedForums = new ArrayList<>();
        private final ArrayList<ForumResource> loadedResources = new ArrayList<>();
        private boolean loadedMore;
        private boolean loadedHasPrivate;
        private boolean loadSucceeded;

        ForumLoadTask(ForumListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            ForumListFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return;
            generation = fragment.loadGeneration;
            if (fragment.isFirstPage && !fragment.forums.isEmpty())
                lowest_id = fragment.forums.get(fragment.forums.size() - 1).getId();
            // Guards against overlapping loads. A paging task started while another runs marks
            // itself skipped, and its doInBackground returns null without a request.
            if (fragment.isLoading)
                skipLoad = true;
            else
                fragment.refreshLayout.setRefreshing(true);
            // Set even for a skipped task. The running task's onPostExecute or a reload clears it.
            fragment.isLoading = true;
        }


        @Override
        protected String doInBackground(String... params) {
            ForumListFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return null;

            if (skipLoad)
                return null;

            // Example: PRIVATE scope, CLOSED status and lowest_id 42 give the query
            // scope=priv&status=closed&older=42; PUBLIC with ALL and no cursor adds no parameters.
            HttpUrl.Builder url = HttpUrl.parse(
                    AppUtils.apiV2Url(fragment.appId, "/group_forums.json")).newBuilder();
            if (fragment.getScope() == ScopeFilter.PRIVATE)
                url = url.addQueryParameter("scope", fragment.getScope().getScopeKey());

            if ((fragment.getStatusFilter() == StatusFilter.IN_DISCUSSION) ||
                    (fragment.getStatusFilter() == StatusFilter.CLOSED)) {
                url = url.addQueryParameter("status", fragment.getStatusFilter().getStatusKey());
            }
            if (lowest_id != null) {
                // Request the forums older than the last loaded one.
                url = url.addQueryParameter("older", String.valueOf(lowest_id));
            }
            HttpUrl httpUrl = url.build();

            Log.d("ForumList::GetList", "Source URL: " + httpUrl.toString());

            Request request = new Request.Builder().url(httpUrl)
                    .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity())).build();

            // Stays Done even when an exception is caught below, so onPostExecute still rebinds
            // the list and stops the spinner; only loadSucceeded says whether data was merged.
            String resultStr = "Done";
            try {
                String result = ApiClient.getInstance().getClient().newCall(request).execute().body().string();
                // Log-print the result.
               JSONObject resultObj = new JSONObject(result);
               Log.d("ForumList::GetList", "Result String: " + result);

               boolean success = resultObj.getBoolean("success");
               // If success is true but data is absent, parsing this empty text throws
               // JSONException and the load counts as failed.
               String data = "";
               if (resultObj.has("data"))
                   data = resultObj.getString("data");
               Log.d("ForumList::GetList", "Success: " + String.valueOf(success));
               Log.d("ForumList::GetList", "Data: " + data);
               if (success) {
                   JSONObject dataObj = new JSONObject(data);
                   JSONArray newForums = dataObj.getJSONArray("forums");
                   if (newForums.length() > 0) {
                       // Add new forums to the array.
                       for (int i = 0; i < newForums.length(); i++) {
                           JSONObject json = new JSONObject(newForums.getString(i));
                           ForumTopic forum = new ForumTopic(json);
                           loadedForums.add(forum);
                           Log.d("ForumList::GetList",
                                   "new item @ id: " + forum.getId().toString() +
                                           ", title: " + forum.getTitle() +
                                           ", post at: " + forum.getCreatedTime().toString());
                       }
                       loadedMore = true;
                   }
                   else {
                       // An empty forums array ends paging once merged as hasMorePages.
                       loadedMore = false;
                   }

                   // Resources.
                   JSONArray resourcesArr = dataObj.getJSONArray("resources");

                   for (int i = 0; i < resourcesArr.length(); i++) {
                       JSONObject json = new JSONObject(resourcesArr.getString(i));
                       ForumResource resource = new ForumResource(json);
                       loadedResources.add(resource);
                   }

                   // A missing forums, resources or has_private key throws JSONException before
                   // loadSucceeded is set, so nothing from this response is kept.
                   loadedHasPrivate = dataObj.getBoolean("has_private");

                   loadSucceeded = true;
               }
            }
            catch (IOException ioEx) {
                // Each caught failure is only logged and leaves loadSucceeded false.
                Log.e("ForumList::GetList", "IOException = " + ioEx.getLocalizedMessage());
                ioEx.printStackTrace();
            }
            catch (JSONException jsEx) {
                Log.e("ForumList::GetList", "JSONException = " + jsEx.getLocalizedMessage());
                jsEx.printStackTrace();
            }
            catch (ParseException pexc) {
                Log.e("ForumList::GetList", "ParseException = " + pexc.getLocalizedMessage());
                pexc.printStackTrace();
            }

            return resultStr;
        }

        @Override
        protected void onPostExecute(String result) {
            ForumListFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return;

            // A skipped task leaves the flag to the running one; a task from before a reload is
            // discarded.
            if (skipLoad || generation != fragment.loadGeneration) return;
            fragment.isLoading = false;
            // New topics are appended after the existing ones, while resources and
            // hasPrivateForums take this response's values.
            if (loadSucceeded) {
                fragment.forums.addAll(loadedForums);
                fragment.hasMorePages = loadedMore;
                if (loadedMore)
                    fragment.page++;
                fragment.resources.clear();
                fragment.resources.addAll(loadedResources);
                fragment.hasPrivateForums = loadedHasPrivate;
                fragment.isFirstPage = false;
            }
            // A live view is also required, since the load can finish after the view was
            // destroyed.
            if ((result != null)&&(result.equals("Done"))&&(fragment.getView() != null)) {
                fragment.setScopeGroupVisibility();

                // Bind to Adapter
                fragment.bindAdapterToList();
            }
            // Reached by every non-skipped task of the current generation, whether its load
            // succeeded or not.
            fragment.refreshLayout.setRefreshing(false);
        }
    }

}
