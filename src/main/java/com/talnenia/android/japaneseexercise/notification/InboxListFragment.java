/*
 * Shows the user's notification inbox as a pull-to-refresh, paginated list and sends read, delete
 * and bulk actions for it to a JSON web API. Every full load goes through reload, which clears the
 * shared state, then fetchNotifications, whose FetchListTask downloads one page in the background
 * and hands it to updateList on the main thread. Scrolling to the bottom asks for the next page,
 * using the id of the last loaded entry as the cursor. Row actions arrive from the adapter through
 * the NotificationListener callbacks and run as small background tasks that patch or trim the same
 * notifications list before notifying the adapter. The hosting context must implement
 * OnItemSelectedListener, or onAttach throws.
 */
package com.talnenia.android.japaneseexercise.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import support.AsyncTaskCoroutine;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.HttpUrl;

import app.core.AppPreferences;

import app.notification.ui.NotificationListAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;

import jp.co.akademia.missionjapanese.R;

import notification.ChatRoomInvitationNotification;
import notification.ForumNotification;
import notification.Notice;
import notification.TargetApp;

import exceptions.UnknownTypeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

/**
 * Owns the notice list and is also the adapter's listener, so row callbacks (dismiss, open, link
 * click, delete) come back here.
 */
public class InboxListFragment extends Fragment implements NotificationListAdapter.NotificationListener {
    private static final String TAG = InboxListFragment.class.getSimpleName();

    /**
     * Set from the host context in onAttach and cleared in onDetach, so code that reaches it
     * checks for null first.
     */
    private InboxListFragment.OnItemSelectedListener listener;
    /**
     * Read from the "appId" argument in onCreate and stays 0 when no arguments were given. It is
     * stamped on each fetched Notice and decides in onLinkClicked whether a notice can be opened
     * here.
     */
    private int appId = 0;
    /**
     * Counts non-empty pages fetched since the last resetState; here it only appears in the scroll
     * log line.
     */
    private int page = 0;
    /**
     * When true at the moment a FetchListTask is built and the list holds entries, that task asks
     * for entries older than the last one. The scroll handler sets it before paging and a
     * successful response clears it.
     */
    private boolean firstLoad = true;
    /**
     * True after a response that held at least one entry, false after an empty one or a reset; the
     * scroll handler only pages while it is true.
     */
    private boolean hasMore;
    /**
     * Recomputed on every onScroll call and read only once scrolling comes to rest.
     */
    private boolean scrolledToEnd;
    private NotificationListAdapter notificationAdapter;
    /**
     * The same list instance is the adapter's backing data, so it is only cleared, never replaced;
     * entries are added on the main thread and updateList keeps it sorted newest first.
     */
    private ArrayList<Notice> notifications = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;
    /** The latest fetch started. Older fetches still out leave the list and spinner to it. */
    private FetchListTask fetchTask;
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = this::onRefresh;

    /**
     * Pull-to-refresh drops everything loaded and starts again from the first page.
     */
    private void onRefresh() {
        reload();
    }

    /**
     * Confirming runs MarkAllReadTask, whose onPostExecute reloads the whole list so the read
     * flags come back from the server; cancel only closes the dialog.
     */
    private void showMarkAllReadDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.inbox_list_dialog_mark_read_title)
                .setMessage(R.string.inbox_list_dialog_mark_read_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new InboxListFragment.MarkAllReadTask().execute();
                    }

                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Confirming runs RemoveReadTask, which reloads the list afterwards so removed entries
     * disappear; cancel does nothing.
     */
    private void showRemoveReadDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.inbox_list_dialog_remove_read_messages_title)
                .setMessage(R.string.inbox_list_dialog_remove_read_messages_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new InboxListFragment.RemoveReadTask().execute();
                    }

                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }


    /**
     * The id goes into the arguments bundle under "appId", the same key onCreate reads back.
     */
    public static InboxListFragment newInstance(int appId) {
        InboxListFragment fragment = new InboxListFragment();

        // put application id
        Bundle args = new Bundle();
        args.putInt("appId", appId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosting in a context that lacks the interface fails at once with a RuntimeException
        // instead of silently dropping selections.
        if (context instanceof InboxListFragment.OnItemSelectedListener) {
            listener = (InboxListFragment.OnItemSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Only fields are reset: callers must notify the adapter themselves, as reload does. A fetch
     * still running is not stopped; its result is dropped later because fetchTask no longer points
     * at it.
     */
    public void resetState() {
        page = 0;
        firstLoad = true;
        hasMore = false;
        scrolledToEnd = false;
        notifications.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt yields 0 when the key is absent.
            appId = getArguments().getInt("appId");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_inbox_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_inbox_list, container, false);

        refreshLayout = (SwipeRefreshLayout)layout.findViewById(R.id.refreshable_layout);
        // Swipe gestures reach onRefresh, which calls reload.
        refreshLayout.setOnRefreshListener(refreshListener);
        // Without this, onCreateOptionsMenu is not called and the mark-read and remove-read
        // actions never appear.
        setHasOptionsMenu(true);

        // add scroll listener to notification list
        ListView list = layout.findViewById(R.id.notification_list);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging waits until the list has come to rest at the bottom, so a fling past the
                // end triggers one request rather than one per scroll frame.
                if (scrolledToEnd && scrollState == SCROLL_STATE_IDLE) {
                    Log.d(TAG, "Scroll is reached to the bottom; Page is " + String.valueOf(page));
                    // load more only if the last request returned notifications
                    if (hasMore) {
                        // do pagination
                        firstLoad = true;
                        // Setting firstLoad first makes the new task's constructor take the
                        // current last entry as the "older" cursor.
                        fetchNotifications();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 20 rows, the first visible at position 15 and 5 visible, 15 + 5 ==
                // 20 marks the end; an empty list also gives 0 + 0 == 0.
                scrolledToEnd = (firstVisibleItem + visibleItemCount) == totalItemCount;
            }
        });

        // load data
        if (isAdded()) {
            // The first page is requested every time the view is created.
            reload();
        }

        return layout;
    }

    /**
     * Reset state of the fragment and reload notification list.
     */
    private void reload() {
        // reset state
        resetState();

        // empty list
        if (notificationAdapter != null) {
            // The cleared shared list is not seen by the ListView until this notify, so old rows
            // vanish before the new page arrives; before the first updateList there is no adapter
            // to notify.
            notificationAdapter.notifyDataSetChanged();
        }


        // load notifications
        fetchNotifications();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity's title is set each time this view is created.
        getActivity().setTitle(R.string.fragment_inbox);
    }


    /**
     * Message to parent if notification list item has been selected.
     */
    @Override
    public void onItemDismissed(Notice notification) {
        Log.d(TAG, "list item selected");

        // The adapter's dismiss callback is passed up to the host as a selection; once detached,
        // nothing happens.
        if (null != listener) {
            listener.onItemSelected(notification);
        }
    }

    @Override
    public void onItemOpened(Notice notice) {
        Log.d(TAG, "set read flag to notification");
        // Only the server flips the read flag; the task swaps the returned copy into the list.
        new InboxListFragment.MarkReadTask().execute(notice);
    }

    @Override
    public void onLinkClicked(Notice notice) {
        // A notice addressed to this app opens directly, with appId passed along.
        if (notice.isTargetedAt(appId)) {
            notice.getNotification().open(getContext(), appId);
        } else {
            // When the notice names no target apps, clicking its link does nothing.
            if (notice.getTargetApps() != null) {
                StringBuilder targetApps = new StringBuilder();
                for (TargetApp app : notice.getTargetApps()) {
                    // Example: target apps named A and B give "・A\n・B\n", one bullet line per app.
                    targetApps.append("・" + app.getName() + "\n");
                }
                // Forum and chat-room invitations also list their group name as one more bullet
                // line.
                if (notice.getNotification() instanceof ForumNotification) {
                    ForumNotification notification = (ForumNotification) notice.getNotification();
                    targetApps.append("・" + notification.getGroupName() + "\n");
                } else if (notice.getNotification() instanceof ChatRoomInvitationNotification) {
                    ChatRoomInvitationNotification notification = (ChatRoomInvitationNotification) notice.getNotification();
                    targetApps.append("・" + notification.getGroupName() + "\n");
                }
                // The blank lines separating the explanation from the bullets are added only when
                // there is at least one bullet; otherwise the dialog shows the message alone.
                if (targetApps.length() > 0) {
                    targetApps.insert(0, "\n\n");
                }
                // Final text is the unavailable-content message, then "\n\n", then the bullets.
                targetApps.insert(0, getResources().getString(R.string.notification_unavailable_content_message));
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.notification_unavailable_content_title)
                        .setMessage(targetApps.toString())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    @Override
    public void onItemDeleted(Notice notice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.notification_delete_dialog_title);
        builder.setMessage(R.string.notification_delete_dialog_message);

        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The row stays until the server answers; DeleteTask removes it in onPostExecute.
                new InboxListFragment.DeleteTask().execute(notice);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        // Create and show dialog.
        builder.show();
    }


    /**
     * Sorting happens even when the view is gone, so the order that the fetch cursor relies on is
     * kept either way. The adapter is created once around the shared notifications list and
     * attached only to a ListView that has none, so later calls only need the final notify.
     */
    public void updateList() {
        // sort list
        Collections.sort(notifications, new Notice.NewestFirst());

        // update notification list
        View view = getView();
        // Returns without touching views when the view is not created or already destroyed; the
        // entries stay in the list for the next call.
        if (null == view) return;

        ListView listView = view.findViewById(R.id.notification_list);
        if (notificationAdapter == null) {
            notificationAdapter = new NotificationListAdapter(getActivity(), 0, notifications);
            notificationAdapter.setListener(this);
        }

        // add adapter if it's not set previously
        if (listView.getAdapter() == null) {
            listView.setAdapter(notificationAdapter);
        }

        notificationAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Each menu action asks for confirmation first; ids not handled here fall through to
            // the superclass.
            case R.id.action_mark_read:
                showMarkAllReadDialog();
                return true;
            case R.id.action_remove_read:
                showRemoveReadDialog();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(Notice notification);
    }

    /**
     * Marks one notice read on the server in the background and puts the server's copy into the
     * list on the main thread.
     */
    class MarkReadTask extends AsyncTaskCoroutine<Notice, Notice> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Notice doInBackground(Notice... params) {
            Notice notice = params[0];

            // Null comes back when the request or parsing fails or success is false.
            return requestMarkNotificationRead(notice);
        }

        @Override
        protected void onPostExecute(Notice result) {
            // A null result leaves the list untouched; the notify is skipped while no adapter
            // exists, since updateList creates it.
            updateNotificationInList(result);
            if (notificationAdapter != null)
                notificationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Bulk read in the background; the response is only checked and logged, and the list is
     * reloaded in every case.
     */
    class MarkAllReadTask extends AsyncTaskCoroutine<Void, Void> {

        @Override
        protected void onPreExecute() {
            // nothing to do here
        }

        @Override
        protected Void doInBackground(Void ... params) {
            markAllRead();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Reload runs even after a failed request, so after the dialog the list shows what the
            // server returns.
            reload();
        }
    }


    /**
     * Same flow as MarkAllReadTask, but the server deletes the read entries.
     */
    class RemoveReadTask extends AsyncTaskCoroutine<Void, Void> {

        @Override
        protected void onPreExecute() {
            // nothing to do here
        }

        @Override
        protected Void doInBackground(Void ... params) {
            removeReadNotifications();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            reload();
        }
    }

    /**
     * Deletes one notice on the server, then drops it from the list on the main thread.
     */
    class DeleteTask extends AsyncTaskCoroutine<Notice, Notice> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Notice doInBackground(Notice... params) {
            Notice notice = params[0];

            return requestDeleteNotification(notice);
        }

        @Override
        protected void onPostExecute(Notice result) {
            // The server's copy is matched against the list by equals; null after a failure
            // matches nothing, because no null is ever added to the list.
            removeNotificationFromList(result);
            if (notificationAdapter != null)
                notificationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static and holding only a weak reference, so a pending request does not keep the fragment
     * alive. Each callback checks the fragment and getActivity() before it touches views. The
     * notices are collected in the task and added to the list on the main thread.
     */
    private static class FetchListTask extends AsyncTaskCoroutine<String, String> {
        /**
         * Built on the main thread in fetchNotifications, before execute.
         */
        FetchListTask(InboxListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            // The cursor is taken here, on the main thread, which alone changes the list.
            lastNotice = fragment.firstLoad && !fragment.notifications.isEmpty()
                    ? fragment.notifications.get(fragment.notifications.size() - 1) : null;
        }

        WeakReference<InboxListFragment> fragmentRef;
        final Notice lastNotice;
        /**
         * Filled only in doInBackground and merged into the fragment's list in onPostExecute.
         */
        final ArrayList<Notice> fetched = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            InboxListFragment fragment = fragmentRef.get();

            // The spinner is started only while the fragment and its activity still exist.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            fragment.refreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... params) {
            InboxListFragment fragment = fragmentRef.get();

            if (fragment == null || fragment.getActivity() == null) {
                return null;
            }

            // Every page comes from the same endpoint; only the optional cursor parameter differs.
            HttpUrl.Builder urlBuilder = HttpUrl.get("https://service.example/api/v1/notifications.json").newBuilder();

            // append "older"
            if (lastNotice != null) {
                // Pagination cursor: the id of the last entry in the list, which updateList keeps
                // sorted with Notice.NewestFirst, goes out as "older". It is sent only when
                // firstLoad was set and the list was non-empty when the task was made, so a reload
                // after resetState fetches from the top.
                urlBuilder.addQueryParameter("older", String.valueOf(lastNotice.getId()));
            }

            final HttpUrl url = urlBuilder.build();
            Log.d("InboxList::GetList", "Source URL: " + url.toString());

            // execute HTTP request
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
                    .build();

            // The call blocks until the whole body is read; IOException, JSONException and
            // ParseException are logged and fall through to the final return with whatever was
            // collected.
            try {
                String myResult = ApiClient.getInstance().getHttpClient().newCall(request).execute().body().string();
                JSONObject jsonResult = new JSONObject(myResult);

                Log.d("InboxList::GetList", "Result String: " + myResult);

                // A response without "success" throws JSONException and ends like a network
                // failure.
                boolean success = jsonResult.getBoolean("success");
                String jsonData = "";
                // "data" arrives as a JSON string and is parsed again below; when it is absent
                // jsonData stays empty, and parsing that throws JSONException, which is caught
                // below.
                if (jsonResult.has("data")) {
                    jsonData = jsonResult.getString("data");
                }

                Log.d("InboxList::GetList", "Success: " + String.valueOf(success));
                Log.d("InboxList::GetList", "Data: " + jsonData);

                if (success) {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // A missing "notifications" array throws JSONException, so nothing is
                    // collected and paging state is unchanged.
                    JSONArray list = jsonObject.getJSONArray("notifications");

                    // check if data is not empty
                    if (list.length() > 0) {
                        JSONObject obj;
                        for (int i=0; i<list.length(); i++) {
                            try {
                                // Each element is read as a string and parsed again, so elements
                                // that are not JSON objects throw JSONException. That aborts the
                                // rest of the loop, and the entries collected before it are still
                                // added to the list.
                                obj = new JSONObject(list.getString(i));

                                // create notification
                                Notice notification = new Notice(obj);
                                // appId is stored on each notice before it reaches the list.
                                notification.setSelectedAppId(fragment.appId);

                                fetched.add(notification);
                            } catch (UnknownTypeException e) {
                                Log.e("InboxList::GetList", "UnknownTypeException = " + e.getLocalizedMessage());
                            }
                        }

                        // increase page number
                        fragment.hasMore = true;
                        // Any non-empty page counts as progress even if every element was skipped:
                        // hasMore stays true and page rises by one, e.g. from 2 to 3. When an
                        // element throws JSONException these lines are skipped, so hasMore and
                        // page keep their old values.
                        fragment.page = fragment.page + 1;
                    } else {
                        // An empty page stops paging until the next reload.
                        fragment.hasMore = false;
                    }

                    // Only a successful response clears firstLoad.
                    fragment.firstLoad = false;

                    Log.d("InboxList::GetList", "notifications count: " + String.valueOf(fetched.size()));
                }
            } catch (IOException e) {
                Log.e("InboxList::GetList", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("InboxList::GetList", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (ParseException e) {
                Log.e("InboxList::GetList", "ParseException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            // "Done" is returned after network or JSON failures too, so onPostExecute still
            // rebuilds the list and stops the refresh spinner. null is returned only when the
            // fragment or its activity was already gone.
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            InboxListFragment fragment = fragmentRef.get();

            // A fetch started after this one has the list and the spinner.
            if (fragment == null || fragment.getActivity() == null || fragment.fetchTask != this) {
                return;
            }

            // fetched may be empty after a failure; updateList still runs and re-sorts the list.
            if (result.equals("Done")) {
                fragment.notifications.addAll(fetched);
                fragment.updateList();
            }

            // The spinner stops whether or not entries arrived.
            fragment.refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Assigning the field before execute marks this task as current; onPostExecute of any earlier
     * task then returns without touching the list.
     */
    private void fetchNotifications() {
        fetchTask = new InboxListFragment.FetchListTask(this);
        fetchTask.execute();
    }

    /**
     * Runs on MarkReadTask's background thread: sends an empty-bodied PATCH to the notice's read
     * endpoint and returns a Notice rebuilt from the response's "notification" object. Any
     * failure, including success false, yields null.
     */
    private Notice requestMarkNotificationRead(Notice notice) {
        final String url = "https://service.example/api/v1/notifications/" + notice.getId() + "/read.json";

        // execute HTTP request
        final String apiKey = AppPreferences.getApiKey(getActivity());
        final HttpUrl httpUrl = HttpUrl.get(url).newBuilder().build();

        Log.d(TAG, "Source URL: " + httpUrl.toString());

        Request request = new Request.Builder()
                .url(httpUrl)
                .addHeader("apikey", apiKey)
                .patch(RequestBody.create("", null))
                .build();

        String myResult;

        Notice updatedNotice = null;

        try {
            myResult = ApiClient.getInstance().getHttpClient()
                    .newCall(request)
                    .execute()
                    .body().string();

            JSONObject jsonResult = new JSONObject(myResult);
            Log.d(TAG, "Result String: " + myResult);

            boolean success = jsonResult.getBoolean("success");
            String jsonData = "";
            if (jsonResult.has("data")) {
                jsonData = jsonResult.getString("data");
            }

            Log.d(TAG, "Success: " + String.valueOf(success));
            Log.d(TAG, "Data: " + jsonData);

            if (success) {
                JSONObject jsonObject = new JSONObject(jsonData);
                JSONObject jsonNotice = jsonObject.getJSONObject("notification");

                updatedNotice = new Notice(jsonNotice);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException = " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "JSONException = " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (ParseException e) {
            Log.e(TAG, "ParseException = " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (UnknownTypeException e) {
            Log.e(TAG, "UnknownTypeException = " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return updatedNotice;
    }

    /**
     * Replaces the list entry equal to the server's copy, or appends it if none matches; the
     * caller notifies the adapter.
     */
    private void updateNotificationInList(Notice notice) {
        // update list item's read status
        // A failed request gives null: the row stays as it was.
        if (notice == null) return;

        // find notification
        int idx = notifications.indexOf(notice);

        // update notification or add it
        if (idx == -1) {
            // An unknown notice is appended unsorted; the next updateList call puts it in
            // newest-first order.
            notifications.add(notice);
        } else {
            // even if notification has been part of list, we still have to check
            // expanded state of old notification and update status of the new one
            if (notifications.get(idx).isExpanded()) {
                notice.expand();
            } else {
                notice.collapse();
            }

            notifications.set(idx, notice);
        }
    }

    /**
     * Runs on MarkAllReadTask's background thread: an empty-bodied PATCH to the bulk read
     * endpoint, with the response only logged.
     */
    private void markAllRead() {
        // execute HTTP request
        final String apiKey = AppPreferences.getApiKey(getActivity());
        final HttpUrl httpUrl = HttpUrl.get("https://service.example/api/v1/notifications/read.json").newBuilder().build();

        Log.d(TAG, "Source URL: " + httpUrl.toString());

        Request request = new Request.Builder()
                .url(httpUrl)
                .addHeader("apikey", apiKey)
                .patch(RequestBody.create("", null))
                .build();

        String myResult;
        boolean success;

        try {
            myResult = ApiClient.getInstance().getHttpClient()
                    .newCall(request)
                    .execute()
                    .body().string();

            JSONObject jsonResult = new JSONObject(myResult);
            Log.d(TAG, "Result String: " + myResult);

            success = jsonResult.getBoolean("success");
            String jsonData = "";
            if (jsonResult.has("data")) {
                jsonData = jsonResult.getString("data");
            }

            Log.d(TAG, "Success: " + String.valueOf(success));
            Log.d(TAG, "Data: " + jsonData);

            if (success) {
                JSONObject jsonObject = new JSONObject(jsonData);
                // read_count is fetched but not kept; a missing key throws JSONException, which is
                // logged like any other failure.
                jsonObject.getInt("read_count");
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException = " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "JSONException = " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on RemoveReadTask's background thread: a DELETE on the notifications collection
     * endpoint, with the response only logged.
     */
    private void removeReadNotifications() {
        // execute HTTP request
        final String apiKey = AppPreferences.getApiKey(getActivity());
        final HttpUrl httpUrl = HttpUrl.get("https://service.example/api/v1/notifications.json").newBuilder().build();

        Log.d(TAG, "Source URL: " + httpUrl.toString());

        Request request = new Request.Builder()
                .url(httpUrl)
                .addHeader("apikey", apiKey)
                .delete()
                .build();

        String myResult;
        boolean success;

        try {
            myResult = ApiClient.getInstance().getHttpClient()
                    .newCall(request)
                    .execute()
                    .body().string();

            JSONObject jsonResult = new JSONObject(myResult);
            Log.d(TAG, "Result String: " + myResult);

            success = jsonResult.getBoolean("success");
            String jsonData = "";
            if (jsonResult.has("data")) {
                jsonData = jsonResult.getString("data");
            }

            Log.d(TAG, "Success: " + String.valueOf(success));
            Log.d(TAG, "Data: " + jsonData);

            if (success) {
                JSONObject jsonObject = new JSONObject(jsonData);
                // removed_count is fetched but not kept; a missing key throws JSONException,
                // logged like the rest.
                jsonObject.getInt("removed_count");
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException = " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "JSONException = " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on DeleteTask's background thread: a DELETE on the notice's own endpoint, returning the
     * server's copy from "notification", or null on any failure or success false.
     */
    private Notice requestDeleteNotification(Notice notice) {
        final String url = "https://service.example/api/v1/notifications/" + notice.getId() + ".json";

        // execute HTTP request
        final String apiKey = AppPreferences.getApiKey(getActivity());
        final HttpUrl httpUrl = HttpUrl.get(url).newBuilder().build();

        Log.d(TAG, "Source URL: " + httpUrl.toString());

        Request request = new Request.Builder()
                .url(httpUrl)
                .addHeader("apikey", apiKey)
                .delete()
                .build();

        String myResult;

        Notice updatedNotice = null;

        try {
            myResult = ApiClient.getInstance().getHttpClient()
                    .newCall(request)
                    .execute()
                    .body().string();

            JSONObject jsonResult = new JSONObject(myResult);
            Log.d(TAG, "Result String: " + myResult);

            boolean success = jsonResult.getBoolean("success");
            String jsonData = "";
            if (jsonResult.has("data")) {
                jsonData = jsonResult.getString("data");
            }

            Log.d(TAG, "Success: " + String.valueOf(success));
            Log.d(TAG, "Data: " + jsonData);

            if (success) {
                JSONObject jsonObject = new JSONObject(jsonData);
                JSONObject jsonNotice = jsonObject.getJSONObject("notification");

                updatedNotice = new Notice(jsonNotice);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException = " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "JSONException = " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (ParseException e) {
            Log.e(TAG, "ParseException = " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (UnknownTypeException e) {
            Log.e(TAG, "UnknownTypeException = " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return updatedNotice;
    }

    /**
     * Nothing is removed when no entry equals the given notice, which includes null after a failed
     * delete.
     */
    private void removeNotificationFromList(Notice notification) {
        // update list item's delete status

        // find notification
        int idx = notifications.indexOf(notification);

        // remove notification
        if (idx != -1) {
            notifications.remove(idx);
        }
    }

}
