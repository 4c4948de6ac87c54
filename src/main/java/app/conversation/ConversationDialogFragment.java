/*
 * Shows a non-cancelable dialog that describes a mission, with an optional image or video, and
 * lists the mission's chatbot scenarios for the user to pick. onCreate reads the mission id and
 * UID from the arguments and builds the list adapter and the cache. The description, image and
 * video come in through setters and are read when the dialog is built. Every onResume empties the
 * list and starts ChatbotFetchTask. That task requests the scenario list on a background thread
 * and, on success, fills the shared list, refreshes the adapter and saves the list to
 * ChatbotCache. The host learns of a pick or a close through SelectionListener.
 */
package app.conversation;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.ResponseBody;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import app.core.AppPreferences;
import app.core.ChatbotCache;
import app.core.ListCacheManager;

import data.DataResetter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.AsyncTaskCoroutine;

import kotlin.text.StringsKt;

/**
 * 会話選択ダイアログ
 */
public final class ConversationDialogFragment extends DialogFragment {
   // Listener to receive select.
   public interface SelectionListener {
      /**
       * Called when the user closes the dialog with the close button or the back key, not after a
       * selection.
       */
      void onDialogClosed(ConversationDialogFragment fragment);
      /**
       * Called when a row is tapped. The dialog then dismisses itself directly, so onDialogClosed
       * is not called for a selection.
       */
      void onChatbotSelected(DialogScenario chatbot);
   }

   private int     missionId;                             // Mission ID.
   private String  missionUid = "";                       // Mission UID.
   /**
    * These three are plain fields, not arguments, so their setters must run before onCreateDialog
    * reads them.
    */
   private String  description;                           // Mission Description.
   private String  imageUrl;                              // Mission image filepath URL.
   private String  videoUrl;                              // Mission video URL.

   /**
    * This is the same list instance the adapter displays and the fetch task refills, so item click
    * positions index straight into it.
    */
   private final ArrayList<DialogScenario> chatbots = new ArrayList<>();
   private ChatbotListAdapter chatbotAdapter;
   private ChatbotCache chatbotStore;

   private SelectionListener listener;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Bundle args = getArguments();
      // Without arguments, missionId stays 0 and missionUid stays empty, and the fetch URL is then
      // built with 0.
      if (args != null) {
         missionId = args.getInt("mission_id");
         missionUid = args.getString("mission_uid", "");
      }

      FragmentActivity act = getActivity();
      // The adapter and the cache both need the activity. If none is attached, both stay null.
      if (act != null) {
         chatbotAdapter = new ChatbotListAdapter(act, chatbots);
         chatbotStore = new ChatbotCache(act, missionId);
      }

      // The system back handling therefore never cancels the dialog. The key listener in
      // onCreateDialog routes back presses through closeDialog instead.
      setCancelable(false);
   }

   @Override
   public void onDetach() {
      listener = null;
      super.onDetach();
   }

   @Override
   public void onAttach(@NonNull Context context) {
      super.onAttach(context);
      // A listener already set through setListener is kept. Otherwise the parent fragment, or
      // failing that the activity, must implement SelectionListener, or attaching fails with
      // IllegalStateException.
      if (listener == null) {
         Object parent = getParentFragment();
         if (parent == null) parent = getActivity();
         if (!(parent instanceof SelectionListener)) {
            throw new IllegalStateException("Check failed.".toString());
         }
         listener = (SelectionListener)parent;
      }
   }

   /**
    * Notifies the host first and then dismisses. With no listener, as after onDetach, the call
    * does nothing and the dialog stays open.
    */
   private void closeDialog() {
      if (listener != null) {
         listener.onDialogClosed(this);
         dismiss();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // Runs on every resume, so coming back to the screen fetches the list from the server again.
      loadChatbots();
   }

   @NonNull
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog = new Dialog(requireContext());

      final Window window = dialog.getWindow();
      if (window != null) {
         window.getAttributes().windowAnimations = R.style.SemiFullScreenDialogAnimation;
      }

      dialog.setContentView(R.layout.dialog_conversation_selection);

      final FrameLayout layout = dialog.findViewById(R.id.descriptionFrame);

      final TextView descView = dialog.findViewById(R.id.description_text);
      if (descView != null) {
         descView.setText(description);
         descView.setMovementMethod(new ScrollingMovementMethod());
      }

      // 画像を取得できる時は，その画像をセットする．
      // 画像が設定されていない場合は，説明をセットする．
      final ImageView imgView = dialog.findViewById(R.id.description_image);
      if (imgView != null) {
         // A null or blank image URL shows the text description frame. Otherwise the bitmap loaded
         // through DataResetter with the mission UID replaces that frame, so only one of the two
         // is visible.
         if (imageUrl == null || StringsKt.isBlank(imageUrl)) {
            imgView.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
         }
         else {
            final DataResetter loader = new DataResetter(imgView.getContext());
            loader.setMissionUid(missionUid);
            Bitmap bm = loader.loadBitmap(imageUrl);
            imgView.setImageBitmap(bm);
            imgView.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
         }
      }

      // 動画の設定が無い場合は，動画プレーヤをVISIBLEにしない．
      final YouTubePlayerView video = dialog.findViewById(R.id.description_video);
      if (video != null) {
         if (videoUrl == null || videoUrl.isEmpty()) {
            video.setVisibility(View.GONE);
         }
         else {
            video.setVisibility(View.VISIBLE);
            // Registering the player as a lifecycle observer ties it to this fragment's lifecycle.
            getLifecycle().addObserver(video);
            video.initialize(new AbstractYouTubePlayerListener() {
               @Override
               public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                  // videoUrl is expected to be a full YouTube watch-page address; removing that
                  // prefix leaves the bare video id. cueVideo then prepares the video at 0 seconds
                  // without starting playback.
                  String videoId = videoUrl;
                  videoId = StringsKt.replace(videoId, "https://www.youtube.com/watch?v=", "", false);
                  youTubePlayer.cueVideo(videoId, 0f);
               }
            });
         }
      }

      // Chatbotリスト選択
      final ListView listView = dialog.findViewById(R.id.list);
      if (listView != null) {
         listView.setAdapter(chatbotAdapter);

         listView.setOnItemClickListener((parent, v, pos, rowId) -> {
            // pos maps straight into chatbots because the adapter shows that same list.
            DialogScenario chatbot = chatbots.get(pos);

            assert(listener != null);
            listener.onChatbotSelected(chatbot);

            dialog.dismiss();
         });
      }

      // 閉じるボタン
      ImageButton button = dialog.findViewById(R.id.close_button);
      if (button != null) {
         button.setOnClickListener(v -> closeDialog());
      }

      dialog.setOnKeyListener((dlg, keyCode, keyEvent) -> {
         // Only the key-up of back closes the dialog. The key-down returns false and falls to
         // default handling, which cannot cancel a non-cancelable dialog.
         if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            closeDialog();
            return true;
         }
         return false;
      });

      return dialog;
   }

   private void loadChatbots() {
      // Cleared first so the list is empty until the fetch task fills it again.
      chatbots.clear();

      final ArrayList<DialogScenario> aryMission = new ArrayList<>();
      if (aryMission.size() == 0) {
         new ChatbotFetchTask(this).execute();
      }
      else {
         chatbots.addAll(aryMission);
      }
   }

   /**
    * Chatbotリストをサーバーから取得するタスク
    */
   private static final class ChatbotFetchTask extends AsyncTaskCoroutine<String, String> {
      /**
       * Held weakly so a pending request does not keep a destroyed fragment alive. Each callback
       * fetches the fragment again and stops when it is gone.
       */
      private final WeakReference<ConversationDialogFragment> fragmentRef;  // 呼び出し元Fragment
      private final String url;                                             // Mission指定URL
      private final ArrayList<DialogScenario> fetched = new ArrayList<>();

      public ChatbotFetchTask(@NonNull ConversationDialogFragment fragment) {
         this.fragmentRef = new WeakReference<>(fragment);
         // Built once, at construction, from the mission id that onCreate read.
         this.url = "https://service.example/api/v1/chatbot/mission/"
             + getMissionId(fragment)
             + "/list";
      }

      @Override
      protected void onPreExecute() {
         final ConversationDialogFragment parentFragment = fragmentRef.get();
         if (parentFragment == null) return;

         ArrayAdapter<DialogScenario> adapter = getChatbotAdapter(parentFragment);
         assert(adapter != null);
         // Clears the shared chatbots list before the fetch starts.
         adapter.clear();
      }

      @Override
      protected String doInBackground(String... str) {
         final ConversationDialogFragment fragment = fragmentRef.get();
         // Return values: null when the fragment, activity or URL is unavailable; "Failure" for a
         // missing body or success=false; "Error" after an I/O or JSON exception; "Done" only when
         // every entry parsed.
         if (fragment == null) return null;
         final FragmentActivity activity = fragment.getActivity();
         if (activity == null) return null;

         String result = "Error";

         final HttpUrl httpUrl = HttpUrl.parse(url);
         if (httpUrl == null) return null;

         httpUrl.newBuilder().build();

         // The stored API key is sent in the apikey header of a GET request, which is the
         // builder's default method.
         final String apikey = AppPreferences.getApiKey(activity);
         final Request.Builder request = new Request.Builder()
             .url(httpUrl)
             .addHeader("apikey", apikey);

         try {
            final ResponseBody responseBody = ApiClient.getInstance()
                .getHttpClient()
                .newCall(request.build())
                .execute()
                .body();
            if (responseBody == null) return "Failure";

            final String body = responseBody.string();
            final JSONObject obj = new JSONObject(body);
            // Expected shape: an object with a boolean success and, under result, an array named
            // chatbots. Any missing key throws JSONException, and the task ends with "Error".
            if (obj.getBoolean("success")) {
               JSONObject dataObj = obj.getJSONObject("result");
               JSONArray scenarios = dataObj.getJSONArray("chatbots");

               for (int j = 0, scenariosLength = scenarios.length(); j < scenariosLength; j++) {
                  // Each array element is read as a string and parsed again into its own JSON
                  // object before DialogScenario reads it.
                  String s = scenarios.getString(j);
                  JSONObject scn = new JSONObject(s);

                  DialogScenario chatbot = new DialogScenario(scn);
                  // Entries are collected in this task's own list. If a later one fails, the result
                  // is "Error", so nothing is copied, notified or cached.
                  fetched.add(chatbot);
               }

               result = "Done";
            }
            else {
               result = "Failure";
            }
         }
         catch (IOException e) {
            Log.e("ConvDiagFrag::FetchTask", "IOException = " + e.getLocalizedMessage());
            e.printStackTrace();
         }
         catch (JSONException e) {
            Log.e("ConvDiagFrag::FetchTask", "JSONException = " + e.getLocalizedMessage());
            e.printStackTrace();
         }

         return result;
      }

      @Override
      protected void onPostExecute(String result) {
         final ConversationDialogFragment fragment = fragmentRef.get();
         if (fragment == null) return;

         // Any result other than "Done" leaves the list as onPreExecute left it, empty, and leaves
         // the cache untouched.
         if (result != null && result.equals("Done")) {
            ArrayList<DialogScenario> list = getChatbots(fragment);
            // The contents are replaced rather than appended to, so the list holds exactly the
            // fetched entries.
            list.clear();
            list.addAll(fetched);
            ArrayAdapter<DialogScenario> adapter = getChatbotAdapter(fragment);
            assert(adapter != null);
            // The adapter wraps this same list, so notifying it is enough to redraw the rows.
            adapter.notifyDataSetChanged();

            ListCacheManager cache = getChatbotStore(fragment);
            assert(cache != null);
            // The cache receives the newly filled list only after the adapter has been updated.
            cache.save(getChatbots(fragment));
         }
      }

      public static final class Companion {
         private Companion() {}
      }

      public static final Companion Companion = new Companion();
   }

   /**
    * These static accessors let the static ChatbotFetchTask reach private fields of the fragment
    * it holds weakly.
    */
   public static final ChatbotListAdapter getChatbotAdapter(ConversationDialogFragment $this) {
      return $this.chatbotAdapter;
   }

   public static final ChatbotCache getChatbotStore(ConversationDialogFragment $this) {
      return $this.chatbotStore;
   }

   public static final ArrayList getChatbots(ConversationDialogFragment $this) {
      return $this.chatbots;
   }

   public static final String getVideoUrl(ConversationDialogFragment $this) {
      return $this.videoUrl;
   }

   public static final int getMissionId(ConversationDialogFragment $this) {
      return $this.missionId;
   }
   
   /**
    * A listener set here before attach takes precedence over the parent lookup in onAttach.
    * onDetach clears it again.
    */
   public final void setListener(SelectionListener lst) {
      listener = lst;
   }

   public final void setDescription(String desc) {
      description = desc;
   }

   public final void setImageUrl(String url) {
      imageUrl = url;
   }

   public final void setVideoUrl(String url) {
      videoUrl = url;
   }

   public ConversationDialogFragment() {
      super();
   }
}
