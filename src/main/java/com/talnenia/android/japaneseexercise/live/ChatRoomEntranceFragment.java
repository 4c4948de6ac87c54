/*
 * Shows the details of one chat room and lets the user join it while the room is open. onCreate
 * reads roomId, roomName and appId from the arguments and starts GetRoomTask, which fetches the
 * room from the API and stores it in the room field. onActivityCreated sets the title and draws
 * the empty state, and the task's onPostExecute redraws once the room has arrived. updateViews
 * chooses a waiting message, an ended message or the join button from the room's schedule. A join
 * tap goes to the hosting activity, which must implement OnJoinRequestListener and is held between
 * onAttach and onDetach.
 */
package com.talnenia.android.japaneseexercise.live;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.model.room.ChatRoom;
import app.core.AppPreferences;
import app.core.AppUtils;
import okhttp3.HttpUrl;
import okhttp3.Request;
import api.ApiClient;
import support.AsyncTaskCoroutine;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.akademia.missionjapanese.R;

public class ChatRoomEntranceFragment extends Fragment {
    private static final String TAG = ChatRoomEntranceFragment.class.getSimpleName();
    private int roomId;
    private String roomName;
    private int appId;
    /**
     * Copied into the loaded room in onPostExecute; nothing in this class changes it from 0.
     */
    private int position = 0;
    private ChatRoom room;
    /**
     * Shared with GetRoomTask: set in onPreExecute and cleared in onPostExecute, so a second task
     * started while one is running sees it set and skips its request.
     */
    private boolean loading = false;
    private OnJoinRequestListener listener;

    public interface OnJoinRequestListener {
        void onJoinRequested(ChatRoom room);
    }

    @NonNull
    public static ChatRoomEntranceFragment newInstance(int roomId, String roomName, int appId) {
        ChatRoomEntranceFragment fragment = new ChatRoomEntranceFragment();
        final Bundle args = new Bundle();
        args.putInt("roomId", roomId);
        args.putString("roomName", roomName);
        args.putInt("appId", appId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds the fragment weakly so that a running request does not keep a destroyed fragment
     * alive. Each step returns early once the fragment or its activity is gone.
     */
    private static class GetRoomTask extends AsyncTaskCoroutine<String, String> {
        WeakReference<ChatRoomEntranceFragment> fragmentRef;
        /**
         * Set when this task starts while another is loading; doInBackground then returns null, so
         * onPostExecute skips the view update.
         */
        private boolean alreadyLoading = false;

        GetRoomTask(ChatRoomEntranceFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            ChatRoomEntranceFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            if (fragment.loading) {
                alreadyLoading = true;
            }
            fragment.loading = true;
        }

        @Override
        protected String doInBackground(String... strings) {
            ChatRoomEntranceFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return null;
            }
            if (alreadyLoading) {
                return null;
            }
            // For example, roomId 12 gives the path /chat_rooms/12.json, which apiV2Url combines
            // with appId into the full address.
            HttpUrl sourceUrl = HttpUrl.get(
                    AppUtils.apiV2Url(fragment.appId, "/chat_rooms/" + String.valueOf(fragment.roomId) + ".json"))
                    .newBuilder()
                    .build();
            String url = sourceUrl.toString();
            Log.d("ChatRoom::GetRoom", "Source URL: " + url);
            Log.d("ChatRoom::GetRoom", "API KEY set = " + (AppPreferences.getApiKey(fragment.getActivity()) != null));
            Request request = new Request.Builder()
                    .url(sourceUrl)
                    .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
                    .build();
            try {
                String result = ApiClient.getInstance().getHttpClient().newCall(request).execute().body().string();
                JSONObject jsonObject = new JSONObject(result);
                Log.d("ChatRoom::GetRoom", "Result String: " + result);
                // The response must carry a success flag, and data is itself a JSON string that is
                // parsed again to reach chat_room. A missing success key throws JSONException,
                // which is caught below and leaves room null.
                boolean success = jsonObject.getBoolean("success");
                String dataText = "";
                if (jsonObject.has("data")) {
                    dataText = jsonObject.getString("data");
                }
                Log.d("ChatRoom::GetRoom", "Success: " + String.valueOf(success));
                Log.d("ChatRoom::GetRoom", "Data: " + dataText);
                if (success) {
                    JSONObject dataJson = new JSONObject(dataText);
                    fragment.room = ChatRoom.fromJson(dataJson.getJSONObject("chat_room"));
                }
            } catch (IOException e) {
                Log.e("ChatRoom::GetRoom", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("ChatRoom::GetRoom", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (ParseException e) {
                Log.e("ChatRoom::GetRoom", "ParseException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            // Returned even after a caught exception, so the views still refresh and show the
            // empty state when room stayed null.
            return "Done";
        }

        @Override
        protected void onPostExecute(String s) {
            ChatRoomEntranceFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            fragment.loading = false;
            // Null means the task skipped the request, so the views are left as they are.
            if (s != null && s.equals("Done")) {
                if (fragment.room != null) {
                    fragment.room.setPosition(fragment.position);
                }
                fragment.updateViews();
            }
        }
    }

    private boolean canShowRoom() {
        return true;
    }

    /**
     * Does nothing before the view exists; this is why both onActivityCreated and the task call
     * it.
     */
    private void updateViews() {
        final View fragmentView = getView();
        if (fragmentView == null) {
            return;
        }
        TextView timestampText = (TextView)fragmentView.findViewById(R.id.timestamp_text);
        TextView nameText = (TextView)fragmentView.findViewById(R.id.name_text);
        TextView descriptionText = (TextView)fragmentView.findViewById(R.id.description_text);
        View joinButtonContainer = fragmentView.findViewById(R.id.join_button_container);
        Button joinButton = (Button)fragmentView.findViewById(R.id.join_button);
        TextView inRoomUsersText = (TextView)fragmentView.findViewById(R.id.in_room_users_text);
        TextView expiredText = (TextView)fragmentView.findViewById(R.id.expired_text);
        TextView availableVersionText = (TextView)fragmentView.findViewById(R.id.available_version_text);
        // No room yet, or loading failed: clear the schedule text and hide the name, the
        // description, the join area and both messages.
        if (room == null) {
            timestampText.setText("");
            nameText.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
            joinButtonContainer.setVisibility(View.GONE);
            expiredText.setVisibility(View.GONE);
            availableVersionText.setVisibility(View.GONE);
        } else {
            room.bindSchedule(timestampText);
            room.bindName(nameText);
            nameText.setVisibility(View.VISIBLE);
            room.bindDescription(descriptionText);
            inRoomUsersText.setVisibility(View.GONE);
            if (canShowRoom()) {
                availableVersionText.setVisibility(View.GONE);
                // Upcoming is checked before ended, so a room that reports both shows the wait
                // message.
                if (room.isUpcoming()) {
                    joinButtonContainer.setVisibility(View.GONE);
                    expiredText.setVisibility(View.VISIBLE);
                    expiredText.setText(R.string.chat_room_wait_until_start_time);
                } else if (room.isEnded()){
                    joinButtonContainer.setVisibility(View.GONE);
                    expiredText.setVisibility(View.VISIBLE);
                    expiredText.setText(R.string.chat_room_usage_time_passed);
                } else {
                    joinButtonContainer.setVisibility(View.VISIBLE);
                    joinButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onJoinRequested(room);
                            }
                        }
                    });
                    expiredText.setVisibility(View.GONE);
                    // The count line is shown only when there is at least one active user; for 3
                    // users the message is formatted with 3.
                    int userCount = room.getActiveUsers().size();
                    if (userCount > 0) {
                        inRoomUsersText.setText(getString(R.string.chat_room_in_room_users_message, userCount));
                        inRoomUsersText.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                joinButtonContainer.setVisibility(View.GONE);
                expiredText.setVisibility(View.GONE);
                availableVersionText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title comes from the roomName argument, so it can be set before the room has loaded.
        getActivity().setTitle(roomName);
        updateViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnJoinRequestListener; any other host throws when the
        // fragment attaches.
        if (context instanceof OnJoinRequestListener) {
            listener = (OnJoinRequestListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            roomId = getArguments().getInt("roomId");
            roomName = getArguments().getString("roomName");
            appId = getArguments().getInt("appId");
            // The fetch starts only when arguments exist; without them the fields keep 0 and null
            // and no room is loaded.
            new ChatRoomEntranceFragment.GetRoomTask(this).execute(new String[0]);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_chat_room_entrance, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a tap after detaching does not reach the old activity; the click handler
        // checks for null.
        listener = null;
    }
}
