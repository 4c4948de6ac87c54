/*
 * End-to-end test of a lounge visit. Entering logs a join on the stub server, and a TestMember
 * then joins. Text, a camera picture and an action button's post from the app each reach that
 * member. Its own text shows in the app's timeline and its action plays a sound. Sounds are caught
 * by a local broadcast receiver on "CHAT_ROOM_PLAY_SOUND". Leaving with Back logs a leave. The
 * timeline helper binds every adapter row into a fresh view holder and gathers the visible texts;
 * LiveTimedRoomTest reuses it.
 */
package com.talnenia.android.japaneseexercise.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.akademia.missionjapanese.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest extends AppTestBase {

    /** MediaStore.Images.Media as a device has it: getBitmap decodes the file at the address (Robolectric's hands a blank for any). */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingImagesMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The stream is closed by try-with-resources after decoding; decodeStream returns null
            // when the bytes are not an image.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * NATIVE graphics mode gives real pixel data for the JPEG round trip checked below, and the
     * shadow lets the app decode the camera file.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = DecodingImagesMedia.class)
    public void enteringJoinsShowsTheMembersAndPostsReachTheOtherMember() throws Exception {
        String me = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        int lounge = server.addLounge(appId, "Lobby", "Talk with anyone");
        server.setRoomDetails(lounge, "Welcome to the lobby!", "");
        server.addAction(lounge, "wave", "Wave", "Hello!", "https://service.example/sounds/wave.mp3");
        List<String> sounds = new ArrayList<>();

        try (ActivityController<ChatRoomActivity> rooms = LiveScreens.rooms(server, me, appId)) {
            ChatRoomFragment room = LiveScreens.enter(rooms.get(), "Lobby");
            // After entry the room log holds exactly one entry, the user's id followed by ":join".
            waitFor(() -> server.roomLog(lounge).equals(List.of(server.userId(me) + ":join")));
            // Records each broadcast's "sound" extra; the list is cleared before each sound check
            // so earlier sounds do not count.
            LocalBroadcastManager.getInstance(rooms.get()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    sounds.add(intent.getStringExtra("sound"));
                }
            }, new IntentFilter("CHAT_ROOM_PLAY_SOUND"));

            TestMember hanako = new TestMember("hanako-peer", "Hanako");
            hanako.join(server.roomToken(lounge));
            RecyclerView avatars = room.requireView().findViewById(R.id.avatars_container);
            waitFor(() -> avatars.getAdapter().getItemCount() == 2);
            TextView count = room.requireView().findViewById(R.id.numParticipantsText);
            // The participant count text must be the formatted string for 2.
            assertEquals(rooms.get().getString(R.string.chat_room_number_of_participants_message, 2), count.getText().toString());

            // a text from the app reaches the other member
            EditText comment = room.requireView().findViewById(R.id.comment_edit_text);
            comment.setText("こんにちは");
            room.requireView().findViewById(R.id.send_comment_button).performClick();
            waitFor(() -> !hanako.receivedOf("post_timeline").isEmpty());
            JSONObject posted = hanako.receivedOf("post_timeline").get(0);
            assertEquals("MESSAGE", posted.getString("type"));
            assertEquals("こんにちは", posted.getJSONObject("data").getString("message"));
            assertEquals("learner", posted.getJSONObject("data").getString("name"));

            // a picture taken with the camera app, into the file the app names, reaches the other
            // member after the confirmation
            room.requireView().findViewById(R.id.timeline_select_image_button).performClick();
            // The image button starts a chooser for a result; its first initial intent is the
            // camera intent, and that intent's EXTRA_OUTPUT names the file the app will read.
            Intent chooser = shadowOf(rooms.get()).getNextStartedActivityForResult().intent;
            Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(200, 40, 40));
            // The test plays the camera app by writing a 40x30 JPEG into that file.
            try (OutputStream file = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
                picture.compress(Bitmap.CompressFormat.JPEG, 100, file);
            }
            // A RESULT_OK with no data makes the app read the named file; the confirmation
            // dialog's positive button then sends the picture.
            shadowOf(rooms.get()).receiveResult(chooser, Activity.RESULT_OK, null);
            idle();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> hanako.receivedOf("post_timeline").size() == 2);
            String image = hanako.receivedOf("post_timeline").get(1).getJSONObject("data").getString("image");
            // The image arrives as a data URI; the Base64 JPEG is everything after the first
            // comma, and with no comma indexOf gives -1, so the whole string is decoded.
            byte[] jpeg = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT);
            Bitmap received = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(List.of(40, 30), List.of(received.getWidth(), received.getHeight()));
            int pixel = received.getPixel(20, 15);
            // JPEG is lossy, so the centre pixel (20, 15) only needs to lie within a summed
            // channel distance of 15 from (200, 40, 40).
            assertTrue(Math.abs(Color.red(pixel) - 200) + Math.abs(Color.green(pixel) - 40) + Math.abs(Color.blue(pixel) - 40) < 15);

            // the other member's text and image reach the app's timeline with its name
            hanako.send("post_timeline", new JSONObject().put("type", "MESSAGE").put("date", "2026-12-16T10:00:00Z")
                    .put("data", new JSONObject().put("message", "はじめまして").put("name", "Hanako").put("avatar", "")));
            waitFor(() -> timeline(room).contains("はじめまして"));
            assertTrue(timeline(room).contains("Hanako"));

            // an action button: its action reaches the other member, and the app's own avatar
            // shows its balloon and plays its sound
            sounds.clear();
            // The keyboard toggle swaps the text input for the grid of action buttons, one per
            // action added on the server.
            room.requireView().findViewById(R.id.keyboard_toggle_button).performClick();
            idle();
            android.widget.GridView buttons = room.requireView().findViewById(R.id.action_buttons_view);
            waitFor(() -> buttons.getChildCount() == 1);
            android.widget.Button wave = buttons.getChildAt(0).findViewById(R.id.button);
            assertEquals("Wave", wave.getText().toString());
            wave.performClick();
            waitFor(() -> !hanako.receivedOf("post_action").isEmpty());
            JSONObject action = hanako.receivedOf("post_action").get(0).getJSONObject("action");
            assertEquals("https://service.example/sounds/wave.mp3", action.getString("sound"));
            waitForWithDelays(() -> sounds.contains("https://service.example/sounds/wave.mp3"));
            // The app's own action shows its "Hello!" balloon in the timeline as well as playing
            // its sound.
            assertTrue(timeline(room).contains("Hello!"));

            // the other member's action plays its sound in the app too
            sounds.clear();
            hanako.send("post_action", new JSONObject().put("date", "2026-12-16T10:01:00Z").put("action", action));
            waitForWithDelays(() -> sounds.contains("https://service.example/sounds/wave.mp3"));

            // leaving with Back, once confirmed, logs the leave and tells the other member
            LiveScreens.leave(rooms.get());
            // The last log entry, not the only one, must be the leave, since the join came first.
            waitFor(() -> server.roomLog(lounge).get(server.roomLog(lounge).size() - 1).equals(server.userId(me) + ":leave"));
            assertTrue(LiveScreens.shown(rooms.get()) instanceof ChatRoomEntranceFragment);
        }
    }

    /** The texts of the room's timeline rows, each row drawn by the timeline's adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<String> timeline(ChatRoomFragment room) {
        RecyclerView list = room.requireView().findViewById(R.id.timeline_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position rather than reading laid-out
            // children, so rows off screen are included.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            collect(holder.itemView, texts);
        }
        return texts;
    }

    private static void collect(android.view.View view, List<String> texts) {
        // Walks the tree depth-first, taking each TextView that is itself VISIBLE; a parent's
        // visibility is not checked, so a visible TextView inside a hidden group still counts.
        if (view instanceof TextView && view.getVisibility() == android.view.View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
