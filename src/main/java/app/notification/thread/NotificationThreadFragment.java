/*
 * Shows one notice's thread: loads the notice and its comments from the server in the background,
 * keeps them on the fragment, then rebuilds a flat row list for a PinnedSectionListView.
 * onCreateView starts LoadThreadTask, whose onPostExecute calls updateList only on success and
 * only while the fragment still has an activity. Deleting the notice runs DeleteTask, which
 * returns to the previous screen on success. Both tasks hold the fragment weakly and send their
 * calls through request, which adds the API key header.
 */
package app.notification.thread;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import support.AsyncTaskCoroutine;

import okhttp3.HttpUrl;
import okhttp3.Request;

import app.core.AppPreferences;
import app.notification.ui.ThreadCommentAdapter;

import de.halfbit.pinnedsection.PinnedSectionListView;

import api.ApiClient;

import exceptions.UnknownTypeException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

import notification.Comment;
import notification.CommentItem;
import notification.HeaderItem;
import notification.ListItem;
import notification.Notice;
import notification.NotificationItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notice's thread: its header, the notice and the comments on it, shown with
 * ThreadCommentAdapter. The link opens the notice's content for the selected app.
 */
public class NotificationThreadFragment extends Fragment implements ThreadCommentAdapter.ThreadListener {
    private static final String TAG = NotificationThreadFragment.class.getSimpleName();
    /**
     * noticeId, title and appId come from the arguments set by newInstance; without arguments they
     * stay 0 and null.
     */
    private int noticeId;
    private String title;
    private int appId;
    private Notice notice;
    /**
     * Filled only by LoadThreadTask and read by updateList to build the comment rows.
     */
    private final ArrayList<Comment> comments = new ArrayList<>();
    /**
     * The adapter's backing list; it is cleared and refilled in place so the adapter keeps the
     * same list reference.
     */
    private final ArrayList<ListItem> items = new ArrayList<>();
    private ThreadCommentAdapter adapter;

    public static NotificationThreadFragment newInstance(int noticeId, String title, int appId) {
        NotificationThreadFragment fragment = new NotificationThreadFragment();
        Bundle args = new Bundle();
        args.putInt("noticeId", noticeId);
        args.putString("title", title);
        args.putInt("appId", appId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            noticeId = getArguments().getInt("noticeId");
            title = getArguments().getString("title");
            appId = getArguments().getInt("appId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_thread, container, false);
        // The load starts whenever a view is created, so a recreated view fetches the thread
        // again; its result arrives after this method has returned.
        new LoadThreadTask(this).execute();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(title);
    }

    /** Header, the notice, then a comments header and the comments when there are any. */
    private void updateList() {
        View view = getView();
        // Nothing is drawn before a successful load sets notice, or once the view is gone.
        if (view == null || notice == null) return;
        items.clear();
        items.add(new HeaderItem(getContext(), notice));
        items.add(new NotificationItem(notice));
        if (!comments.isEmpty()) {
            // With three comments the rows are header, notice, this comments header and three
            // comment rows, six in all; with none the list stops after the first two rows.
            HeaderItem commentsHeader = new HeaderItem(
                    getString(R.string.notification_thread_comments, comments.size()));
            commentsHeader.setExpanded(true);
            items.add(commentsHeader);
            for (Comment comment : comments) {
                items.add(new CommentItem(comment));
            }
        }
        PinnedSectionListView listView = view.findViewById(R.id.notification_thread_list);
        // The adapter is built once and reused across reloads; the current user id is read from
        // preferences only at that point.
        if (adapter == null) {
            adapter = new ThreadCommentAdapter(getActivity(), items);
            adapter.setListener(this);
            adapter.currentUserId = AppPreferences.getUserId(getContext());
        }
        // A recreated list view has no adapter yet and gets the existing one here; otherwise only
        // the change notice below is needed.
        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNotificationOpened(Notice item) {
        // Only a notice aimed at the current app opens its content; for any other app the tap does
        // nothing.
        if (item.isTargetedAt(appId)) {
            item.getNotification().open(getContext(), appId);
        }
    }

    @Override
    public void onCommentDelete(Comment item) {
        // The server keeps no comments of its own on notices, so there is nothing to delete here.
        Log.d(TAG, "comment delete is not served for notices");
    }

    @Override
    public void onNotificationDelete(Notice item) {
        new DeleteTask(this).execute();
    }

    /**
     * Blocks on the network, so only the background tasks call it; network failures surface as
     * IOException to the caller.
     */
    private static String request(NotificationThreadFragment fragment, Request.Builder builder) throws IOException {
        return ApiClient.getInstance().getHttpClient()
                .newCall(builder.addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity())).build())
                .execute().body().string();
    }

    /** GET notifications/{id}.json: data.notification and data.comments. */
    private static class LoadThreadTask extends AsyncTaskCoroutine<String, String> {
        /**
         * A weak reference keeps a running task from holding a fragment that has already been
         * destroyed.
         */
        final WeakReference<NotificationThreadFragment> fragmentRef;

        LoadThreadTask(NotificationThreadFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... params) {
            NotificationThreadFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return null;
            HttpUrl url = HttpUrl.get("https://service.example/api/v1/notifications/" + fragment.noticeId + ".json");
            try {
                JSONObject result = new JSONObject(request(fragment, new Request.Builder().url(url)));
                // A reply whose success flag is false gives null, so onPostExecute leaves the list
                // unchanged.
                if (!result.getBoolean("success")) return null;
                JSONObject data = result.getJSONObject("data");
                Notice notice = new Notice(data.getJSONObject("notification"));
                notice.setSelectedAppId(fragment.appId);
                ArrayList<Comment> comments = new ArrayList<>();
                JSONArray list = data.getJSONArray("comments");
                for (int i = 0; i < list.length(); i++) {
                    comments.add(new Comment(list.getJSONObject(i)));
                }
                // The fragment's state is replaced only after the notice and every comment have
                // parsed, so a failure part way through leaves the previous thread in place.
                fragment.notice = notice;
                fragment.comments.clear();
                fragment.comments.addAll(comments);
                return "Done";
            } catch (IOException | JSONException | ParseException | UnknownTypeException e) {
                Log.e(TAG, "load: " + e.getLocalizedMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            NotificationThreadFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return;
            // "Done" is the only value marking success; null from any failure path skips the
            // update.
            if ("Done".equals(result)) {
                fragment.updateList();
            }
        }
    }

    /** DELETE notifications/{id}.json, then back to the list. */
    private static class DeleteTask extends AsyncTaskCoroutine<String, String> {
        final WeakReference<NotificationThreadFragment> fragmentRef;

        DeleteTask(NotificationThreadFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... params) {
            NotificationThreadFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return null;
            HttpUrl url = HttpUrl.get("https://service.example/api/v1/notifications/" + fragment.noticeId + ".json");
            try {
                JSONObject result = new JSONObject(request(fragment, new Request.Builder().url(url).delete()));
                // The server's success flag decides; false and every error both give null and
                // leave the screen as it is.
                return result.getBoolean("success") ? "Done" : null;
            } catch (IOException | JSONException e) {
                Log.e(TAG, "delete: " + e.getLocalizedMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            NotificationThreadFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return;
            if ("Done".equals(result)) {
                // Popping the back stack leaves the thread of a notice that no longer exists.
                fragment.getParentFragmentManager().popBackStack();
            }
        }
    }
}
