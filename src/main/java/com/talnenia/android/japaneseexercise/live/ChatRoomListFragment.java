/*
 * Shows a swipe-refreshable list of chat rooms for one app id, grouped into invited, matching and
 * lounge sections, each under a header row. onCreateView wires the list and calls reload, which
 * resets paging state and starts a FetchRoomsTask. The task reads fragment state in onPreExecute,
 * requests chat_rooms.json on a worker thread, parses into its own lists, then merges them into
 * the fragment in onPostExecute, where buildRows flattens the sections into the adapter's rows. An
 * idle scroll at the bottom fetches the next page when hasMore is set, and tapped room rows go to
 * the host activity, which must implement OnRoomClickListener.
 */
package com.talnenia.android.japaneseexercise.live;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.adapter.ChatRoomListAdapter;
import app.core.AppPreferences;
import app.core.AppUtils;
import app.forum.ForumResource;
import app.model.room.ChatRoom;
import app.model.room.LoungeRoom;
import app.model.room.MatchingRoom;
import app.model.room.PrivateRoom;

import support.AsyncTaskCoroutine;
import okhttp3.HttpUrl;
import okhttp3.Request;

import app.chat.list.ChatRoomListItem;
import app.chat.list.HeaderItem;
import app.chat.list.RoomItem;

import api.ApiClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomListFragment extends Fragment implements ChatRoomListAdapter.ListActionListener, AdapterView.OnItemClickListener {
    private ChatRoomListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Read from the fragment arguments and used to build the API URL; stays 0 when no arguments
     * were given.
     */
    private int appId = 0;
    /**
     * Recomputed on every scroll callback, e.g. first visible 5 plus 10 visible equals 15 total
     * makes it true.
     */
    private boolean atBottom;
    /**
     * When true, the next task's onPreExecute derives olderId from the last invited room; a
     * successful response sets it back to false.
     */
    private boolean firstPage = true;
    /**
     * Incremented once per response with a non-empty chat_rooms array; here it is only written to
     * the log.
     */
    private int page = 0;
    /**
     * True when the last successful response held at least one chat room; only then does reaching
     * the bottom fetch another page.
     */
    private boolean hasMore;

    /**
     * Invited rooms accumulate across pages, while matching, lounge and resource lists are
     * replaced whole by each response that brings them.
     */
    private ArrayList<LoungeRoom> loungeRooms = new ArrayList<>();
    private ArrayList<MatchingRoom> matchingRooms = new ArrayList<>();
    private ArrayList<PrivateRoom> invitedRooms = new ArrayList<>();
    /**
     * The adapter is built over this same list, so buildRows must clear and refill it in place
     * rather than assign a new list.
     */
    private ArrayList<ChatRoomListItem> rows = new ArrayList<>();
    private ArrayList<ForumResource> resources = new ArrayList<>();
    /**
     * Set by each task's onPreExecute and cleared only in the onPostExecute of a task that
     * actually ran its request.
     */
    private boolean refreshing = false;

    /**
     * Set in onAttach and cleared in onDetach, so clicks after detaching are dropped.
     */
    private OnRoomClickListener listener;

    //region Fragment Lifecycle
    public ChatRoomListFragment() {
        // Required empty public constructor
    }

    /**
     * Stores appId in the arguments bundle, which onCreate and onCreateView read back.
     */
    public static ChatRoomListFragment newInstance(int appId) {
        ChatRoomListFragment fragment = new ChatRoomListFragment();
        Bundle args = new Bundle();
        args.putInt("appId", appId);
        fragment.setArguments(args);
        return fragment;
    }
    //endregion
    //region Lifecycle Listener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnRoomClickListener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnRoomClickListener) {
            listener = (OnRoomClickListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            appId = getArguments().getInt("appId");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.chat_room_list_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads appId again with an explicit default of 0, so a missing key leaves 0.
        Bundle args = getArguments();
        if (args != null) {
            appId = args.getInt("appId", 0);
        }

        View view = inflater.inflate(R.layout.fragment_chat_room_list, container, false);
        refreshLayout = view.findViewById(R.id.refreshable_layout);
        refreshLayout.setOnRefreshListener(onRefreshListener);

        ListView listView = view.findViewById(R.id.room_list);

        // onScroll only records whether the last row is visible; the fetch waits until scrolling
        // settles to idle, so one fling triggers at most one request.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                atBottom = firstVisibleItem + visibleItemCount == totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (atBottom) {

                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        Log.d("ChatList", "Scroll is reached to the bottom; Page is " + String.valueOf(page));
                        if (hasMore) {
                            // Setting firstPage makes the new task send the last invited room's id
                            // as the older parameter, asking for the next page.
                            firstPage = true;
                            fetchRooms();
                        }
                    }
                }
            }
        });
        listView.setOnItemClickListener(this);

        // Loads only while the fragment is attached, since the tasks need its activity.
        if (isAdded()) {
            reload();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    //endregion
    //region Listener Methods
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = this::onRefresh;
    private void onRefresh() {
        reload();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index rows directly because the adapter shows this same list; header rows are
        // ignored.
        ChatRoomListItem item = rows.get(position);
        if (!(item instanceof RoomItem)) {
            return;
        }
        ChatRoom c = ((RoomItem) item).getRoom();

        if (listener != null) {
            listener.onRoomClick(c);
        }
    }
    //endregion
    //region Custom Methods
    private void buildRows() {
        rows.clear();

        if (!invitedRooms.isEmpty()) {
            String header = getResources().getString(R.string.chat_room_section_header_invited_rooms);
            rows.add(new HeaderItem(header));
            for (int i = 0; i < invitedRooms.size(); i++) {
                ChatRoom item = invitedRooms.get(i);
                rows.add(new RoomItem(item));
            }
        }

        if (!matchingRooms.isEmpty()) {
            String header = getResources().getString(R.string.chat_room_section_header_matching_rooms);
            rows.add(new HeaderItem(header));
            for (int i = 0; i < matchingRooms.size(); i++) {
                ChatRoom item = matchingRooms.get(i);
                rows.add(new RoomItem(item));
            }
        }

        if (!loungeRooms.isEmpty()) {
            String header = getResources().getString(R.string.chat_room_section_header_lounges);
            rows.add(new HeaderItem(header));
            for (int i = 0; i < loungeRooms.size(); i++) {
                ChatRoom item = loungeRooms.get(i);
                rows.add(new RoomItem(item));
            }
        }
    }

    /**
     * After resetState the invited list is empty, so the following fetch sends no older parameter
     * and starts from the newest rooms.
     */
    public void reload() {
        resetState();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        fetchRooms();
    }

    /**
     * Matching rooms, resources and rows are not cleared here; matching rooms change only when a
     * response brings a non-empty matchings array.
     */
    public void resetState() {
        page = 0;
        firstPage = true;
        hasMore = false;
        atBottom = false;
        invitedRooms.clear();
        loungeRooms.clear();
    }

    /**
     * Calls getView without a null check, so callers must ensure the view exists; onPostExecute
     * does. The adapter is created once and attached only if the list has none.
     */
    private void updateList() {
        buildRows();

        ListView list = getView().findViewById(R.id.room_list);
        if (adapter == null) {
            adapter = new ChatRoomListAdapter(getActivity(), rows);
            adapter.setListener(this);
        }
        if (list.getAdapter() == null) {
            list.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Each fetch runs in a new task holding only a weak reference to this fragment.
     */
    private void fetchRooms() {
        FetchRoomsTask task = new FetchRoomsTask(this);
        task.execute();
    }
    //endregion
    //region Async Task Subclass
    private static class FetchRoomsTask extends AsyncTaskCoroutine<String, String> {

        /**
         * Weak so a running request does not keep the fragment alive; every phase returns early
         * once it is cleared or has no activity.
         */
        WeakReference<ChatRoomListFragment> activityRef;
        /**
         * Set when another fetch was running at start; such a task sends no request and applies no
         * result.
         */
        private boolean pendingReload = false;
        /**
         * Parsed on the worker thread and applied to the fragment's lists in onPostExecute; a null
         * section keeps the rooms already loaded.
         */
        private final ArrayList<PrivateRoom> newInvitedRooms = new ArrayList<>();
        private ArrayList<MatchingRoom> newMatchingRooms;
        private ArrayList<LoungeRoom> newLoungeRooms;
        private ArrayList<ForumResource> newResources;
        /**
         * Id of the last invited room already loaded, or null to request the first page.
         */
        private String olderId;

        FetchRoomsTask(ChatRoomListFragment data) {
            activityRef = new WeakReference<>(data);
        }

        @Override
        protected void onPreExecute() {
            ChatRoomListFragment fragment = activityRef.get();

            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            // Only computed on a page fetch with rooms already listed; after reload the list is
            // empty and olderId stays null.
            if (fragment.firstPage && !fragment.invitedRooms.isEmpty()) {
                ChatRoom lastChat = fragment.invitedRooms.get(fragment.invitedRooms.size() - 1);
                olderId = String.valueOf(lastChat.getRoomId());
            }

            // While another fetch is running, this one skips its request.
            if(fragment.refreshing) {
                pendingReload = true;
            } else {
                fragment.refreshLayout.setRefreshing(true);
            }

            // Set even for a skipped task; the running task clears it in onPostExecute.
            fragment.refreshing = true;
        }

        @Override
        protected String doInBackground(String... params) {
            ChatRoomListFragment fragment = activityRef.get();

            if (fragment == null || fragment.getActivity() == null) {
                return null;
            }

            if (pendingReload) {
                return null;
            }

            // The endpoint path is joined to the base URL for this appId, and the older id, when
            // present, is added as a query parameter.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(AppUtils.apiV2Url(fragment.appId, "/chat_rooms.json")).newBuilder();

            // Asks for rooms older than the last one loaded
            if (olderId != null) {
                urlBuilder.addQueryParameter("older", olderId);
            }

            HttpUrl sourceUrl = urlBuilder.build();

            Log.d("ChatRoomList::GetList", "Source URL: " + sourceUrl.toString());

            // The stored API key goes in the apikey header on every request.
            Request request = new Request.Builder()
                    .url(sourceUrl)
                    .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
                    .build();

            try {
                // A blocking call, acceptable here because doInBackground runs off the main
                // thread.
                String resultString = ApiClient.getInstance().getClient().newCall(request).execute().body().string();
                JSONObject javaObject = new JSONObject(resultString);

                Log.d("ChatRoomList::GetList", "Result String: " + resultString);

                // getBoolean throws JSONException when success is missing; the catch below logs it
                // and the task still returns Done.
                boolean success = javaObject.getBoolean("success");
                String data = "";
                if (javaObject.has("data")) {
                    data = javaObject.getString("data");
                }

                Log.d("ChatRoomList::GetList", "Success: " + String.valueOf(success));
                Log.d("ChatRoomList::GetList", "Data: " + data);

                // On success chat_rooms decides paging: a non-empty array sets hasMore and
                // advances page, an empty one clears hasMore. Each entry is read as a string and
                // parsed again into a JSONObject.
                if (success) {
                    JSONObject dataObject = new JSONObject(data);
                    JSONArray array = dataObject.getJSONArray("chat_rooms");
                    JSONObject curObject;

                    if (array.length() > 0) {

                        for (int i = 0; i < array.length(); i++) {
                            curObject = new JSONObject(array.getString(i));
                            PrivateRoom newItem = new PrivateRoom(curObject);
                            newInvitedRooms.add(newItem);

                            Log.d("ChatRoomList::GetList", "new private item @ id: " + newItem.getRoomId().toString() + ", name: " + newItem.getName() + ", created at: " + newItem.getCreatedAt().toString());
                        }

                        // These fragment fields are written from the worker thread.
                        fragment.hasMore = true;
                        fragment.page = fragment.page + 1;
                    } else {
                        fragment.hasMore = false;
                    }

                    JSONArray matchingArray = dataObject.getJSONArray("matchings");
                    JSONObject curMatchingObject;

                    // An empty matchings array leaves newMatchingRooms null, so onPostExecute
                    // keeps the matching rooms already shown; lounges work the same way.
                    if (matchingArray.length() > 0) {
                        newMatchingRooms = new ArrayList<>();

                        for (int i = 0; i < matchingArray.length(); i++) {
                            curMatchingObject = new JSONObject(matchingArray.getString(i));
                            MatchingRoom newItem = new MatchingRoom(curMatchingObject);
                            newMatchingRooms.add(newItem);

                            Log.d("ChatRoomList::GetList", "new lounge item @ id: " + newItem.getRoomId().toString() + ", name: " + newItem.getName() + ", created at: " + newItem.getCreatedAt().toString());
                        }
                    }

                    JSONArray loungeArray = dataObject.getJSONArray("lounges");
                    JSONObject curLoungeObject;

                    if (loungeArray.length() > 0) {
                        newLoungeRooms = new ArrayList<>();

                        for (int i = 0; i < loungeArray.length(); i++) {
                            curLoungeObject = new JSONObject(loungeArray.getString(i));
                            LoungeRoom newItem = new LoungeRoom(curLoungeObject);
                            newLoungeRooms.add(newItem);

                            Log.d("ChatRoomList::GetList", "new lounge item @ id: " + newItem.getRoomId().toString() + ", name: " + newItem.getName() + ", created at: " + newItem.getCreatedAt().toString());
                        }
                    }

                    JSONArray resourceArray = dataObject.getJSONArray("resources");
                    JSONObject curResourceObject;

                    // Unlike matchings and lounges, resources always get a fresh list on success,
                    // so an empty array clears the stored resources.
                    newResources = new ArrayList<>();
                    for (int i = 0; i < resourceArray.length(); i++) {
                        curResourceObject = new JSONObject(resourceArray.getString(i));
                        ForumResource resource = new ForumResource(curResourceObject);
                        newResources.add(resource);
                    }

                    fragment.firstPage = false;
                }
            } catch (IOException err) {
                Log.e("ChatRoomList::GetList", "IOException = " + err.getLocalizedMessage());
                err.printStackTrace();
            } catch (JSONException e) {
                Log.e("ChatRoomList::GetList", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (ParseException e) {
                Log.e("ChatRoomList::GetList", "ParseException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            // Also returned after a failed response, so the list is rebuilt from whatever was
            // merged.
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            ChatRoomListFragment fragment = activityRef.get();

            // A skipped task returns here without touching refreshing or the spinner, leaving both
            // to the running task.
            if (fragment == null || fragment.getActivity() == null || pendingReload) {
                return;
            }

            fragment.refreshing = false;

            // Invited rooms are appended to build up pages, while the other sections replace the
            // old contents only when the response brought them.
            fragment.invitedRooms.addAll(newInvitedRooms);
            if (newMatchingRooms != null) {
                fragment.matchingRooms.clear();
                fragment.matchingRooms.addAll(newMatchingRooms);
            }
            if (newLoungeRooms != null) {
                fragment.loungeRooms.clear();
                fragment.loungeRooms.addAll(newLoungeRooms);
            }
            if (newResources != null) {
                fragment.resources.clear();
                fragment.resources.addAll(newResources);
            }

            // The view check keeps updateList, which calls getView unguarded, from running after
            // the view is destroyed.
            if (result != null && result.equals("Done") && fragment.getView() != null) {
                fragment.updateList();
            }
            fragment.refreshLayout.setRefreshing(false);
        }

    }
    //endregion
    //region Custom Interfaces
    public interface OnRoomClickListener {
        void onRoomClick(ChatRoom item);
    }
    //endregion
}
