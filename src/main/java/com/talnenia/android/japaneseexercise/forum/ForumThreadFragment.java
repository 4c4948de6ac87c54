/*
 * Shows one forum thread as a pinned-section list with a header, the topic and its comments, and
 * lets the signed-in user post or delete comments and accept, close, reopen or delete the thread.
 * When the view is created, the signed-in profile is fetched to learn userId, and then
 * refreshThread resets paging and starts the first comment load. Each network action is a static
 * task that holds the fragment through a WeakReference. Its background step sends a blocking
 * OkHttp request with the apikey header, reads the {success, data} JSON envelope and writes
 * straight into the fragment's comments or forum fields. Its post step then calls updateListView,
 * which rebuilds the rows from those fields. The flags loading, atBottom and hasMoreComments link
 * the scroll listener to paging, and the comment box text drives the 4 to 500 length counter and
 * the send button.
 */
package com.talnenia.android.japaneseexercise.forum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import support.AsyncTaskCoroutine;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.HttpUrl;

import com.talnenia.android.japaneseexercise.support.client.webservice.JEWebService;
import com.talnenia.android.japaneseexercise.support.client.webservice.WebServiceResponse;

import de.halfbit.pinnedsection.PinnedSectionListView;

import app.core.AppPreferences;
import app.core.AppUtils;

import app.forum.CommentItem;
import app.forum.ForumTopic;
import app.forum.HeaderItem;
import app.forum.ListItem;
import app.forum.PostComment;
import app.forum.TopicItem;

import app.forum.ui.ThreadAdapter;

import api.ApiClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import converter.JsonConverterFactory;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ForumThreadFragment extends Fragment
        implements ThreadAdapter.ThreadActionListener {

  private static final String TAG = ForumThreadFragment.class.getSimpleName();

  /**
   * Set in onAttach only when the host implements the interface, otherwise attaching throws;
   * cleared again in onDetach.
   */
  private FragmentInteractionListener mListener;
  /**
   * Stays zero until loadProfile's response sets it. Membership checks in rebuildItems and
   * LoadCommentsTask compare this id, so comments stay hidden until the profile arrives.
   */
  private int userId = 0;

  /**
   * Incremented each time a fetch returns at least one comment and reset to zero by resetState;
   * within this class it is only read in a log line.
   */
  private int page = 0;
  /**
   * Set true after a fetch that returned comments and false after one that returned none; the
   * scroll listener asks for more only while it is true.
   */
  private boolean hasMoreComments;
  /**
   * Set by LoadCommentsTask before its request and cleared after it; a second load started while
   * it is set skips its request entirely.
   */
  private boolean loading;
  /**
   * Comments held so far, in the order the server returned them. The last one's id is sent as
   * "newer", so each fetch only appends later comments. The background steps of the tasks write to
   * this list.
   */
  private ArrayList<PostComment> comments = new ArrayList<>();
  /**
   * The same list instance is handed to the adapter, so rebuildItems clears and refills it in
   * place rather than replacing it.
   */
  private ArrayList<ListItem> items = new ArrayList<>();
  /**
   * Created lazily by the first updateListView that finds a view, then reused.
   */
  private ThreadAdapter adapter;
  private int forumId;
  /**
   * Null until the first successful load; replaced by every successful load, accept or status
   * change. While null, rebuildItems produces no rows.
   */
  private ForumTopic forum;
  /**
   * Recomputed on every onScroll and read when scrolling stops.
   */
  private boolean atBottom;
  private String forumTitle;
  private int appId;
  /**
   * Mirror of the comment box text, kept current by afterTextChanged; PostCommentTask sends it and
   * updateCommentCounter measures it.
   */
  private String commentText;
  private TextView commentCounterText;
  private EditText commentEditText;
  private Button sendCommentButton;
  /**
   * A single tap up hides the keyboard; it only sees list touches while the comment box has focus.
   */
  private GestureDetector gestureDetector;
  private LinearLayout commentControls;
  private ImageView commentCounterInfoImage;

  /**
   * Loads the thread details plus any comments newer than the last one held, then refreshes the
   * list and may ask the user to accept the thread.
   */
  private static class LoadCommentsTask extends AsyncTaskCoroutine<String, String> {
    WeakReference<ForumThreadFragment> fragmentRef;
    /**
     * Marks a task started while another load was running; such a task neither requests nor
     * touches the loading flag.
     */
    private boolean skipFetch = false;

    LoadCommentsTask(ForumThreadFragment context) {
      super();
      this.fragmentRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment.getActivity() == null) return;

      // Only the first of overlapping loads owns the flag. A skipped task returns early in both
      // later steps, so the running task is the one that clears loading.
      if (fragment.loading) {
        skipFetch = true;
      }

      fragment.loading = true;
    }

    @Override
    protected String doInBackground(String... strings) {

      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment.getActivity() == null) return null;

      // A skipped load returns null, which onPostExecute ignores before it reaches the result
      // check.
      if (this.skipFetch) return null;

      Request req;

      //get thread details
      HttpUrl.Builder urlBuilder = HttpUrl.get(AppUtils.apiV2Url(fragment.appId,
              "/group_forums/" + fragment.forumId + ".json")).newBuilder();
      // Example: holding comments with ids 10, 11 and 12 sends newer=12. With none held (right
      // after resetState), no parameter is added and the first batch is requested.
      if (!fragment.comments.isEmpty()) {
        PostComment lastComment = fragment.comments.get(fragment.comments.size() - 1);
        urlBuilder = urlBuilder.addQueryParameter("newer", String.valueOf(lastComment.getId()));
      }
      HttpUrl httpUrl = urlBuilder.build();

      req = new Request.Builder()
              .url(httpUrl)
              .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
              .build();

      try {
        // Call.execute() blocks until the response arrives, so this must stay in the background
        // step.
        String content = ApiClient.getInstance().getHttpClient().newCall(req).execute().body().string();
        JSONObject jsResp = new JSONObject(content);
        boolean success = jsResp.getBoolean("success");
        // data is read as text and parsed again below. If success is true but data is absent, new
        // JSONObject("") throws JSONException and the result becomes "Error".
        String jsResultStr = "";
        if (jsResp.has("data")) {
          jsResultStr = jsResp.getString("data");
        }
        if (success) {
          JSONObject jsResult = new JSONObject(jsResultStr);
          fragment.forum = new ForumTopic(jsResult.getJSONObject("forum"));
          JSONArray jsComments = jsResult.getJSONArray("comments");
          // A non-empty batch is appended and keeps paging open; an empty batch ends paging until
          // the next refresh.
          if (jsComments.length() > 0) {
            for (int i = 0; i < jsComments.length(); ++i) {
              JSONObject jsComment = new JSONObject(jsComments.getString(i));
              PostComment comment = new PostComment(jsComment);
              fragment.comments.add(comment);
              Log.d("Forum::GetComments",
                      "new item @ id: " + comment.getId().toString()
                              + ", post at: " + comment.getCreatedTime().toString());
            }
            fragment.hasMoreComments = true;
            fragment.page++;
          } else {
            fragment.hasMoreComments = false;
          }
          // Results: "Done" on success, "Failure" when the server reports success false, "Error"
          // on any caught exception, and null when skipped or detached. Only "Done" changes the
          // UI.
          return "Done";
        } else {
          return "Failure";
        }
      } catch (IOException ioe) {
        Log.e("Forum::GetComments", "IOException = " + ioe.getLocalizedMessage());
        ioe.printStackTrace();
      } catch (JSONException jse) {
        Log.e("Forum::GetComments", "JSONException = " + jse.getLocalizedMessage());
        jse.printStackTrace();
      } catch (ParseException pe) {
        Log.e("Forum::GetComments", "ParseException = " + pe.getLocalizedMessage());
        pe.printStackTrace();
      }
      return "Error";
    }

    @Override
    protected void onPostExecute(String result) {

      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment == null || fragment.getActivity() == null) return;

      // A skipped task must not clear loading, because the task that set it may still be running.
      if (this.skipFetch) return;

      fragment.loading = false;

      if (result != null && result.equals("Done")) {
        fragment.updateListView();
        // Runs after every successful load, so a non-member is asked to accept each time the
        // thread loads or pages.
        if (!fragment.forum.isAcceptedMember(fragment.userId)) {
          fragment.showAcceptForumDialog();
        }
      }
    }
  }

  /**
   * Sends commentText as the form field comment[message] and appends the created comment locally,
   * without reloading the thread.
   */
  private static class PostCommentTask extends AsyncTaskCoroutine<String, String> {
    WeakReference<ForumThreadFragment> fragmentRef;

    PostCommentTask(ForumThreadFragment context) {
      super();
      this.fragmentRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment.getActivity() == null) return;
    }

    @Override
    protected String doInBackground(String... strings) {

      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment.getActivity() == null) return null;

      // The length rule is checked again here. Off the main thread, updateCommentCounter only
      // computes the result and leaves the views alone. A null result means nothing was posted and
      // the UI is unchanged.
      if(!fragment.updateCommentCounter()) return null;

      FormBody body;
      Request req;

      HttpUrl httpUrl = HttpUrl.get(AppUtils.apiV2Url(fragment.appId, "/group_forums/" + fragment.forumId + "/comments.json")).newBuilder().build();

      FormBody.Builder bodyBuilder = new FormBody.Builder();
      bodyBuilder.add("comment[message]", fragment.commentText);
      body = bodyBuilder.build();

      req = new Request.Builder()
              .url(httpUrl)
              .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
              .post(body)
              .build();

      try {
        String content = ApiClient.getInstance().getHttpClient().newCall(req).execute().body().string();
        JSONObject jsResp = new JSONObject(content);
        boolean success = jsResp.getBoolean("success");
        String jsResultStr = "";
        if (jsResp.has("data")) {
          jsResultStr = jsResp.getString("data");
        }
        if (success) {
          JSONObject jsResult = new JSONObject(jsResultStr);
          PostComment comment = new PostComment(jsResult.getJSONObject("comment"));
          // The new comment is appended and the forum's count raised locally, so the next load's
          // newer parameter is this comment's id.
          fragment.comments.add(comment);
          fragment.forum.incrementCommentsCount();
          return "Done";
        }
      } catch (IOException ioe) {
        Log.e("ForumThread::PostCommen", "IOException = " + ioe.getLocalizedMessage());
        ioe.printStackTrace();
      } catch (JSONException jse) {
        Log.e("ForumThread::PostCommen", "JSONException = " + jse.getLocalizedMessage());
        jse.printStackTrace();
      } catch (ParseException pe) {
        Log.e("ForumThread::PostCommen", "ParseException = " + pe.getLocalizedMessage());
        pe.printStackTrace();
      }
      // A response with success false also falls through to here, so any outcome other than "Done"
      // is reported as "Error" and ignored.
      return "Error";
    }

    @Override
    protected void onPostExecute(String result) {

      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment == null || fragment.getActivity() == null) return;

      // The order matters: the input is emptied (which also hides the keyboard), the rows are
      // rebuilt, and only then is the list scrolled to its new last row.
      if (result != null && result.equals("Done")) {
        fragment.clearCommentInput();
        fragment.updateListView();
        fragment.scrollToLatestComment();
      }
    }
  }

  /**
   * Sends DELETE for one comment. The server's returned version replaces the held copy in place,
   * so the row stays in the list with its new state rather than being removed.
   */
  private static class DeleteCommentTask extends AsyncTaskCoroutine<String, String> {
    WeakReference<ForumThreadFragment> fragmentRef;
    PostComment comment;

    DeleteCommentTask(ForumThreadFragment context, PostComment comment) {
      super();
      this.fragmentRef = new WeakReference<>(context);
      this.comment = comment;
    }

    @Override
    protected void onPreExecute() {
      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment.getActivity() == null) return;
    }

    @Override
    protected String doInBackground(String... strings) {

      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment.getActivity() == null) return null;

      HttpUrl.Builder urlBuilder = HttpUrl.get(AppUtils.apiV2Url(fragment.appId,
              "/group_forums/" + fragment.forumId + "/comments/" + comment.getId() + ".json")).newBuilder();
      HttpUrl httpUrl = urlBuilder.build();
      Request req = new Request.Builder()
              .url(httpUrl)
              .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
              .delete()
              .build();
      try {
        String content = ApiClient.getInstance().getHttpClient().newCall(req).execute().body().string();
        JSONObject jsResp = new JSONObject(content);
        boolean success = jsResp.getBoolean("success");
        String jsResultStr = "";
        if (jsResp.has("data")) {
          jsResultStr = jsResp.getString("data");
        }
        if (success) {
          JSONObject jsResult = new JSONObject(jsResultStr);
          PostComment comment = new PostComment(jsResult.getJSONObject("comment"));
          // indexOf relies on PostComment's equals to find the held copy; at -1 the list is left
          // unchanged but the result is still "Done".
          int index = fragment.comments.indexOf(comment);
          Log.d("ForumThread::DeleteComm", "replace deleted comment <" + index + ">");
          if (index >= 0) {
            fragment.comments.set(index, comment);
          }
          return "Done";
        }
      } catch (IOException ioe) {
        Log.e("ForumThread::DeleteComm", "IOException = " + ioe.getLocalizedMessage());
        ioe.printStackTrace();
      } catch (JSONException jse) {
        Log.e("ForumThread::DeleteComm", "JSONException = " + jse.getLocalizedMessage());
        jse.printStackTrace();
      } catch (ParseException pe) {
        Log.e("ForumThread::DeleteComm", "ParseException = " + pe.getLocalizedMessage());
        pe.printStackTrace();
      }
      return "Error";
    }

    @Override
    protected void onPostExecute(String result) {

      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment == null || fragment.getActivity() == null) return;

      if (result != null && result.equals("Done")) {
        fragment.updateListView();
      }
    }
  }

  /**
   * Sends DELETE for the whole thread and, on success, leaves this screen by popping the back
   * stack.
   */
  private static class DeleteForumTask extends AsyncTaskCoroutine<String, String> {
    WeakReference<ForumThreadFragment> fragmentRef;

    DeleteForumTask(ForumThreadFragment context) {
      super();
      this.fragmentRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment.getActivity() == null) return;
    }

    @Override
    protected String doInBackground(String... strings) {

      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment.getActivity() == null) return null;

      HttpUrl.Builder urlBuilder = HttpUrl.get(AppUtils.apiV2Url(fragment.appId,
              "/group_forums/" + fragment.forumId + ".json")).newBuilder();
      HttpUrl httpUrl = urlBuilder.build();
      Request req = new Request.Builder()
              .url(httpUrl)
              .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
              .delete()
              .build();
      try {
        String content = ApiClient.getInstance().getHttpClient().newCall(req).execute().body().string();
        JSONObject jsResp = new JSONObject(content);
        boolean success = jsResp.getBoolean("success");
        String jsResultStr = "";
        if (jsResp.has("data")) {
          jsResultStr = jsResp.getString("data");
        }
        if (success) {
          return "Done";
        }
      } catch (IOException ioe) {
        Log.e("ForumThread::DeleteForu", "IOException = " + ioe.getLocalizedMessage());
        ioe.printStackTrace();
      } catch (JSONException jse) {
        Log.e("ForumThread::DeleteForu", "JSONException = " + jse.getLocalizedMessage());
        jse.printStackTrace();
      }
      return "Error";
    }

    @Override
    protected void onPostExecute(String result) {

      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment == null || fragment.getActivity() == null) return;

      if (result != null && result.equals("Done")) {
        fragment.navigateBack();
      }
    }
  }

    /**
     * Accepts the thread with a PATCH carrying an empty form body and stores the forum state the
     * server returns.
     */
    private static class AcceptForumTask extends AsyncTaskCoroutine<String, String> {
    WeakReference<ForumThreadFragment> fragmentRef;

    AcceptForumTask(ForumThreadFragment context) {
      super();
      this.fragmentRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment.getActivity() == null) return;
    }

    @Override
    protected String doInBackground(String... strings) {

      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment.getActivity() == null) return null;

      HttpUrl.Builder urlBuilder = HttpUrl.get(AppUtils.apiV2Url(fragment.appId,
              "/group_forums/" + fragment.forumId
                      + "/accept.json")).newBuilder();
      HttpUrl httpUrl = urlBuilder.build();

      FormBody body = new FormBody.Builder()
              .build();
      Request req = new Request.Builder()
              .url(httpUrl)
              .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
              .patch(body)
              .build();
      try {

        String content = ApiClient.getInstance().getHttpClient().newCall(req).execute().body().string();
        JSONObject jsResp = new JSONObject(content);
        boolean success = jsResp.getBoolean("success");
        String jsonDataStr = "";
        if (jsResp.has("data")) {
          jsonDataStr = jsResp.getString("data");
        }
        if (success) {
          JSONObject jsData = new JSONObject(jsonDataStr);
          fragment.forum = new ForumTopic(jsData.getJSONObject("forum"));
          return "Done";
        }
      } catch (IOException ioe) {
        Log.e("AcceptForumInvitation", "IOException = " + ioe.getLocalizedMessage());
        ioe.printStackTrace();
      } catch (JSONException jse) {
        Log.e("AcceptForumInvitation", "JSONException = " + jse.getLocalizedMessage());
        jse.printStackTrace();
      } catch (ParseException pe) {
        Log.e("AcceptForumInvitation", "ParseException = " + pe.getLocalizedMessage());
        pe.printStackTrace();
      }
      return "Error";
    }

    @Override
    protected void onPostExecute(String result) {

      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment == null || fragment.getActivity() == null) return;

      if (result != null && result.equals("Done")) {
        // With the new forum state, rebuildItems can now pass the membership check and show the
        // comments.
        fragment.updateListView();
      }
    }
  }

  //update forum status (to close or reopen the forum)
  private static class UpdateForumStatusTask extends AsyncTaskCoroutine<String, String> {
    WeakReference<ForumThreadFragment> fragmentRef;
    /**
     * Chooses the last path segment of the PATCH URL.
     */
    private ForumStatusAction action;

    UpdateForumStatusTask(ForumThreadFragment context, ForumStatusAction action) {
      super();
      this.fragmentRef = new WeakReference<>(context);
      this.action = action;
    }

    @Override
    protected void onPreExecute() {
      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment.getActivity() == null) return;
    }

    @Override
    protected String doInBackground(String... strings) {

      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment.getActivity() == null) return null;

      // Example: CLOSE on forum 7 builds "/group_forums/7/close.json", and REOPEN builds
      // "/group_forums/7/reopen.json".
      HttpUrl.Builder urlBuilder = HttpUrl.get(AppUtils.apiV2Url(fragment.appId,
              "/group_forums/" + fragment.forumId + "/" + action.getPath() + ".json")).newBuilder();
      HttpUrl httpUrl = urlBuilder.build();
      FormBody body = new FormBody.Builder()
              .build();
      Request req = new Request.Builder()
              .url(httpUrl)
              .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
              .patch(body)
              .build();
      try {
        String content = ApiClient.getInstance().getHttpClient().newCall(req).execute().body().string();
        JSONObject jsResp = new JSONObject(content);
        boolean success = jsResp.getBoolean("success");
        String jsonDataStr = "";
        if (jsResp.has("data")) {
          jsonDataStr = jsResp.getString("data");
        }
        if (success) {
          JSONObject jsData = new JSONObject(jsonDataStr);
          fragment.forum = new ForumTopic(jsData.getJSONObject("forum"));
          return "Done";
        }
      } catch (IOException ioe) {
        Log.e("UpdateForumStatus", "IOException = " + ioe.getLocalizedMessage());
        ioe.printStackTrace();
      } catch (JSONException jse) {
        Log.e("UpdateForumStatus", "JSONException = " + jse.getLocalizedMessage());
        jse.printStackTrace();
      } catch (ParseException pe) {
        Log.e("UpdateForumStatus", "ParseException = " + pe.getLocalizedMessage());
        pe.printStackTrace();
      }
      return "Error";
    }

    @Override
    protected void onPostExecute(String result) {

      //null check
      ForumThreadFragment fragment = fragmentRef.get();
      if(fragment == null || fragment.getActivity() == null) return;

      if (result != null && result.equals("Done")) {
        // Held comments are not reset, so this reload returns the thread details and only comments
        // newer than the last one held.
        fragment.fetchComments();
      }
    }

    /**
     * Maps each status action to its URL segment.
     */
    private enum ForumStatusAction {
      CLOSE("close"),
      REOPEN("reopen");

      ForumStatusAction(String path) {
        this.path = path;
      }

      public String getPath() {
        return path;
      }

      private final String path;
    }
  }

  /**
   * Compares the current thread with the thread of getActivity().getMainLooper(). getActivity() must not be null here.
   */
  private boolean isOnMainThread() {
    // updateCommentCounter uses this so that calls from a task's background step skip the view
    // updates.
    return Thread.currentThread().equals(getActivity().getMainLooper().getThread());
  }


  /**
   * Hosts must implement this marker interface; onAttach throws a RuntimeException otherwise.
   */
  public interface FragmentInteractionListener {}

  /**
   * The argument keys must match those read back in onCreate.
   */
  public static ForumThreadFragment newInstance(int forumId, String forumTitle, int appId) {
    ForumThreadFragment fragment = new ForumThreadFragment();
    Bundle args = new Bundle();
    args.putInt("forumId", forumId);
    args.putString("forumTitle", forumTitle);
    args.putInt("appId", appId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, forumId and appId stay zero and forumTitle stays null.
    if (getArguments() != null) {
      forumId = getArguments().getInt("forumId");
      forumTitle = getArguments().getString("forumTitle");
      appId = getArguments().getInt("appId");
    }
    // Starting empty means the first counter check sees length 0, which is invalid, so the send
    // button starts disabled.
    commentText = "";
    // Created here but only fed touches while the comment box has focus (see attachTouchListener).
    gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        Log.d(TAG, "Single touch up on ListView");
        hideKeyboard();
        return true;
      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getActivity().setTitle(R.string.fragment_forum_thread);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The cast needs the host to implement FragmentInteractionListener, so any other host fails at
    // attach time.
    if (context instanceof FragmentInteractionListener) {
      mListener = (FragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
              + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_forum_thread, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Refresh discards every loaded comment and reloads the thread from the start.
      case R.id.action_refresh :
        refreshThread();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Without this call, onCreateOptionsMenu is not invoked and the refresh action never appears.
    setHasOptionsMenu(true);
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_forum_thread, container, false);
    PinnedSectionListView listView = view.findViewById(R.id.forum_thread_list);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A scroll state of 0 is SCROLL_STATE_IDLE. More comments are requested only when
        // scrolling stops at the bottom, more may exist and no load is running.
        if (atBottom && scrollState == 0) {
          Log.d(TAG, "Scroll is reached to the bottom; Page is " + page);
          if (hasMoreComments && !loading) {
            fetchComments();
          }
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 20 rows in total with rows 15 to 19 visible gives 15 + 5 = 20, so atBottom is
        // true.
        atBottom = totalItemCount == firstVisibleItem + visibleItemCount;
      }
    });
    setupCommentViews(view);
    // With commentText still empty, this disables the send button and shows a counter of 500 in
    // the alert color.
    updateSendButtonState();
    // The first thread load is started from loadProfile's success callback, not from here.
    if (isAdded()) {
      loadProfile();
    }
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Keeps the keyboard from staying open after the screen stops.
    hideKeyboard();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  /**
   * Fetches the signed-in profile. When response.isSuccessful() holds, the profile id becomes userId and the
   * whole thread is reloaded. On failure an error dialog is shown and nothing is loaded.
   */
  private void loadProfile() {
    // A new Retrofit instance is built on each call, sharing ApiClient's OkHttp client.
    Retrofit retrofit = new Retrofit.Builder()
            .client(ApiClient.getInstance().getHttpClient())
            .baseUrl("https://service.example/api/v1/")
            .addConverterFactory(JsonConverterFactory.create())
            .build();

    JEWebService service = retrofit.create(JEWebService.class);
    Call<WebServiceResponse.ProfileResponse> call = service.getProfile(AppPreferences.getApiKey(getActivity()));

    call.enqueue(new Callback<WebServiceResponse.ProfileResponse>() {

      @Override
      public void onResponse(Call<WebServiceResponse.ProfileResponse> call, Response<WebServiceResponse.ProfileResponse> response) {
        // A response that is not successful does nothing at all: userId stays as it was, no dialog
        // is shown and no load starts.
        if (response.isSuccessful()) {
          WebServiceResponse.ProfileResponse resp = response.body();
          WebServiceResponse.ProfileResponse.Profile profile = resp.result;
          Log.d(TAG, "logged in user's ID: " + profile.id);
          userId = profile.id;
          // The thread loads only after userId is known, so membership checks use the real id.
          refreshThread();
        }
      }

      @Override
      public void onFailure(Call<WebServiceResponse.ProfileResponse> call, Throwable throwable) {
        throwable.printStackTrace();
        // The failure may arrive after the fragment has left its activity, and a dialog needs one.
        if (getActivity() == null) {
          return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage("No internet connection, please check your internet connection and try again.")
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                })
                .create()
                .show();
      }
    });
  }

  private void setupCommentViews(View view) {
    //comment edit text
    commentEditText = view.findViewById(R.id.comment_edit_text);
    // The filter caps typed text at 500 characters, matching the counter's upper bound.
    InputFilter[] commentFilters = {new InputFilter.LengthFilter(500)};
    commentEditText.setFilters(commentFilters);
    commentEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable text) {
        // Every edit re-runs validation, so the button and counter follow each keystroke.
        commentText = text.toString();
        updateSendButtonState();
      }
    });
    //for buttons to appear only when edit messaage
    commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        EditText eText = commentEditText;
        // While focused, the box grows to 2 to 5 lines, shows the controls and lets a tap on the
        // list hide the keyboard. Losing focus undoes all three.
        if (hasFocus) {
          eText.setMaxLines(5);
          eText.setMinLines(2);
          commentControls.setVisibility(View.VISIBLE);
          attachTouchListener();
        } else {
          eText.setMaxLines(1);
          eText.setMinLines(1);
          commentControls.setVisibility(View.GONE);
          detachTouchListener();
        }
      }
    });

    //message length limit indicator Text
    commentCounterText = view.findViewById(R.id.comment_counter_text);
    // Initial value for an empty box; updateSendButtonState then applies the color.
    commentCounterText.setText(String.valueOf(500));
    commentCounterText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The hint is formatted with the same 4 and 500 bounds that updateCommentCounter enforces.
        String message = getResources().getString(R.string.new_forum_message_hint_length,
                4,
                500);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
      }
    });

    commentCounterInfoImage = view.findViewById(R.id.commentCounterInfoImage);
    commentCounterInfoImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String message = getResources().getString(R.string.new_forum_message_hint_length,
                4,
                500);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
      }
    });

    // Assigned after the focus listener is set, which is fine because that listener only reads it
    // when focus changes.
    commentControls = view.findViewById(R.id.commentControls);

    sendCommentButton = view.findViewById(R.id.send_comment_button);
    sendCommentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The length is checked again before the confirmation dialog, so an invalid comment never
        // reaches postComment.
        if (!updateSendButtonState()) return;

        AlertDialog.Builder confirmDialog =
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.forum_thread_post_comment_title)
                        .setMessage(R.string.forum_thread_post_comment_message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                                R.string.forum_thread_post_comment_action_post,
                                new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int whichButton) {
                                    postComment();
                                  }
                                })
                        .setNegativeButton(android.R.string.cancel, null);

        confirmDialog.show();
      }
    });
  }

  private void postComment() {
        new PostCommentTask(this).execute();
    }

  private void deleteForum() {
        new DeleteForumTask(this).execute();
    }

  private void closeForum() {
        new UpdateForumStatusTask(this, UpdateForumStatusTask.ForumStatusAction.CLOSE).execute();
    }

  private void reopenForum() {
        new UpdateForumStatusTask(this, UpdateForumStatusTask.ForumStatusAction.REOPEN).execute();
    }

  private void scrollToLatestComment() {
        // The task may finish after the view is destroyed.
        if (getView() == null) return;
        ListView listView = (ListView) getView().findViewById(R.id.forum_thread_list);
        // Scrolls to the last adapter row, which rebuildItems makes the newest comment.
        listView.smoothScrollToPosition(listView.getAdapter().getCount() - 1);
    }

  private void clearCommentInput() {
        // Setting empty text fires afterTextChanged, which empties commentText and disables the
        // send button.
        commentEditText.setText("");
        hideKeyboard();
    }

  /**
   * Returns whether the length is within 4 to 500 and, on the main thread, shows the remaining
   * characters in a color. Example: ceil(500 × 0.9) = 450, so length 3 shows alert, 100 shows
   * normal, and 460 shows warn with the text "40".
   */
  private boolean updateCommentCounter() {
    boolean isValidMessageLength = true;
    if (commentText.length() < 4
            || commentText.length() > 500) {
      isValidMessageLength = false;
    }

    int counterColorResId;
    if (!isValidMessageLength) {
      counterColorResId = R.color.letter_count_alert;
    } else if (commentText.length() >= (int) Math.ceil(500 * 0.9)) {
      counterColorResId = R.color.letter_count_warn;
    } else {
      counterColorResId = R.color.letter_count_normal;
    }

    // Views may only be touched from the main thread, and PostCommentTask calls this from its
    // background step.
    if (isOnMainThread()) {
      commentCounterText.setText(String.valueOf(500 - commentText.length()));
      int color = ContextCompat.getColor(getContext(), counterColorResId);
      commentCounterText.setTextColor(color);
    }
    return isValidMessageLength;
  }

  /**
   * The button is enabled exactly when the length is valid, and the same result is returned to
   * callers.
   */
  private boolean updateSendButtonState() {
    boolean allChecksPassed = false;
    if (updateCommentCounter()) {
      allChecksPassed = true;
    }

    if (allChecksPassed) {
      sendCommentButton.setEnabled(true);
    } else {
      sendCommentButton.setEnabled(false);
    }
    return allChecksPassed;
  }

  /**
   * Clears paging and the held comments but not items, which still hold the old rows until the
   * next rebuildItems.
   */
  public void resetState() {
        page = 0;
        hasMoreComments = false;
        loading = false;
        atBottom = false;

        comments.clear();
    }

  public void updateListView() {
    // items is rebuilt even when there is no view, so an adapter set up later sees current rows.
    rebuildItems();
    View view = getView();
    if (view == null) {
      return;
    }
    ListView listView = view.findViewById(R.id.forum_thread_list);
    if (adapter == null) {
      adapter = new ThreadAdapter(getActivity(), items);
      adapter.setListener(this);
    }
    // Copied on every update because userId can change after the adapter was created.
    adapter.userId = userId;
    if (listView.getAdapter() == null) {
      listView.setAdapter(adapter);
    }
    adapter.notifyDataSetChanged();
  }

  private void refreshThread() {
    // Emptying comments means the following load sends no newer parameter and starts from the
    // first batch.
    resetState();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    fetchComments();
  }

  private void navigateBack() {
    getParentFragmentManager().popBackStack();
  }

  private void fetchComments() {
    new LoadCommentsTask(this).execute();
  }

  /**
   * Rows are built in a fixed order: the header, then the topic, then every comment, with the
   * comments included only for accepted members.
   */
  private void rebuildItems() {
    items.clear();
    if (forum == null) {
      return;
    }
    items.add(new HeaderItem(forum));
    items.add(new TopicItem(forum));
    if (forum.isAcceptedMember(this.userId)) {
      for (int i = 0; i < comments.size(); ++i) {
        PostComment comment = comments.get(i);
        items.add(new CommentItem(comment));
      }
    }
  }

  /**
   * The view may already be destroyed when this runs, for example from a late task.
   */
  private void hideKeyboard() {
    View view = getView();
    if (view == null) {
      return;
    }
    // Focus is moved to the root view before the keyboard is hidden from its window token.
    view.requestFocus();
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  //when tapping the list while commenting
  private void attachTouchListener() {
    // getView() is assumed non-null here, because this only runs from the comment box's focus
    // listener.
    ListView listView = getView().findViewById(R.id.forum_thread_list);
    if (listView == null) {
      return;
    }
    listView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        // Events the detector consumes are not passed on to the list.
        return gestureDetector.onTouchEvent (motionEvent);
      }
    });
  }
  private void detachTouchListener() {
    ListView listView = getView().findViewById(R.id.forum_thread_list);
    if (listView == null) {
      return;
    }
    // Removing the listener returns list touches to normal scrolling once the comment box loses
    // focus.
    listView.setOnTouchListener(null);
  }

  /**
   * Accepting starts AcceptForumTask; cancelling leaves the comments hidden until a later load
   * asks again.
   */
  private void showAcceptForumDialog() {
        AlertDialog.Builder confirmDialog =
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.forum_thread_accept_forum_title)
                        .setMessage(R.string.forum_thread_accept_forum_message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                                R.string.forum_thread_accept_forum_action_accept,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        acceptForum();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null);

        confirmDialog.show();
    }

  @Override
  public void onThreadClose(ForumTopic topic) {
    // Called from the adapter's thread controls; closing and reopening run without a confirmation
    // step, unlike deleting.
    closeForum();
  }

  @Override
  public void onThreadReopen(ForumTopic topic) {
        reopenForum();
    }

  @Override
  public void onThreadDelete(ForumTopic topic) {
        // Deleting the thread asks for confirmation first, and only the positive button starts
        // DeleteForumTask.
        AlertDialog.Builder confirmDialog =
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.forum_thread_delete_forum_title)
                        .setMessage(R.string.forum_thread_delete_forum_message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                                R.string.forum_thread_delete_forum_action_delete,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        deleteForum();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null);
        confirmDialog.show();
    }

  @Override
  public void onCommentDelete(PostComment comment) {
        // The clicked comment is captured by the dialog's listener and passed on to
        // DeleteCommentTask when the user confirms.
        AlertDialog.Builder confirmDialog =
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.forum_thread_delete_comment_title)
                        .setMessage(R.string.forum_thread_delete_comment_message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                                R.string.forum_thread_delete_comment_action_delete,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        deleteComment(comment);
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null);

        confirmDialog.show();
    }

  private void deleteComment(PostComment comment) {
        new DeleteCommentTask(this, comment).execute();
    }

  private void acceptForum() {
        new AcceptForumTask(this).execute();
    }
}
