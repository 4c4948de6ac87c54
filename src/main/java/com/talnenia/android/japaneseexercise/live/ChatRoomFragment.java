/*
 * Runs one live video chat room screen: it joins a media room, shows a timeline of messages,
 * images, action stamps and room notices, and lets the user post to that timeline. Setup is a
 * chain. onCreate restores the saved per-room settings, audio state and sounds. onCreateView
 * builds the views and starts the profile request. The profile reply leads to the permission
 * check, then startPeer. The PeerManager callback onPeerOpen creates the PeerRoomController that
 * joins the room, and onJoined logs the entry to the server. For rooms with a schedule, two timers
 * drive a once-per-second countdown and a ping every minute; a ping answer can set errorMessage,
 * which closes the room. Several anonymous listeners and background tasks read and write the same
 * fields, mainly timelineItems, the mute flags, roomClosed and errorMessage. onDestroy undoes what
 * onCreate and onCreateView set up.
 */
package com.talnenia.android.japaneseexercise.live;

import camera.CameraToUse;
import member.Member;
import member.ViewMode;

import controller.TranslationController;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import support.AsyncTaskCoroutine;

import androidx.loader.content.AsyncTaskLoader;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.talnenia.android.japaneseexercise.support.client.webservice.JEWebService;
import com.talnenia.android.japaneseexercise.support.client.webservice.WebServiceResponse;

import app.model.room.ChatRoom;

import app.chat.model.ActionButtonItem;
import app.chat.model.ChatAction;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.BaseDrawerActivity;

import app.chat.timeline.ImageItem;
import app.chat.timeline.RoomExpirationItem;
import app.chat.timeline.RoomJoinItem;
import app.chat.timeline.TextMessageItem;
import app.chat.timeline.TimelineItem;
import app.chat.timeline.UserItem;
import app.chat.timeline.WelcomeMessageItem;

import app.chat.holder.MarginDecoration;

import app.peer.MessageSender;
import app.peer.PeerManager;
import app.peer.PeerRoomController;

import io.skyway.Peer.Browser.MediaConstraints;
import io.skyway.Peer.Peer;
import io.skyway.Peer.PeerOption;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

import settings.TranslationSettingsDialogFragment;

import app.translate.Language;
import app.translate.TranslationResult;

import app.chat.adapter.ChatRoomPagerAdapter;
import app.chat.adapter.TimelineAdapter;

import app.translate.loader.TranslationLoader;

/**
 * Fragment for one room, created through newInstance so that onCreate can read the room and app id
 * from its arguments. It is also the callback target for the peer, the room controller, the
 * timeline adapter, back handling and translation, so each of these calls back into the same
 * shared fields.
 */
public class ChatRoomFragment extends Fragment
    implements PeerManager.PeerCallback
    , PeerRoomController.RoomListener
    , TimelineAdapter.TimelineListener
    , BaseDrawerActivity.BackHandler
    , TranslationController.Listener {

    private final static String TAG = ChatRoomFragment.class.getSimpleName();

    /**
     * Remaining-time marks in seconds, largest first and ending in 0. The countdown adds a
     * timeline notice each time the time left drops below a mark it has not yet passed.
     */
    private static final int[] COUNTDOWN_THRESHOLDS = new int[] {
        60 * 60,    // 1 hour
        30 * 60,    // 30 minutes
        15 * 60,    // 15 minutes
        10 * 60,    // 10 minutes
        5 * 60,     // 5 minutes
        3 * 60,     // 3 minutes
        60,         // 1 minute
        0,          // Expired
    };

    /**
     * Request code passed with the image chooser; onActivityResult handles only results carrying
     * this code.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1000;
    /**
     * Menu item id of the translation settings entry that showTimelineMenu adds to the popup and
     * that handleTimelineMenuItem checks.
     */
    private static final int IDM_TRANSLATION_SETTINGS = 2;
    /**
     * Allowed comment length, inclusive, in chars. The maximum also sets the input filter and the
     * counter start value, and 90% of it, rounded up (144), is where the counter turns to the
     * warning colour.
     */
    private static final int FORUM_MESSAGE_WORDS_MINIMUM_LENGTH = 1;
    private static final int FORUM_MESSAGE_WORDS_MAXIMUM_LENGTH = 160;

    /**
     * Local media toggles. micMuted starts true, so the microphone is off when the room is joined.
     * Only videoMuted is restored from preferences, in onCreate.
     */
    private boolean videoMuted = false;
    private boolean micMuted = true;
    private boolean speakerMuted = false;
    /**
     * Set by createConstraints when no video can be sent, either because the device has no camera,
     * it runs on the emulator, or the room mode has no video. It disables the camera menu item and
     * makes the camera toggle do nothing.
     */
    private boolean videoDisabled = false;

    /**
     * Set once the room is left or has failed, so that later errors, ping answers and back presses
     * no longer show dialogs or try to leave again.
     */
    private boolean roomClosed = false;
    /**
     * Cleared by onInputBlocked; while it is false the keyboard toggle skips the panel animation
     * and showKeyboard only moves focus without opening the soft keyboard.
     */
    private boolean keyboardEnabled = true;
    private ViewMode cameraMode = ViewMode.CONTAIN;
    private CameraToUse cameraToUse = CameraToUse.FRONT;

    private ChatRoom room;
    private WebServiceResponse.ProfileResponse.Profile profile;
    private LinearLayout commentControls;
    private Button showLatestButton;
    /**
     * Timeline size when the user last reached the newest items; the "show latest" button is
     * visible only while the current size differs from it.
     */
    private int lastItemCount;
    private LinearLayout autoTranslationIndicator;
    private TextView autoTranslationText;
    /**
     * Loaded per room in onCreate and changed in the translation settings dialog; the right-hand
     * language the adapter receives is autoTranslateLanguage only while this is true.
     */
    private boolean autoTranslationEnabled;
    private Language autoTranslateLanguage;
    /** The stored auto-translation language, resolved once the room's languages are loaded. */
    private String autoTranslateTo;
    /**
     * Language used for the timeline's left action. resolveLanguages sets it from the device
     * locale, overridden by the profile locale when known, and onItemActionClicked replaces it.
     */
    private Language deviceLanguage;
    /**
     * True only after the translation loader reported at least one language; it controls the
     * translation menu entry, the menu button and canLoadMore.
     */
    private boolean translationAvailable;
    private ImageButton timelineMenusButton;
    private TextView countDownText;
    private Timer countDownTimer;
    /**
     * Index into COUNTDOWN_THRESHOLDS of the last mark already announced, starting at -1 so the
     * first mark reached is announced too.
     */
    private int thresholdIndex = -1;
    private Timer pingTimer;
    /**
     * Number of failed pings in a row; a successful ping answer resets it, and the third failure
     * sets errorMessage.
     */
    private int pingFailureCount = 0;
    /**
     * Message that makes showErrorDialog close the room. It is left null until a ping reports
     * out-of-hours or denied access, or pings fail three times.
     */
    private String errorMessage;
    private TextView participantsText;
    private RelativeLayout progressBlock;

    private List<ChatAction> actionBundles;
    private ViewPager actionButtonsPager;
    private ImageButton keyboardToggleButton;

    private OnInteractionListener listener;
    private PeerManager peer;
    private PeerRoomController mediaConnection;
    private RecyclerView avatarsView;
    private int appId;
    private RecyclerView timelineView;
    /**
     * Timeline data, created in onCreateView and handed to the TimelineAdapter as the same list,
     * so every change here must be followed by a notify call on the adapter.
     */
    private List<TimelineItem> timelineItems;
    private Button sendCommentButton;
    private ImageButton selectImageButton;
    private EditText commentInput;
    private TextView commentCounter;
    private ImageView commentCounterInfo;
    /**
     * Current comment text, kept in step with the input by the text watcher and read by
     * validateComment and submitComment; it starts as "" so its length can always be read.
     */
    private String commentText;

    private Handler mainHandler;
    private Thread workerThread;
    private SoundPool soundPool;
    /**
     * Maps a sound key, either a built-in name or an action's sound URL, to its SoundPool sample
     * id. A null value means a download is still pending. It is a synchronized map because the
     * loader tasks write to it.
     */
    private Map<String, Integer> soundIds;
    /**
     * Audio mode and speakerphone state found when the screen opened, restored in onDestroy after
     * configureAudio changed them.
     */
    private int savedAudioMode;
    private boolean savedSpeakerphoneOn;

    private GestureDetector gestureDetector;

    /**
     * Local broadcast receivers registered in initSounds and bindActionViews and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver soundReceiver;
    private BroadcastReceiver chatActionReceiver;

    /**
     * File URI the camera app is asked to write to. It is null when no capture file is waiting,
     * and it is cleared once the image is read or the capture is cancelled.
     */
    private Uri cameraImageUri;

    private float zoomMax = 1000;
    private float zoomMin = 0;
    private float zoomStep = 100;
    private float zoomCurrent = zoomMin;

    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean initialized = false;

    // ヘッドセットの抜き差し状態を受け取るためのレシーバ
    // イヤフォンを抜いた場合はスピーカーに強制的に出力先を変更し、イヤフォンを挿入した場合は受話口に出力先を強制的に変更する
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unplugging (state 0) calls setSpeakerphone(false), which turns the loudspeaker on;
            // plugging in (state > 0) calls setSpeakerphone(true), which turns it off.
            String action = intent.getAction();
            if (action == null) return; // アクションを取得できない場合は何もしない
            switch (action) {
                case Intent.ACTION_HEADSET_PLUG:
                    Log.d(TAG, "Intent.ACTION_HEADSET_PLUG");
                    // state is 0 when unplugged and positive when plugged. The -1 default for a
                    // missing extra matches neither branch. ACTION_HEADSET_PLUG is a sticky
                    // broadcast, so registering in onCreate delivers the current state at once.
                    int state = intent.getIntExtra("state", -1);
                    if (state == 0) {
                        Log.d(TAG, "headset is plugged out");
                        setSpeakerphone(false); // イヤフォンが抜かれた場合はスピーカーに変更（受話口を無効にする）
                    } else if (state > 0) {
                        Log.d(TAG, "headset is plugged in");
                        setSpeakerphone(true); // イヤフォンが挿入された場合は受話口に変更（スピーカーを無効にする）
                    }
                    break;
            }
        }
    };

    /**
     * Hides the action panel whatever its current state. It returns at once if the panel is
     * already GONE. With animation, the height shrinks to 0 over 250 ms and the panel is hidden
     * and the emoji icon restored only when the animation ends; without it, both happen at once.
     * In both cases the timeline touch listener is removed straight away.
     */
    private void setActionPanel(boolean needsAnimation) {
        if ( actionButtonsPager.getVisibility() == View.GONE )
            return;

        if ( needsAnimation ) {
            // Starts from the panel's current height, which showActionPanel set to 40% of the
            // screen.
            ValueAnimator va = ValueAnimator.ofInt(actionButtonsPager.getLayoutParams().height, 0);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams param = actionButtonsPager.getLayoutParams();
                    param.height = value;
                    actionButtonsPager.setLayoutParams(param);
                }
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    actionButtonsPager.setVisibility(View.GONE);
                    keyboardToggleButton.setImageResource(R.drawable.baseline_emoji_emotions_white_24);
                }
            });
            va.setDuration(250);
            va.start();
        } else {
            actionButtonsPager.setVisibility(View.GONE);
            keyboardToggleButton.setImageResource(R.drawable.baseline_emoji_emotions_white_24);
        }
        clearTouchListener();
    }

    /**
     * Dispatches popup menu picks by item id; only the translation settings entry exists, and any
     * other id is ignored.
     */
    private void handleTimelineMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case IDM_TRANSLATION_SETTINGS:
                openTranslationSettings();
                break;
        }
    }

    private void hideActionPager() {
        setActionPanel(true);
    }

    /**
     * Does nothing before the room controller exists. COVER fills the own camera tile and every
     * other mode does not; the choice is also sent to the room so other members can show it the
     * same way.
     */
    private void applyCameraScaleMode() {
        if (mediaConnection == null) return;
        boolean isFilling = cameraMode == ViewMode.COVER;
        mediaConnection.setMyCameraFilling(isFilling);
        MessageSender.sendCameraModeChange(mediaConnection.getRoomInstance(), isFilling);
    }

    /**
     * Wires up the action panel. Action buttons report taps by local broadcast
     * "CHAT_ROOM_ACTION_BUTTON", each of which is sent to the room. The toggle button swaps
     * between panel and keyboard. Both the toggle and the pager start hidden, and the toggle is
     * shown by updateActionPager only if actions were loaded.
     */
    private void bindActionViews(View view) {
        // アクションボタン受信のブロードキャストを受け取る
        chatActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries the tapped ActionButtonItem under "action";
                // postTimelineItem ignores it while no room controller exists.
                ActionButtonItem action = intent.getParcelableExtra("action");
                postTimelineItem(action);
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
            chatActionReceiver
            , new IntentFilter("CHAT_ROOM_ACTION_BUTTON")
        );

        keyboardToggleButton = view.findViewById(R.id.keyboard_toggle_button);
        keyboardToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "toggle keyboard");
                // Panel hidden: when the keyboard is allowed, the panel slides in, otherwise the
                // keyboard is closed and the panel appears at once. Panel shown: it is hidden
                // without animation and the keyboard takes its place.
                if (isActionPagerHidden()) {
                    boolean needsAnimation = isKeyboardEnabled();
                    if ( ! needsAnimation ) {
                        hideKeyboard();
                    }
                    showActionPanel(needsAnimation);
                } else {
                    setActionPanel(false);
                    showKeyboard();
                }
            }
        });
        keyboardToggleButton.setVisibility(View.GONE);

        actionButtonsPager = view.findViewById(R.id.action_buttons_pager);
        actionButtonsPager.setVisibility(View.GONE);

        // The task starts loading itself in its constructor, so no further call is needed.
        new ActionsLoadTask(this);
    }

    // region Sounds

    private void initSounds() {
        // Other components ask for sounds by local broadcast "CHAT_ROOM_PLAY_SOUND" with the sound
        // key in the "sound" extra.
        soundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String sound = intent.getStringExtra("sound");
                playSound(sound);
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
            soundReceiver
            , new IntentFilter("CHAT_ROOM_PLAY_SOUND")
        );

        // USAGE_GAME with speech content, so the effects are played as game sounds rather than on
        // the call stream used for the chat audio.
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
        soundPool = new SoundPool.Builder()
            .setAudioAttributes(attributes)
            .build();
        // 効果音のロード結果をログに出す
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Log.d(TAG, "sampledId: " + sampleId);
                Log.d(TAG, "status: " + status);
            }
        });
        // Created before the assets are read so that both built-in entries and later downloads go
        // into the same map.
        soundIds = Collections.synchronizedMap(new HashMap<String, Integer>());

        AssetManager am = getContext().getAssets();
        try {
            // Each descriptor is closed right after load, as SoundPool.load has already taken what
            // it needs from it. An IOException for the first file also skips the second, leaving
            // both keys unset, and playSound then only logs a warning for them.
            AssetFileDescriptor fd = am.openFd("audios/chatroom/door-open1.mp3");
            int sampleId = soundPool.load(fd, 1);
            fd.close();
            // 組み込み音を登録
            soundIds.put("SOUND_JOINED", sampleId);

            fd = am.openFd("audios/chatroom/door-close2.mp3");
            sampleId = soundPool.load(fd, 1);
            fd.close();
            // 組み込み音を登録
            soundIds.put("SOUND_LEFT", sampleId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void unregisterSoundReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(soundReceiver);
    }

    /**
     * Starts one download per distinct, non-empty sound URL of the loaded actions. It returns
     * early if initSounds has not run, and it is called from ActionsLoadTask after actionBundles
     * was filled.
     */
    private void preloadActionSounds() {
        if (soundPool == null) return;
        if (soundIds == null) return;

        for ( ChatAction bundle : actionBundles ) {
            for ( ActionButtonItem item : bundle.getActions() ) {
                String soundUrl = item.getSoundUrl();
                if ( soundUrl == null || TextUtils.isEmpty(soundUrl)) continue;
                if (soundIds.containsKey(soundUrl)) continue;

                // 必要な効果音をあらかじめ取得しておく
                soundIds.put(soundUrl, null);       // いったんnullで準備し、遅延でサウンドをロードして書き換える
                new SoundDownloadTask(this, soundUrl);
            }
        }
    }

    /**
     * Plays a pooled sound at full volume, with no loop and at normal rate. It stays silent when
     * the speaker is muted, when the pool is not set up, and when the key is unknown or still
     * downloading.
     */
    private void playSound(String sound) {
        if (speakerMuted) {
            // スピーカーミュートの場合、効果音を鳴らさない
            return;
        }

        if (soundPool == null) return;
        if (soundIds == null) return;

        Integer soundId = soundIds.get(sound);
        if (soundId == null) {
            Log.w(TAG, "Pooled sound is not found: " + sound);
            return;
        }
        soundPool.play(soundId, 1.00f, 1.00f, 0, 0, 1.0f);
    }

    /**
     * Replaces the pending null entry for this URL with the id of the downloaded file, after which
     * playSound can use it.
     */
    private void loadSoundFile(String sound, File file) {
        int sampleId = soundPool.load(file.getPath(), 1);
        soundIds.put(sound, sampleId);
    }

    /**
     * Creates an empty temp file in the app cache whose name starts with the last path segment of
     * the URL. Returns null if the file cannot be created.
     */
    private File createCacheFile(String soundUrl) {
        File outputFile = null;
        try {
            outputFile = File.createTempFile(
                Uri.parse(soundUrl).getLastPathSegment(),
                null,
                getContext().getCacheDir()
            );
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outputFile;
    }

    // endregion Sounds

    public ChatRoomFragment() {
    }

    /**
     * The arguments are the only source of room and appId, read back in onCreate under the keys "room"
     * and "appId".
     */
    public static ChatRoomFragment newInstance(ChatRoom room, int appId) {
        // For example, newInstance(room, 3) stores the room as a Parcelable and 3 as an int, and
        // onCreate reads both back.
        ChatRoomFragment fragment = new ChatRoomFragment();
        Bundle args = new Bundle();
        args.putParcelable("room", room);
        args.putInt("appId", appId);
        fragment.setArguments(args);
        return fragment;
    }

    // region States

    private boolean isActionPagerHidden() {
        return actionButtonsPager.getVisibility() == View.GONE;
    }

    private boolean isKeyboardEnabled() {
        return keyboardEnabled;
    }


    private boolean isMainThread() {
        // Compares with the activity's main looper thread; getActivity must be non-null when this
        // is called.
        return Thread.currentThread().equals(getActivity().getMainLooper().getThread());
    }

    private boolean isTimelineAtTop() {
        // With -1 the check asks whether the list can still scroll toward its start; this view
        // lays out in reverse.
        return ! timelineView.canScrollVertically(-1);
    }

    private boolean isAtBottom() {
        return ! timelineView.canScrollVertically(1);
    }

    // endregion States

    // region Dialogs

    private void openCameraSettings() {
        // The dialog starts from the current camera mode and camera. Each change is saved to this
        // room's preferences and applied to the live call straight away.
        CameraSettingsDialogFragment dialogFragment = CameraSettingsDialogFragment.newInstance(cameraMode, cameraToUse);
        dialogFragment.setListener(new CameraSettingsDialogFragment.CameraSettingsListener() {
            @Override
            public void onCameraModeChanged(ViewMode newMode) {
                cameraMode = newMode;
                SharedPreferences.Editor editor = getRoomPreferencesEditor(room);
                editor.putString("cameraMode", newMode.getValue());
                editor.apply();

                applyCameraScaleMode();
            }

            @Override
            public void onCameraToUseChanged(CameraToUse newFacing) {
                Log.d(TAG, "==== cameraToUseOnChange ====");
                // Picking the camera already in use does nothing, which avoids a needless stream
                // replacement.
                if (cameraToUse == newFacing) return;
                cameraToUse = newFacing;

                SharedPreferences.Editor editor = getRoomPreferencesEditor(room);
                editor.putString("cameraToUse", newFacing.getValue());
                editor.apply();

                // カメラを切り替える
                replaceMediaStream();

                // ミュート状態を再送信する
                syncMediaToggles();
            }

        });
        dialogFragment.show(getActivity().getSupportFragmentManager(), "ChatRoomCameraSettingsDialogFragment");
    }

    /**
     * Offers one chooser covering a JPEG/PNG document picker and, when a capture file can be
     * prepared, the camera. If the temp file cannot be made, a toast is shown and only the picker
     * is offered. onActivityResult receives the result under REQUEST_IMAGE_CAPTURE.
     */
    private void launchImagePicker() {
        Intent takePictureIntent = null;

        try {
            File temp = createTempImageFile("camera", ".jpg");
            // Only the unused unique path is kept: the empty file is removed and the camera app is
            // asked to write its image there.
            temp.delete(); // 最初にファイルを削除してからUriを取得する
            cameraImageUri = Uri.fromFile(temp);
            Log.d(TAG, "camera file uri: " + cameraImageUri.toString());

            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        } catch(Exception e) {
            Toast.makeText(getContext(), "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
        }

        Intent selectPictureIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        selectPictureIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // The type is set wide and then narrowed by EXTRA_MIME_TYPES, so only JPEG and PNG
        // documents can be picked.
        selectPictureIntent.setType("*/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        selectPictureIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        Intent chooserIntent = Intent.createChooser(selectPictureIntent, "Select Image");

        // camera intent
        if (takePictureIntent != null) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePictureIntent });
        }

        startActivityForResult(chooserIntent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Builds the timeline popup on each tap. The translation settings entry is present only while
     * translation is available, so without it the popup is empty.
     */
    private void showTimelineMenu(View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                handleTimelineMenuItem(item);
                return true;
            }
        });

        if (translationAvailable) {
            MenuItem translationItem = popup.getMenu().add(0, IDM_TRANSLATION_SETTINGS, 0, R.string.chat_room_timeline_menu_item_translation_settings);
            translationItem.setIcon(R.drawable.baseline_g_translate_black_24);
        }

        popup.show();
    }

    /**
     * The dialog opens with the current settings. Each change is stored in this room's preferences
     * under the keys onCreate reads, and the blinking indicator is refreshed to match.
     */
    private void openTranslationSettings() {
        TranslationSettingsDialogFragment dialog = TranslationSettingsDialogFragment.newInstance(autoTranslationEnabled, autoTranslateLanguage);
        dialog.setListener(new TranslationSettingsDialogFragment.Listener() {
            @Override
            public void onAutoTranslationChanged(boolean enabled) {
                autoTranslationEnabled = enabled;
                SharedPreferences.Editor editor = getRoomPreferencesEditor(room);
                editor.putBoolean("autoTranslationEnabled", enabled);
                editor.apply();

                updateAutoTranslationIndicator();
            }

            @Override
            public void onLanguageChanged(Language language) {
                autoTranslateLanguage = language;
                SharedPreferences.Editor editor = getRoomPreferencesEditor(room);
                editor.putString("autoTranslateTo", language.getCode());
                editor.apply();

                updateAutoTranslationIndicator();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "TranslationSettingsDialogFragment");
    }

    // endregion Dialogs

    // region API Requests

    private void sendPing() {
        // A new task per ping; the empty array is its unused parameter list.
        new PingTask(this).execute(new String[0]);
    }

    // endregion API Requests

    private void fetchProfile() {
        // The profile request is signed with the stored API key. On a successful response the
        // profile is stored, then camera permissions are checked, which can start the peer, and
        // the languages are resolved again with the profile locale. A non-successful response does
        // nothing, and a network failure shows an alert.
        retrofit2.Retrofit apiServer = new retrofit2.Retrofit.Builder()
            .client(ApiClient.getInstance().getHttpClient())
            .baseUrl("https://service.example/api/v1/")
            .addConverterFactory(converter.JsonConverterFactory.create())
            .build();

        JEWebService service = apiServer.create(JEWebService.class);
        retrofit2.Call<WebServiceResponse.ProfileResponse> requestCall = service.getProfile(AppPreferences.getApiKey(getActivity()));

        requestCall.enqueue(new retrofit2.Callback<WebServiceResponse.ProfileResponse>() {
            @Override
            public void onResponse(retrofit2.Call<WebServiceResponse.ProfileResponse> call, retrofit2.Response<WebServiceResponse.ProfileResponse> response) {
                if ( response.isSuccessful() ) {
                    WebServiceResponse.ProfileResponse body = response.body();
                    WebServiceResponse.ProfileResponse.Profile profile = body.result;
                    Log.d(TAG, "logged in user's ID: " + profile.id);

                    ChatRoomFragment.this.profile = profile;
                    // startPeer builds the peer id from profile.id, so the profile has to be
                    // stored before this call.
                    ensureCameraPermissions();
                    resolveLanguages();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<WebServiceResponse.ProfileResponse> call, Throwable t) {
                t.printStackTrace();
                new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("No internet connection, please check your internet connection and try again.")
                    .setPositiveButton("OK", (dialog, which) -> {})
                    .create()
                    .show();
            }
        });
    }

    // region Updates

    private void updateParticipantMedia(Member participant) {
        // Only join notices whose user id equals the member's peer id take the new name, and each
        // one changed is refreshed in the list.
        int size = timelineItems.size();
        for ( int i = 0; i < size; i++ ) {
            TimelineItem item = timelineItems.get(i);
            if ( item instanceof RoomJoinItem ) {
                RoomJoinItem joinItem = (RoomJoinItem) item;
                if ( joinItem.getUserId().equals(participant.getPeerId()) ) {
                    joinItem.setUserName(participant.getName());
                    timelineView.getAdapter().notifyItemChanged(i);
                }
            }
        }
    }

    private void updateShowLatestButton() {
        // For example, with lastItemCount 12 and 14 items, two newer items are unseen and the
        // button shows.
        showLatestButton.setVisibility(lastItemCount == timelineItems.size() ? View.GONE : View.VISIBLE);
    }

    /**
     * Hidden and stopped when auto translation is off or no target language is known. Otherwise it
     * shows the language name and blinks: alpha 1 to 0 over one second, then back, without end.
     */
    private void updateAutoTranslationIndicator() {
        if ( ! autoTranslationEnabled || autoTranslateLanguage == null ) {
            autoTranslationIndicator.setVisibility(View.GONE);
            // Stops any running blink so the hidden view does not keep animating.
            autoTranslationIndicator.clearAnimation();
            return;
        }

        String languageName = autoTranslateLanguage.getDisplayName(getContext());
        String message = getString(R.string.auto_translation_message, languageName);
        autoTranslationText.setText(message);

        autoTranslationIndicator.setVisibility(View.VISIBLE);

        // 点滅アニメーションを開始
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        autoTranslationIndicator.startAnimation(animation);
    }

    private void updateTimelineMenuButton() {
        // Visible when the room defines a timeline menu or translation is available.
        boolean needsMenu = room.hasTimelineMenu() || translationAvailable;
        if (needsMenu) {
            timelineMenusButton.setVisibility(View.VISIBLE);
        } else {
            timelineMenusButton.setVisibility(View.GONE);
        }
    }
    // endregion Updates

    // region Languages

    private void resolveLanguages() {
        // Start from the device locale, prefer the profile locale when it maps to a known
        // language, and use the stored auto-translate code only while no target language is chosen
        // yet. Once autoTranslateLanguage is non-null, later calls leave it unchanged. It runs in
        // onCreate before the profile exists, again after the profile loads, and again after the
        // languages load.
        Language deviceLanguage = Language.findByCode(Locale.getDefault().getLanguage());
        if (profile != null) {
            try {
                Language profileLang = Language.findByCode(profile.locale);
                if (profileLang != null) {
                    deviceLanguage = profileLang;
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "unsupported language: " + profile.language);
            }
        }
        if (autoTranslateLanguage == null && autoTranslateTo != null) {
            autoTranslateLanguage = Language.findByCode(autoTranslateTo);
        }
        if (autoTranslateLanguage == null) {
            autoTranslateLanguage = deviceLanguage;
        }
        this.deviceLanguage = deviceLanguage;
    }

    /**
     * Asks the translation loader for this room's languages. Only onLanguages and onError change
     * state; an empty list or an error leaves translation unavailable. View updates are posted to
     * the main looper so they run on the UI thread whatever thread the callback arrives on.
     */
    private void loadParticipants() {
        TranslationLoader loader = new TranslationLoader(getContext(), appId, room.getRoomId());
        loader.setCallback(new TranslationLoader.Callback() {
            @Override
            public void onSuccess(TranslationResult translationResult) {
            }

            @Override
            public void onError(String s) {
                translationAvailable = false;
                postTimelineButtonUpdate();
            }

            @Override
            public void onLanguages(List<Language> result) {
                translationAvailable = !result.isEmpty();
                // Resolved again here so that a stored target language can be applied once the
                // language list is known.
                resolveLanguages();
                postAutoTranslationUpdate();
                postTimelineButtonUpdate();
            }

            @Override
            public void onStart() {
            }
        });
        loader.load();
    }

    private void postTimelineButtonUpdate() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateTimelineMenuButton();
            }
        });
    }

    private void postAutoTranslationUpdate() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateAutoTranslationIndicator();
            }
        });
    }

    // endregion Languages

    private void createNotificationChannel2() {
        // Channel "live" must exist on O and later before showOngoingNotification posts to it, so
        // onCreate creates it first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        String name = getResources().getString(R.string.notification_channel_live_chat);
        NotificationChannel channel = new NotificationChannel("live", name, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    // 通知にチャットルーム画面への復帰を紐づけて常駐表示する
    private void showOngoingNotification() {
        // CLEAR_TOP with SINGLE_TOP brings back an existing chat room activity instead of stacking
        // a new one when the notification is tapped.
        Intent resumeIntent = new Intent(getContext(), ChatRoomActivity.class);
        resumeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, resumeIntent, PendingIntent.FLAG_IMMUTABLE);

        // Ongoing, so the user cannot swipe it away while in the room. It uses channel "live" from
        // createNotificationChannel2 and is removed in onDestroy by cancelNotification under the
        // same id.
        Notification notification = new NotificationCompat.Builder(getContext(), "live")
            .setOngoing(true)
            .setSmallIcon(R.drawable.notification_icon)
            .setColor(ContextCompat.getColor(getContext(), R.color.live_chat_notification_color))
            .setContentTitle(getString(R.string.notification_chat_room_ongoing_title, room.getName()))
            .setContentText(getString(R.string.notification_chat_room_ongoing_message))
            .setContentIntent(pendingIntent)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
        // The string resource id is used as the notification id; cancelNotification must use the
        // same value.
        notificationManagerCompat.notify(R.string.app_name, notification);
    }

    /**
     * Every second, on the main thread, this shows the end time and the time left, and adds a
     * timeline notice when a new remaining-time mark is crossed. The first run is immediate. The
     * timer is kept so onDestroy can cancel it.
     */
    private void startCountdown() {
        countDownText.setVisibility(View.VISIBLE);
        countDownText.setText("");

        final Handler handler = new Handler(Looper.getMainLooper());
        final TextView label = countDownText;
        TimerTask task = new TimerTask() {
            int tick = 0;

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Date endDate = room.getEndAt();

                        Date now = new Date();
                        // Difference in seconds
                        long diff = (endDate.getTime() - now.getTime()) / 1000;
                        if (diff < 0)
                            diff = 0;

                        long totalMinutes = diff / 60;
                        long totalHours = (long) Math.floor(totalMinutes / 60.0);

                        String dateString;
                        int stringResourceId;
                        if (totalHours > 0) {
                            dateString = String.format(Locale.US, "%02d:%02d:%02d"
                                , totalHours
                                , (int) Math.floor(totalMinutes % 60)
                                , (int) Math.floor(diff % 60)
                            );

                            stringResourceId = R.string.chat_room_count_down_timer_message;
                        } else {
                            dateString = String.format(Locale.US, "%02d:%02d"
                                , (int) Math.floor(totalMinutes % 60)
                                , (int) Math.floor(diff % 60)
                            );

                            stringResourceId = R.string.chat_room_count_down_timer_message_with_remaining;
                        }

                        String timeStr = label.getResources().getString(stringResourceId, AppUtils.formatTime(endDate), dateString);
                        label.setText(timeStr);

                        // Once the last mark (expired) is announced, the index equals the array
                        // end and no further search is done.
                        if (thresholdIndex < COUNTDOWN_THRESHOLDS.length - 1) {
                            // 残り時間が含まれる区間のインデックスを末尾から探す
                            int threshold = COUNTDOWN_THRESHOLDS.length - 1;
                            while (threshold >= 0) {
                                int value = COUNTDOWN_THRESHOLDS[threshold];
                                if ((value == 0 && diff == 0) || value > diff)
                                    break;
                                threshold--;
                            }

                            // Only a move to a later mark posts a notice, so each mark is
                            // announced at most once. The first tick announces the current mark
                            // straight away; for example, opening the room with 1000 s left posts
                            // one notice at once.
                            if (threshold > thresholdIndex) {
                                Log.d(TAG, "update threshold index:" + threshold);
                                thresholdIndex = threshold;

                                // 残り時間が一定幅に入ったばかりの場合、利用者に通知する
                                RoomExpirationItem expItem = new RoomExpirationItem(new Date(), room.getEndAt());

                                addTimelineItem(expItem);
                            }
                        }

                        tick++;
                    }
                });
            }
        };

        Timer timer = new Timer();
        timer.scheduleAtFixedRate(task, 0, 1000); // run every second
        countDownTimer = timer;
    }

    /**
     * Pings the server once at start and then every 60 s. The task is posted to the main looper so
     * that PingTask is created and started from the UI thread. onDestroy cancels the timer.
     */
    private void startPingTimer() {
        final Handler handler = new Handler(Looper.getMainLooper());
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "ping to server");
                        sendPing();
                    }
                });
            }
        };

        Timer timer = new Timer();
        timer.scheduleAtFixedRate(task, 0, 60 * 1000); // every 60 seconds
        pingTimer = timer;
    }

    /**
     * Adds one item or merges it into the last one, keeps the list ordered by time, and scrolls to
     * the newest item only when the newest item was on screen before the add.
     */
    private void addTimelineItem(TimelineItem item) {
        TimelineAdapter adapter = (TimelineAdapter) timelineView.getAdapter();
        // Index of the last item before the add; it is compared below with the last visible
        // position to tell whether the user was looking at the newest item.
        int wasAtBottomBeforeAdd = timelineItems.size() - 1;
        RecyclerView.LayoutManager layout = timelineView.getLayoutManager();
        int latestVisibleTimelineItemIndex = -1;
        if (layout instanceof LinearLayoutManager) {
            latestVisibleTimelineItemIndex = ((LinearLayoutManager) layout).findLastVisibleItemPosition();
        }

        // 最終項目
        int idxLastItem = timelineItems.size() - 1;
        TimelineItem lastItem = timelineItems.isEmpty() ? null : timelineItems.get(idxLastItem);

        // 直前と同じチャットアイテムを1つにまとめる処理
        // 最終のアイテムがユーザー書き込み系チャットアイテムで、書き込み時点の差分が30秒未満で、種別が同じ場合に同列で扱う
        if ( lastItem instanceof UserItem
                && item.getDate().getTime() - lastItem.getDate().getTime() < 30 * 1000
                && lastItem.isSameItem(item) ) {
            Log.d(TAG, "same timeline item. count up! : " + lastItem.getClass().getName());
            ((UserItem) lastItem).increment();
            timelineItems.set(idxLastItem, lastItem);
        } else {
            timelineItems.add(item);
        }

        // Items received from the room may carry earlier dates than items already shown, so the
        // whole list is sorted again after each add.
        Collections.sort(
            timelineItems,
            new TimelineItem.TimeComparator());
        adapter.notifyDataSetChanged();

        if ( wasAtBottomBeforeAdd == latestVisibleTimelineItemIndex ) {
            scrollToLatest();
            // Counting the new item as seen keeps the "show latest" button hidden after the
            // automatic scroll.
            lastItemCount = timelineItems.size();
        }

        updateShowLatestButton();
    }

    private void attachGestureListener() {
        // The detector's single tap closes the keyboard and the action panel; the listener is set
        // while the input has focus or the panel is open and is removed otherwise.
        timelineView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * The adapter is built on the calling thread, but setting it on the pager and showing the
     * toggle are posted to the main thread, because ActionsLoadTask calls this from its background
     * load.
     */
    private void updateActionPager() {
        // ページングアダプタを作成
        ChatRoomPagerAdapter pagerAdapter = new ChatRoomPagerAdapter(getChildFragmentManager(), actionBundles);

        // ビューの更新はメインスレッドで行う
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // ページャーに適用する
                actionButtonsPager.setAdapter(pagerAdapter);

                keyboardToggleButton.setVisibility(actionBundles.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Starts the peer at once when both camera and microphone are granted. Otherwise it asks for
     * both with request code 0, and onRequestPermissionsResult starts the peer only if both are
     * granted.
     */
    private void ensureCameraPermissions() {
        FragmentActivity activity = getActivity();

        boolean videoGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean audioGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (videoGranted && audioGranted) {
            startPeer();
        } else {
            // ask for permissions
            requestPermissions(
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                0);
        }
    }

    /**
     * Decides what media to send. Video is dropped when asked for but the device has no camera or
     * the model name starts with "Android SDK". No-video room modes force audio only. The camera
     * position follows cameraToUse, front by default. Whenever video is ruled out, videoDisabled
     * is set and the options menu is rebuilt so the camera toggle is disabled.
     */
    private MediaConstraints createConstraints(boolean requestVideo) {
        boolean videoRequested = requestVideo;
        if ( ! AppUtils.hasCamera(getContext()) ) {
            Log.w(TAG, "Camera is unavailable on this device");
            videoRequested = false;
        }

        // The Android Emulator does not have a back camera, so disable the video feature on the emulator.
        String model = Build.MODEL;
        Log.d(TAG, "on Emulator ? : " + model);
        if (model.startsWith("Android SDK")) {
            Log.w(TAG, "video enabled on emulator");
            videoRequested = false;
        }

        if ( ! videoRequested ) {
            videoDisabled = true;
            getActivity().invalidateOptionsMenu();
        }

        MediaConstraints constraints;
        switch (room.getMode()) {
            case NO_VIDEO:
            case NO_VIDEO_S:
                videoDisabled = true;
                getActivity().invalidateOptionsMenu();

                constraints = buildNoVideoConstraints();
                break;
            default:
                constraints = buildDefaultConstraints(videoRequested);
                break;
        }

        // Apply camera settings
        switch (cameraToUse) {
            case REAR:
                constraints.cameraPosition = MediaConstraints.CameraPositionEnum.BACK;
                break;
            case FRONT:
            default:
                constraints.cameraPosition = MediaConstraints.CameraPositionEnum.FRONT;
                break;
        }

        return constraints;
    }

    // region Media Constraints

    private MediaConstraints buildDefaultConstraints(boolean videoRequested) {
        Log.d(TAG, "media constraints for Default");
        MediaConstraints constraints = new MediaConstraints();
        constraints.videoFlag = videoRequested;
        constraints.audioFlag = true;
        return constraints;
    }

    private MediaConstraints buildNoVideoConstraints() {
        Log.d(TAG, "media constraints for No Video");
        MediaConstraints constraints = new MediaConstraints();
        constraints.videoFlag = false;
        constraints.audioFlag = true;
        return constraints;
    }

    // endregion Media Constraints


    private void startPeer() {
        // Returns early without a room, with an empty room token, or before the views exist; the
        // profile must already be loaded, since its id is part of the peer id.
        Log.d(TAG, "in " + AppUtils.callerMethodName());
        if ( this.room == null ) {
            Log.e(TAG, "no room data");
            return;
        }

        String peerBase = this.room.getToken();
        if ( TextUtils.isEmpty(peerBase) ) {
            Log.e(TAG, "room token is empty");
            return;
        }

        if ( this.avatarsView == null ) {
            Log.e(TAG, "no avatars view instance");
            return;
        }

        // Audio routing is set before the peer is created so the call starts in communication mode
        // with the right output.
        configureAudio();

        // skywayのPeerを作成するためのオプションを指定
        PeerOption options = new PeerOption();
        options.key = "YOUR_SKYWAY_API_KEY";
        options.domain = "service.example";
        options.debug = Peer.DebugLevelEnum.ONLY_ERROR;
        options.tryReconnectMedia = true;
        options.tryReconnectData = true;

        // このroomにおけるpeerの名前を作成
        peerBase = profile.id + "@" + peerBase;
        String peerId = AppUtils.md5(peerBase);
        Log.d(TAG, "peer ID base: "+peerBase+", hashed: "+peerId);
        ((TimelineAdapter) timelineView.getAdapter()).setCurrentUserId(peerId);

        // peerを作成
        peer = new PeerManager(getContext(), peerId, options);

        // コールバックを登録
        peer.setCallback(this);

        // 接続が完了するまでプログレスを表示する
        progressBlock.setVisibility(View.VISIBLE);
    }

    /**
     * Recomputes the constraints, now with the new camera, and swaps them into the live room; it
     * does nothing before the room controller exists.
     */
    private void replaceMediaStream() {
        Log.d(TAG, "==== replaceMediaStream ====");
        if (mediaConnection == null) return;
        MediaConstraints constraints = buildMediaConstraints();
        mediaConnection.replaceMediaConstraints(constraints);
    }

    /**
     * Leaves the room and closes the peer, each only if it was created; both dialog exits and the
     * error path call it before popping the screen.
     */
    private void releaseMedia() {
        if (mediaConnection != null) {
            mediaConnection.leaveRoom();
        }
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * For example, three failed pings in a row set the message, and the next PingTask result then
     * closes the room through showErrorDialog; a successful ping in between resets the count to 0.
     */
    private void recordPingFailure() {
        if (++pingFailureCount >= 3) {
            errorMessage = getResources().getString(R.string.chat_room_ping_error_cannot_access_to_server);
        }
    }

    // region Logging

    private class SoundDownloadTask extends AsyncTaskLoader<String> {
        private WeakReference<ChatRoomFragment> activityRef;
        private String soundUrl;

        SoundDownloadTask(ChatRoomFragment This, String soundUrl) {
            super(This.getContext());

            this.activityRef = new WeakReference<ChatRoomFragment>(This);
            this.soundUrl = soundUrl;

            // 非同期処理実行
            forceLoad();
        }

        @Override
        public String loadInBackground() {
            ChatRoomFragment This = activityRef.get();
            // Returns null without downloading when the fragment is no longer attached to an
            // activity.
            if (This.getActivity() == null) return null;

            int byteRead;
            byte[] buffer = new byte[1024];
            InputStream is = null;
            FileOutputStream outStream = null;

            try {
                Log.d("ChatRoom::Load:Sound", "open url: "+soundUrl);

                URL url = new URL(soundUrl);
                URLConnection ucon = url.openConnection();

                is = ucon.getInputStream();
                // Copies the response into the cache file 1024 bytes at a time, then hands the
                // file to the sound pool. On an IOException the map keeps its null placeholder for
                // this URL, so playSound keeps reporting it as not found.
                BufferedInputStream bis = new BufferedInputStream(is, 1024);

                // ダウンロードした効果音のファイルを作成する
                File file = This.createCacheFile(soundUrl);
                outStream = new FileOutputStream(file);

                //read bytes in to buffer
                while ( ( byteRead = bis.read(buffer) ) != -1 ) {
                    // write bytes from buffer to file
                    outStream.write(buffer, 0, byteRead);
                }

                outStream.flush();
                //close the output stream when complete //
                outStream.close();
                bis.close();

                // ダウンロードしたファイルをサウンドプールに読み込む
                This.loadSoundFile(soundUrl, file);
                return "Done";
            }
            catch ( IOException e ) {
                Log.e("ChatRoom::Load:Sound", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } finally {
                // Closed again in finally so the streams are released on the exception path;
                // closing a second time after a normal close is harmless.
                closeQuietly(outStream);
                closeQuietly(is);
            }

            return "Done";
        }

        /**
         * Closes a stream if present and only logs a failure to close.
         */
        private void closeQuietly(Closeable c) {
            if (c == null) return;
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loader that fetches this room's action buttons, puts them into at most one ChatAction
     * bundle, starts their sound downloads and fills the pager. It starts itself on construction.
     */
    private class ActionsLoadTask extends AsyncTaskLoader<String> {
        private WeakReference<ChatRoomFragment> activityRef;

        ActionsLoadTask(ChatRoomFragment This) {
            super(This.getContext());

            this.activityRef = new WeakReference<ChatRoomFragment>(This);

            // 非同期処理実行
            forceLoad();
        }

        @Override
        public String loadInBackground() {
            ChatRoomFragment This = activityRef.get();
            if (This.getActivity() == null) return null;

            // The request URL is built from the app id and room id and signed with the stored API
            // key in the "apikey" header.
            String urlStr = AppUtils.apiV2Url(This.appId, "/chat_rooms/" + This.room.getRoomId() + "/actions.json");
            HttpUrl url = HttpUrl.parse(urlStr).newBuilder().build();

            Log.d("ChatRoom::Load:AB", "Source URL: " + url.toString());

            Request request = new Request.Builder()
                .url(url)
                .addHeader("apikey", AppPreferences.getApiKey(This.getActivity()))
                .build();

            try {
                String resultString = ApiClient.getInstance().getHttpClient().newCall(request).execute().body().string();
                JSONObject resultObj = new JSONObject(resultString);
                Log.d("ChatRoom::Load:AB", "Result String: " + resultString);

                boolean success = resultObj.getBoolean("success");
                String data = "";
                if (resultObj.has("data") ) {
                    // "data" is read as a string holding JSON and is parsed again below; it stays
                    // "" when absent, which is only parsed when success is true.
                    data = resultObj.getString("data");
                }

                Log.d("ChatRoom::Load:AB", "Success: " + String.valueOf(success));
                Log.d("ChatRoom::Load:AB", "Data: " + data);

                if (success) {
                    JSONObject dataObj = new JSONObject(data);
                    JSONArray actionsObj = dataObj.getJSONArray("actions");

                    // アクションバンドル一覧を準備する
                    This.actionBundles = new ArrayList<>();

                    // アクションボタン一覧を準備する
                    List<ActionButtonItem> actions = new ArrayList<>();
                    for (int i = 0; i < actionsObj.length(); i++) {
                        ActionButtonItem action = new ActionButtonItem(actionsObj.getJSONObject(i));
                        actions.add(action);
                    }

                    // アクション一覧をバンドルに登録する
                    if (!actions.isEmpty()) {
                        ChatAction bundle = new ChatAction(actions);
                        This.actionBundles.add(bundle);
                    }

                    This.preloadActionSounds();

                    This.updateActionPager();
                }
            }
            catch ( IOException e ) {
                Log.e("ChatRoom::Load:AB", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                // JSON形式以外が返ってきたときに発生する。
                Log.e("ChatRoom::Load:AB", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            return "Done";
        }
    }

    /**
     * Posts a join or leave entry to the room's log endpoint and then lets the fragment show any
     * pending error. It keeps the application context so the request can still be signed while the
     * screen is going away.
     */
    private static class ChatLogTask extends AsyncTaskCoroutine<String, String> {
        static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
        private boolean cancelled = false;
        WeakReference<ChatRoomFragment> activityRef;
        private ChatLogAction logType;
        private JSONObject payload;
        private final Context context;

        ChatLogTask(ChatRoomFragment This, ChatLogAction logType) {
            // Shorthand for a log entry with no extra fields.
            this(This, logType, null);
        }

        ChatLogTask(ChatRoomFragment This, ChatLogAction logType, JSONObject additionalData) {
            activityRef = new WeakReference<>(This);
            // Kept apart from the fragment: a leave is logged while the room screen goes away.
            context = This.getContext() == null ? null : This.getContext().getApplicationContext();
            this.logType = logType;
            this.payload = additionalData;
        }

        @Override
        protected void onPreExecute() {
            activityRef.get().getActivity();
        }

        @Override
        protected String doInBackground(String... param) {
            ChatRoomFragment This = activityRef.get();
            // No application context means no API key can be read, so nothing is sent.
            if (context == null) return null;

            if (cancelled) {
                return null;
            }

            String urlStr = AppUtils.apiV2Url(This.appId, "/chat_rooms/" + This.room.getRoomId() + "/log.json");
            HttpUrl url = HttpUrl.parse(urlStr).newBuilder().build();

            Log.d("ChatRoom::Log", "Source URL: " + url.toString());

            // 入退室時のlogの書き込み
            RequestBody body = null;
            try {
                JSONObject addData;
                if (payload == null) {
                    addData = new JSONObject();
                } else {
                    // The extra data is copied through its JSON text, so adding "type" below
                    // leaves the caller's object unchanged; for example {"a":1} with a leave
                    // action is posted as {"a":1,"type":"leave"}.
                    addData = new JSONObject(payload.toString());
                }

                addData.put("type", logType.getValue());
                String jsonString = addData.toString();

                // create request body
                body = RequestBody.create(JSON_MEDIA_TYPE, jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("apikey", AppPreferences.getApiKey(context))
                .build();

            try {
                String resultString = ApiClient.getInstance().getHttpClient().newCall(request).execute().body().string();
                Log.d("ChatRoom::Log", "Result String: "+resultString);

                // The reply is only logged; success or failure does not change what onPostExecute
                // does.
                JSONObject resultObj = new JSONObject(resultString);
                boolean success = resultObj.getBoolean("success");

                Log.d("ChatRoom::Log", "Success: " + String.valueOf(success));
            }
            catch ( IOException e ) {
                Log.e("ChatRoom::Log", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                // JSON形式以外が返ってきたときに発生する。
                Log.e("ChatRoom::Log", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            // After every completed request this checks for a pending error message. After a leave
            // the room is already closed, so showErrorDialog returns without doing anything.
            ChatRoomFragment This = activityRef.get();
            if (This.getActivity() == null) return;

            if (result != null) {
                if (result.equals("Done")) {
                    // エラーメッセージがあれば表示して退室する
                    This.showErrorDialog();
                    return;
                }
            }
        }

        /**
         * Log entry kinds with the exact "type" strings the server receives.
         */
        public enum ChatLogAction {
            JOIN("join"),
            LEAVE("leave");

            private final String value;
            ChatLogAction(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * Checks with the server whether the user may stay in the room and records the outcome in
     * errorMessage and pingFailureCount; onPostExecute then closes the room if a message is
     * pending.
     */
    private static class PingTask extends AsyncTaskCoroutine<String, String> {
        private boolean cancelled = false;
        WeakReference<ChatRoomFragment> activityRef;

        PingTask(ChatRoomFragment This) {
            activityRef = new WeakReference<>(This);
        }

        @Override
        protected void onPreExecute() {
            activityRef.get().getActivity();
        }

        @Override
        protected String doInBackground(String... param) {
            ChatRoomFragment This = activityRef.get();
            // Returns null without a request when the fragment has no activity; onPostExecute then
            // does nothing.
            if (This.getActivity() == null) return null;

            if (cancelled) {
                return null;
            }

            String urlStr = AppUtils.apiV2Url(This.appId, "/chat_rooms/" + This.room.getRoomId() + "/ping.json");
            HttpUrl url = HttpUrl.parse(urlStr).newBuilder().build();

            Log.d("ChatRoom::Ping", "Source URL: " + url.toString());

            Request request = new Request.Builder()
                .url(url)
                .addHeader("apikey", AppPreferences.getApiKey(This.getActivity()))
                .build();

            try {
                String resultString = ApiClient.getInstance().getHttpClient().newCall(request).execute().body().string();
                JSONObject resultObj = new JSONObject(resultString);
                Log.d("ChatRoom::Ping", "Result String: "+resultString);

                boolean success = resultObj.getBoolean("success");
                String data = "";
                if ( resultObj.has("data") ) {
                    data = resultObj.getString("data");
                }

                Log.d("ChatRoom::Ping", "Success: " + String.valueOf(success));
                Log.d("ChatRoom::Ping", "Data: " + data);

                // A reply with success false neither resets nor adds to the failure count.
                if (success) {
                    This.pingFailureCount = 0;
                    JSONObject dataJSON = new JSONObject(data);
                    boolean outOfHours = dataJSON.getBoolean("out_of_hours");
                    boolean accessDenied = dataJSON.getBoolean("access_denied_for_user");

                    // Out of hours is checked first, so its message wins when both flags are set;
                    // with neither flag set, errorMessage is left as it was.
                    if (outOfHours) {
                        This.errorMessage = This.getResources().getString(R.string.chat_room_ping_error_out_of_hours);
                    } else if (accessDenied) {
                        This.errorMessage = This.getResources().getString(R.string.chat_room_ping_error_access_denied_for_user);
                    }
                }
                return "Done";
            }
            catch ( IOException e ) {
                Log.e("ChatRoom::Ping", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
                // Network errors and unreadable replies both count toward the three-failure limit.
                This.recordPingFailure();
            } catch (JSONException e) {
                // JSON形式以外が返ってきたときに発生する。
                Log.e("ChatRoom::Ping", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
                This.recordPingFailure();
            }

            return "Done";
        }

        @Override
        protected void onPostExecute(final String result) {
            ChatRoomFragment This = activityRef.get();
            if (This.getActivity() == null) return;

            if (result != null) {
                if (result.equals("Done")) {
                    // エラーメッセージがあれば表示して退室する
                    This.showErrorDialog();
                    return;
                }
            }
        }
    }

    // endregion Logging

    private void joinRoom() {
        // Called from onJoined, once the room is joined.
        new ChatLogTask(this, ChatLogTask.ChatLogAction.JOIN).execute(new String[0]);
    }

    /**
     * Called from onError when the room ends.
     */
    private void leaveRoom() {
        new ChatLogTask(this, ChatLogTask.ChatLogAction.LEAVE).execute(new String[0]);
    }

    @Override
    public void onInputBlocked(boolean blocked) {
        // Blocked input turns keyboard use off, which changes how the keyboard toggle and
        // showKeyboard behave.
        keyboardEnabled = ! blocked;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // The length check keeps the indices valid. Results follow the order asked for in
                // ensureCameraPermissions, camera first and microphone second, and both must be
                // granted. An empty result, which can happen when the request is interrupted,
                // counts as a refusal.
                if ( 1 < grantResults.length && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED ) {
                    startPeer();
                } else {
                    Toast.makeText(getContext(),
                        "Failed to access the camera and microphone.\nclick allow when asked for permission."
                        , Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    void onStopHook() {

    }

    @Override
    public void onResume() {
        super.onResume();
        onStartHook();
    }

    void onStartHook() {

    }

    void stopWorkerThread() {
        if (workerThread != null) {
            joinWorkerThread();
        }
    }

    /**
     * Blocks the calling thread until the worker thread ends, then clears the field; an interrupt
     * is only logged and then leaves the field set.
     */
    void joinWorkerThread() {
        try {
            if (workerThread != null) {
                workerThread.join();
            }
            workerThread = null;
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets the room show over the lock screen while visible; onStop turns this off.
        enableLockScreenDisplay(getActivity().getWindow());
    }

    @Override
    public void onStop() {
        Log.d(TAG, AppUtils.callerMethodName());

        disableLockScreenDisplay(getActivity().getWindow());

        // キーボードが閉じられずそのまま残る問題の回避策
        if ( getView() != null ) {
            // Hides the soft keyboard and clears focus when the screen stops, so the keyboard does
            // not stay open.
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            getView().clearFocus();
        }

        joinWorkerThread();

        super.onStop();
    }

    @Override
    public void onPause() {
        Log.d(TAG, AppUtils.callerMethodName());
        onStopHook();
        super.onPause();
    }

    @Override
    public void onParticipantCountChanged(int numParticipants) {
        // The count comes from the room controller; onCreateView shows 1 until the first update.
        participantsText.setText(
            getString(R.string.chat_room_number_of_participants_message
                , numParticipants));
    }

    @Override
    public void onReplyClicked(TimelineItem item, TranslationResult result) {
        // Stores the new translation on the tapped message and redraws that row. A text message's
        // translation is also sent to the room when the result asks for sharing; a welcome
        // message's result is kept locally only.
        final int itemIndex = timelineItems.indexOf(item);
        final TimelineItem targetItem = timelineItems.get(itemIndex);
        if (targetItem instanceof TextMessageItem) {
            TextMessageItem messageItem = (TextMessageItem) targetItem;
            messageItem.setLatestResult(result);

            if (result.shouldShare()) {
                MessageSender.sendShareTranslation(
                    mediaConnection.getRoomInstance(),
                    messageItem.getUserId(),
                    messageItem.getDate(), messageItem.getText(),
                    result);
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    timelineView.getAdapter().notifyItemChanged(itemIndex);
                }
            });
        } else if (targetItem instanceof WelcomeMessageItem) {
            WelcomeMessageItem messageItem = (WelcomeMessageItem) targetItem;
            messageItem.setResult(result);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    timelineView.getAdapter().notifyItemChanged(itemIndex);
                }
            });
        }
    }

    @Override
    public boolean canPop() {
        if (roomClosed) {
            return true;
        }

        new AlertDialog.Builder(getContext())
            .setTitle(R.string.chat_room_leave_dialog_title)
            .setMessage(R.string.chat_room_leave_dialog_message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    roomClosed = true;
                    releaseMedia();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
        return false;
    }

    @Override
    public int getAvatarSize() {
        return appId;
    }

    @Override
    public int getMaxItems() {
        return room.getRoomId();
    }

    @Override
    public void onJoined() {
        // Hides the connection progress that startPeer showed and logs the join to the server.
        progressBlock.setVisibility(View.INVISIBLE);
        joinRoom();
    }

    @Override
    public void onPeerError(String errorMessage) {
        onError(errorMessage);
    }

    @Override
    public void onRefresh() {
        // A welcome message is added only when the room has a non-empty one.
        if (!TextUtils.isEmpty(room.getWelcomeMessage())) {
            addTimelineItem(
                new WelcomeMessageItem(new Date(), room.getWelcomeMessage()));
        }
    }

    @Override
    public Member findMember(String userId) {
        // Members can only be looked up once the room controller exists.
        if (mediaConnection == null) return null;
        return mediaConnection.getParticipant(userId);
    }

    @Override
    public void onParticipantSelected(Member participant) {

    }

    @Override
    public void onParticipantUpdated(Member participant) {
        // Besides renaming matching join notices, the speaker mute is applied again so that audio
        // from members added since the last change follows the current setting.
        updateParticipantMedia(participant);

        if ( mediaConnection == null ) return;

        mediaConnection.setRemoteAudioMuted(speakerMuted);
    }

    @Override
    public void onItemActionClicked(Language language) {
        // The picked language becomes the left-hand language for every row, so the whole list is
        // redrawn.
        deviceLanguage = language;
        timelineView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onTimelineShared(String senderId, Date timestamp, String originalText, TranslationResult result, String detectedLang) {
        applyTranslation(senderId, timestamp, originalText, result, detectedLang);
    }

    /**
     * Finds the message a shared translation belongs to and adds the translation as a reaction
     * keyed by its target language. Matching needs the same sender, the same text and the same
     * date formatted by AppUtils.formatIsoDate, so dates count as equal when they agree to that
     * format's precision. The first match wins, and a translation with no matching message is
     * dropped.
     */
    private void applyTranslation(String senderId, Date timestamp, String originalText, TranslationResult result, String detectedLang) {
        TextMessageItem target = null;
        int itemIndex = -1;
        final int size = timelineItems.size();
        for (int i = 0; i < size; i++) {
            TimelineItem item = timelineItems.get(i);
            if (item.getType() != TimelineItem.ItemType.MESSAGE) continue;
            TextMessageItem msgItem = (TextMessageItem) item;
            if (!msgItem.getUserId().equals(senderId)) continue;
            if (!AppUtils.formatIsoDate(msgItem.getDate()).equals(AppUtils.formatIsoDate(timestamp))) continue;
            if (!msgItem.getText().equals(originalText)) continue;
            target = msgItem;
            itemIndex = i;
            break;
        }

        if (target == null) return;

        target.addReaction(result.getTo(), result);
        timelineView.getAdapter().notifyItemChanged(itemIndex);
    }

    private void postTimelineItem(ActionButtonItem action) {
        if (mediaConnection == null) return;

        // The action is sent to the others and also shown on the user's own tile.
        MessageSender.sendPostAction(mediaConnection.getRoomInstance(), action);
        mediaConnection.setMyActionFromView(action);
    }

    /**
     * Sends the image to the room as a data URI with the user's name and avatar. Only when sending
     * succeeds is the image added to the user's own timeline, under the user's peer identity;
     * otherwise a toast reports the failure.
     */
    private void postBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        if (mediaConnection == null) return;

        String uri = AppUtils.bitmapToDataUri(bitmap);

        Member participant = mediaConnection.getMyParticipant();
        boolean posted = MessageSender.sendImageTimeline(
            mediaConnection.getRoomInstance(),
            uri,
            participant.getName(),
            participant.getAvatar());
        if (!posted) {
            Toast.makeText(getContext(), "An image does not post to room", Toast.LENGTH_SHORT).show();
            return;
        }

        String senderId = peer.getPeer().identity();
        ImageItem imageItem = new ImageItem(
            new Date(),
            senderId,
            uri,
            participant.getName(),
            participant.getAvatar());
        addTimelineItem(imageItem);
    }

    private void submitComment() {
        // Sends the comment to the room and, only if that succeeds, adds it to the user's own
        // timeline and clears the input. Empty text and a missing room controller are ignored. A
        // failed send keeps the text so it can be tried again.
        if (TextUtils.isEmpty(commentText)) {
            return;
        }

        if (mediaConnection == null) return;

        Member participant = mediaConnection.getMyParticipant();
        boolean posted = MessageSender.sendMessageTimeline(
            mediaConnection.getRoomInstance(),
            commentText,
            participant.getName(),
            participant.getAvatar());
        if (!posted) {
            Toast.makeText(getContext(), "A message does not post to room", Toast.LENGTH_SHORT).show();
            return;
        }

        String senderId = peer.getPeer().identity();
        TextMessageItem textItem = new TextMessageItem(
            new Date(),
            senderId,
            commentText,
            participant.getName(),
            participant.getAvatar());
        addTimelineItem(textItem);

        // Clearing the input triggers the text watcher as well; commentText is reset here too so
        // the button state is right at once.
        commentInput.setText("");
        commentText = "";
        updateSendButton();
    }

    // region Peer Callbacks

    @Override
    public void onPeerOpen() {
        Log.d(TAG, "in " + AppUtils.callerMethodName());
        // Builds the room controller now that the peer is open, routes peer events to it, and
        // joins with the current toggles and settings. SFU mode, quality and logging come from the
        // room; for example, with micMuted still true from start, the user joins with the
        // microphone off.
        MediaConstraints constraints = buildMediaConstraints();
        mediaConnection = new PeerRoomController(getContext(), constraints, avatarsView);
        mediaConnection.setListener(this);

        peer.setListener(mediaConnection);

        PeerRoomController.JoinOptions options = new PeerRoomController.JoinOptions();
        options.videoEnabled = !videoMuted;
        options.audioEnabled = !micMuted;
        options.sfuMode = room.getMode().isSimplified();
        options.quality = room.getMode();
        options.withLog = room.hasTimelineMenu();
        options.viewMode = cameraMode;

        // join the room
        mediaConnection.joinRoom(room.getToken(), profile, options);
        getActivity().setTitle(room.getName());

        // sync the media toggles
        syncMediaToggles();
    }


    // endregion Peer Callbacks


    // region Room Callbacks

    @Override
    public void onClosed() {
        // A closed room is handled as an error without a message, so no toast is shown.
        onError(null);
    }


    @Override
    public void onError(String message) {
        // Clears the timeline, then, if the room was still open, shows a non-cancelable dialog
        // whose OK releases media and leaves the screen. The room is then marked closed and the
        // leave is logged, which keeps a later error from showing a second dialog. A non-empty
        // message is also shown as a toast.
        timelineItems.clear();
        timelineView.getAdapter().notifyDataSetChanged();

        if (!roomClosed) {
            // show message dialog
            new AlertDialog.Builder(getContext())
                .setMessage(R.string.chat_room_closed_dialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // when exit, release media & peer connections
                        releaseMedia();

                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                })
                .setCancelable(false)
                .show();
        }

        roomClosed = true;
        leaveRoom();
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPeerClosed() {
        onClosed();
    }

    @Override
    public void onTimelinePosted(TimelineItem item) {
        addTimelineItem(item);
    }

    @Override
    public Language getLeftAction() {
        // Left action is always the device language chosen in resolveLanguages or by the user.
        return deviceLanguage;
    }

    @Override
    public Language getRightAction() {
        // Null means no automatic translation is shown.
        return autoTranslationEnabled ? autoTranslateLanguage : null;
    }

    @Override
    public boolean canLoadMore() {
        // More can be loaded only while translation is available.
        return translationAvailable;
    }

    // endregion Room Callbacks

    private void syncMediaState(boolean videoChanged, boolean microphoneChanged) {
        Boolean videoEnabled = videoChanged ? !videoMuted : null;
        Boolean audioEnabled = microphoneChanged ? !micMuted : null;
        mediaConnection.setLocalMedia(videoEnabled, audioEnabled);

        // ミュートの変更をMessageとして送信する
        if ( videoChanged )
            MessageSender.sendRefreshAvatar(mediaConnection.getRoomInstance(), !videoMuted);
    }

    private void syncMediaToggles() {
        // Sends both video and mic states, used after joining and after a camera switch.
        syncMediaState(true, true);
    }

    private MediaConstraints buildMediaConstraints() {
        // Always asks for video; createConstraints removes it when the device or room rules it
        // out.
        return createConstraints(true);
    }

    // region Audio

    private void applySpeakerDefault() {
        // A connected headset calls setSpeakerphone(true), which turns the loudspeaker off;
        // without one the loudspeaker is turned on.
        setSpeakerphone(AppUtils.isHeadsetConnected(getContext()));
    }

    private void configureAudio() {
        //Audiomanagerのインスタンスを取得
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        MediaPlayer mMediaPlayer = new MediaPlayer();

        audioManager.setStreamVolume(
            AudioManager.STREAM_VOICE_CALL,
            audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
            AudioManager.FLAG_SHOW_UI
        );
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // ヘッドセットの接続状態に応じてスピーカーを切り替える
        applySpeakerDefault();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mMediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build()
            );
        } else {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mMediaPlayer.release();
    }

    private void setSpeakerphone(boolean on) {
        final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The argument is inverted: true turns the speakerphone off and false turns it on.
        audioManager.setSpeakerphoneOn(! on);
    }

    // endregion Audio

    // region Secondary UI Initializations

    private void setupCommentInput(View v) {
        // comment input
        commentControls = (LinearLayout) v.findViewById(R.id.comment_controls);
        commentInput = (EditText) v.findViewById(R.id.comment_edit_text);

        // The length filter stops typing past the maximum, so validateComment only meets over-long
        // text if it is set some other way.
        InputFilter[] inputFilter = new InputFilter[] {
            new InputFilter.LengthFilter(FORUM_MESSAGE_WORDS_MAXIMUM_LENGTH)
        };
        commentInput.setFilters(inputFilter);

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                commentText = editable.toString();
                updateSendButton();
            }
        });

        // 選択状態になった場合、またはなっていない場合に専用のレイアウトに切り替える
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While focused the input can grow to five lines, the post controls appear, the
                // action panel closes, and a tap on the timeline closes the keyboard. When focus
                // leaves, all of this is undone.
                if (hasFocus) {
                    setActionPanel(false);

                    commentInput.setMaxLines(5);
                    commentInput.setMinLines(1);
                    commentControls.setVisibility(View.VISIBLE);

                    attachGestureListener();
                } else {
                    commentInput.setMaxLines(1);
                    commentInput.setMinLines(1);
                    commentControls.setVisibility(View.GONE);

                    clearTouchListener();
                }
            }
        });

        // 文字数をカウントする
        commentCounter = (TextView) v.findViewById(R.id.comment_counter_text);
        // Shows how many characters are left; it starts at the full 160.
        commentCounter.setText(String.valueOf(FORUM_MESSAGE_WORDS_MAXIMUM_LENGTH));
        commentCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // コメント欄の使い方を提示する
                String strMaxAlert = getResources().getString(R.string.new_forum_message_hint_length, FORUM_MESSAGE_WORDS_MINIMUM_LENGTH, FORUM_MESSAGE_WORDS_MAXIMUM_LENGTH);
                Toast.makeText(getContext(), strMaxAlert, Toast.LENGTH_LONG).show();
            }
        });

        commentCounterInfo = (ImageView) v.findViewById(R.id.comment_counter_info_image);
        commentCounterInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "on click on commentCounterInfo");
                // コメント欄の使い方を提示する
                String strMaxAlert = getResources().getString(R.string.new_forum_message_hint_length, FORUM_MESSAGE_WORDS_MINIMUM_LENGTH, FORUM_MESSAGE_WORDS_MAXIMUM_LENGTH);
                Toast.makeText(getContext(), strMaxAlert, Toast.LENGTH_LONG).show();
            }
        });

        // 投稿ボタン
        sendCommentButton = (Button) v.findViewById(R.id.send_comment_button);
        sendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs again at click time, so a post is never sent with an invalid
                // length even if the button state were stale.
                if ( ! updateSendButton() ) return;
                submitComment();
            }
        });

        // タイムラインメニュー
        timelineMenusButton = (ImageButton) v.findViewById(R.id.timeline_menus_button);
        timelineMenusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimelineMenu(v);
            }
        });

        // 画像選択
        selectImageButton = (ImageButton) v.findViewById(R.id.timeline_select_image_button);
        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchImagePicker();
            }
        });
    }

    // endregion

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the room controller exists every menu item is consumed without effect.
        if (mediaConnection == null) return true;
        switch (item.getItemId()) {
            case R.id.action_toggle_camera:
                // With video ruled out the camera toggle is consumed without changing anything.
                if (videoDisabled) return true;

                videoMuted = !videoMuted;

                // put in shared preferences
                SharedPreferences.Editor editor = getChatPreferencesEditor();
                editor.putBoolean("videoMuted", videoMuted);
                editor.apply();

                // sync the media toggles
                syncMediaState(true, false);

                // update the menu to apply changes
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.action_toggle_mic:
                micMuted = !micMuted;

                // sync the media toggles
                syncMediaState(false, true);

                // update the menu to apply changes
                getActivity().invalidateOptionsMenu();

                // ミュートの変更をMessageとして送信する
                if ( micMuted )
                    MessageSender.sendMicOff(mediaConnection.getRoomInstance());
                else
                    MessageSender.sendMicOn(mediaConnection.getRoomInstance());

                mediaConnection.setMyMicEnabled(! micMuted);
                return true;
            case R.id.action_toggle_speaker:
                speakerMuted = !speakerMuted;

                // update the menu to apply changes
                getActivity().invalidateOptionsMenu();

                // Apply speaker states
                mediaConnection.setRemoteAudioMuted(speakerMuted);
                return true;
            case R.id.action_open_camera_settings:
                openCameraSettings();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void disableLockScreenDisplay(Window window) {
        // Back to LockScreen
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // API 27 and later use the activity methods and older releases the window flag; the
        // keep-screen-on flag is cleared on every level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getActivity().setShowWhenLocked(
                false
            );
            getActivity().setTurnScreenOn(
                false
            );
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Activity.setShowWhenLocked and setTurnScreenOn exist from API 27; older releases use
     * FLAG_TURN_SCREEN_ON. Keep-screen-on applies on every level. onStart turns this on and onStop undoes
     * it.
     */
    private void enableLockScreenDisplay(Window window) {
        // ロック画面上でも表示し、画面を点灯させる
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getActivity().setShowWhenLocked(
                true
            );
            getActivity().setTurnScreenOn(
                true
            );
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // 画面を点けたままにする
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_chat_room, menu);
    }

    /**
     * Recolours a menu icon. mutate() gives this item its own drawable state, so the tint does not
     * change other users of the same drawable. API 29 and later use a BlendModeColorFilter and
     * older levels a PorterDuff filter, both SRC_IN.
     */
    private void tintMenuIcon(int colorResId, MenuItem item) {
        Drawable drawable = item.getIcon();
        if (drawable == null) return;
        drawable.mutate();
        int color = ResourcesCompat.getColor(getResources(), colorResId, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BlendModeColorFilter filter = new BlendModeColorFilter(color, BlendMode.SRC_IN);
            drawable.setColorFilter(filter);
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Rebuilt after each invalidateOptionsMenu: each toggle shows its on or off icon and
        // colour, and the camera item is disabled while video is ruled out.
        super.onPrepareOptionsMenu(menu);
        MenuItem item;
        int colorResId;

        item = menu.findItem(R.id.action_toggle_camera);
        if (videoMuted == true) {
            item.setIcon(R.drawable.baseline_videocam_off_24);
            colorResId = R.color.toggle_camera_off;
        } else {
            item.setIcon(R.drawable.baseline_videocam_24);
            colorResId = R.color.toggle_camera_on;
        }
        tintMenuIcon(colorResId, item);
        item.setEnabled(!videoDisabled);

        item = menu.findItem(R.id.action_toggle_mic);
        if (micMuted == true) {
            item.setIcon(R.drawable.baseline_mic_off_24);
            colorResId = R.color.toggle_mic_off;
        } else {
            item.setIcon(R.drawable.baseline_mic_24);
            colorResId = R.color.toggle_mic_on;
        }
        tintMenuIcon(colorResId, item);

        item = menu.findItem(R.id.action_toggle_speaker);
        if (speakerMuted == true) {
            item.setIcon(R.drawable.baseline_volume_off_24);
            colorResId = R.color.toggle_speaker_off;
        } else {
            item.setIcon(R.drawable.baseline_volume_up_24);
            colorResId = R.color.toggle_speaker_on;
        }
        tintMenuIcon(colorResId, item);

    }

    // region Fragment Lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnInteractionListener; attaching to any other context
        // fails at once.
        if (context instanceof OnInteractionListener) {
            listener = (OnInteractionListener) context;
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs room, which onCreate read from the arguments.
        getActivity().setTitle(room.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments room stays null, and the room preference lookup below then fails;
        // newInstance always supplies them.
        if (getArguments() != null) {
            room = getArguments().getParcelable("room");
            appId = getArguments().getInt("appId");
        }

        setHasOptionsMenu(true);

        // Per-room preferences live in a file named "chatroom_" plus the room id, while the camera
        // mute comes from the shared "chatroom" file.
        videoMuted = getChatPreferences().getBoolean("videoMuted", false);
        SharedPreferences sharedPreferences = getRoomPreferences(room);
        autoTranslationEnabled = sharedPreferences.getBoolean("autoTranslationEnabled", false);
        String langCode = sharedPreferences.getString("autoTranslateTo", null);
        if (langCode != null) {
            // Kept as a code only; resolveLanguages turns it into a Language.
            autoTranslateTo = langCode;
        }
        String stringCameraMode = sharedPreferences.getString("cameraMode", ViewMode.CONTAIN.getValue());
        try {
            // An unreadable saved value falls back to CONTAIN for the view mode and FRONT for the
            // camera.
            this.cameraMode = ViewMode.fromValue(stringCameraMode);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            this.cameraMode = ViewMode.CONTAIN;
        }

        String stringCameraToUse = sharedPreferences.getString("cameraToUse", CameraToUse.FRONT.getValue());
        try {
            this.cameraToUse = CameraToUse.fromValue(stringCameraToUse);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            this.cameraToUse = CameraToUse.FRONT;
        }

        mainHandler = new Handler(Looper.getMainLooper());
        commentText = "";

        // A single tap on the timeline closes both the keyboard and the action panel; the detector
        // is only fed while the touch listener is attached.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.d(TAG, "Single touch up on ");
                hideKeyboard();
                hideActionPager();
                return true;
            }
        });

        translationAvailable = false;
        // Run here with no profile yet, so the device locale and any stored target language are
        // used until the profile arrives.
        resolveLanguages();

        stopWorkerThread();

        initSounds();
        // The channel has to exist before the notification is posted on API 26 and later, hence
        // this order.
        createNotificationChannel2();
        // 入室中であることを通知で表示する
        showOngoingNotification();

        // Hardware volume keys adjust the call stream while this screen is shown. onDestroy restores the
        // default.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Saved before configureAudio changes them, so onDestroy can put them back.
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();

        // ヘッドセットの抜き差し状態を受け取るためのレシーバを登録
        IntentFilter headsetIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered on the activity and unregistered in onDestroy.
        getActivity().registerReceiver(headsetReceiver, headsetIntentFilter);
    }

    /**
     * Creates a uniquely named file in a ".temp" directory at the root of external storage,
     * creating the directory first if needed. It throws IOException when the file cannot be made,
     * which launchImagePicker handles.
     */
    private File createTempImageFile(String prefix, String extension) throws IOException {
        File rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + ".temp" + File.separator);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        return File.createTempFile(
            prefix,  /* prefix */
            extension,         /* suffix */
            rootDir      /* directory */
        );
    }

    /**
     * Removes the camera's output file, if any, and forgets its URI; the URI was built from a
     * file, so its path is the file path.
     */
    private void deleteCameraImage() {
        if (cameraImageUri == null) return;
        Log.d(TAG, "delete instance image file!!");
        File file = new File(cameraImageUri.getPath());
        if (file.exists()) {
            file.delete();
        }
        cameraImageUri = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat_room, container, false);

        // setup avatars view
        RecyclerView avatarsView = v.findViewById(R.id.avatars_container);
        this.avatarsView = avatarsView;

        avatarsView.setHasFixedSize(true);
        LinearLayoutManager avatarLayoutManager = new LinearLayoutManager(getActivity());
        avatarLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        avatarsView.setLayoutManager(avatarLayoutManager);
        avatarsView.addItemDecoration(MarginDecoration.fromContext(getContext()));

        // setup timeline view
        timelineView = v.findViewById(R.id.timeline_list);
        // The timeline is a vertical list laid out in reverse, and its adapter shares
        // timelineItems as the same list.
        timelineView.setHasFixedSize(false);
        LinearLayoutManager timelineLayoutManager = new LinearLayoutManager(getActivity());
        timelineLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        timelineLayoutManager.setReverseLayout(true);

        timelineView.setLayoutManager(timelineLayoutManager);

        // アダプタ設定
        timelineItems = new ArrayList<>();

        TimelineAdapter timelineAdapter = new TimelineAdapter(timelineItems, this);
        timelineView.setAdapter(timelineAdapter);
        timelineView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Reaching that end counts as having seen all current items, which hides the "show
                // latest" button.
                if ( isTimelineAtTop() ) {
                    lastItemCount = timelineItems.size();
                    updateShowLatestButton();
                }
                isAtBottom();
            }
        });

        // show latest button
        showLatestButton = (Button) v.findViewById(R.id.show_latest_button);
        showLatestButton.setVisibility(View.GONE); // 非表示にする
        showLatestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "show latest timeline item");
                scrollToLatest();
                lastItemCount = timelineItems.size();
                updateShowLatestButton();
            }
        });
        lastItemCount = 0;


        autoTranslationIndicator = (LinearLayout) v.findViewById(R.id.auto_translation_indicator);
        autoTranslationIndicator.setVisibility(View.GONE);
        autoTranslationText = (TextView) v.findViewById(R.id.auto_translation_text);

        ImageView autoTranslationIcon = (ImageView) v.findViewById(R.id.auto_translation_icon);
        AppUtils.tintImageView(getContext(), R.color.red, autoTranslationIcon);
        // Run before any languages are loaded, so it normally keeps the indicator hidden until
        // loadParticipants posts an update.
        updateAutoTranslationIndicator();

        setupCommentInput(v);

        // update timeline buttons
        updateTimelineMenuButton();

        // load translations
        loadParticipants();

        // countdown text
        countDownText = v.findViewById(R.id.countDownText);
        countDownText.setText("");
        countDownText.setVisibility(View.GONE);

        // participants text
        participantsText = v.findViewById(R.id.numParticipantsText);
        participantsText.setText(
            getString(R.string.chat_room_number_of_participants_message
                , 1));

        // progress circle
        progressBlock = v.findViewById(R.id.progress_block);
        progressBlock.setVisibility(View.INVISIBLE);

        // bindActionViews starts the action download, which reads room and uses the sound pool
        // created in onCreate.
        bindActionViews(v);

        // Countdown and pinging run only for time-limited rooms. onDestroy cancels both timers.
        if (room.hasSchedule()) {
            startCountdown();
            startPingTimer();
        }

        TranslationController translationController = new TranslationController(getActivity());
        translationController.setListener(this);

        // Fetching only while attached avoids starting the setup chain for a fragment that has no
        // activity.
        if (isAdded())
            fetchProfile();

        return v;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, AppUtils.callerMethodName());

        // stop the timer
        if (countDownTimer != null) {
            // Timers exist only for scheduled rooms, hence the null checks.
            countDownTimer.cancel();
        }

        if (pingTimer != null) {
            pingTimer.cancel(); // タイマーを破棄する
        }

        unregisterSoundReceiver();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(chatActionReceiver);

        getActivity().unregisterReceiver(headsetReceiver);
        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Restores the audio state saved in onCreate, undoing configureAudio and the
        // headset-driven speaker changes.
        audioManager.setMode(savedAudioMode);
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);

        if (soundPool != null) {
            soundPool.release();
        }

        // 通知を閉じる
        cancelNotification();
        // Deleting the channel also removes any notification still posted on it on API 26 and
        // later.
        deleteNotificationChannel2();

        super.onDestroy();
    }

    private void cancelNotification() {
        // Uses the same id as showOngoingNotification, the app name string resource id.
        NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(R.string.app_name);
    }

    private void deleteNotificationChannel2() {
        // Channels exist only from API 26, so older levels skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // The id of the channel.
        String channelId = "live";
        NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
        notificationManager.deleteNotificationChannel(channelId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                // OK loads and confirms the image, and Cancel removes the camera file waiting for
                // it; other codes are only logged.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        handleSelectedImage(data);
                        break;
                    case Activity.RESULT_CANCELED:
                        deleteCameraImage();
                        break;
                    default:
                        Log.d(TAG, String.format("image result code: %d", resultCode));
                        break;
                }
                break;
        }
    }



    /**
     * Takes the image from, in this order: the camera file if one was prepared, a bitmap in the
     * "data" extra, or the picked document's stream. It then scales the image with
     * AppUtils.scaleBitmap to 1024 by 1024 and asks for confirmation with a preview before
     * posting. Unreadable sources are only logged.
     */
    private void handleSelectedImage(Intent data) {
        Log.d(TAG, "handleSelectedImage");
        try {
            Bitmap bitmap = null;
            if (cameraImageUri != null) {
                Log.d(TAG, "image captured 1 !!");
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), cameraImageUri);

                    // The camera file is removed once read; if it was not found, the URI is still
                    // cleared below, so a later result does not reuse it.
                    deleteCameraImage();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                cameraImageUri = null;
            }

            if (bitmap == null && data != null) {
                if (data.getExtras() != null && data.getExtras().get("data") != null) {
                    Log.d(TAG, "image captured 2 !!");
                    bitmap = (Bitmap) data.getExtras().get("data");
                } else {
                    Log.d(TAG, "image selected !!");
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
            }

            // Nothing is shown when no source gave an image, for example when the camera wrote no
            // file and there was no data.
            if (bitmap == null) return;

            bitmap = AppUtils.scaleBitmap(bitmap, 1024, 1024);

            final Bitmap scaled = bitmap;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(R.string.chat_room_image_confirmation_dialog_message)
                .setPositiveButton(R.string.chat_room_image_confirmation_dialog_button_post, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postBitmap(scaled);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(true);

            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_layout_image_confirmation, null);
            ImageView imageView = (ImageView) dialogView.findViewById(R.id.image_view);
            imageView.setImageBitmap(scaled);

            builder.setView(dialogView);
            builder.show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the send button exactly when the comment is valid and returns that result so the
     * click handler can use it.
     */
    private boolean updateSendButton() {

        boolean validComment = validateComment();
        if (validComment) {
            sendCommentButton.setEnabled(true);
        } else {
            sendCommentButton.setEnabled(false);
        }
        return validComment;
    }

    private boolean validateComment() {
        boolean wordsCountOk = false;

        // For example, 150 characters lie within 1 to 160 and reach 144, so the text is valid and
        // the counter shows 10 in the warning colour; 0 characters are invalid and shown in the
        // alert colour.
        int commentTextLength = commentText.length();
        // 未入力・文字数制限越えの場合は警告色
        int colorResId = R.color.letter_count_alert;
        if ( commentTextLength >= FORUM_MESSAGE_WORDS_MINIMUM_LENGTH && commentTextLength <= FORUM_MESSAGE_WORDS_MAXIMUM_LENGTH ) {
            int warnValidLength = (int) Math.ceil(FORUM_MESSAGE_WORDS_MAXIMUM_LENGTH * 0.9);
            colorResId = commentTextLength >= warnValidLength
                ? R.color.letter_count_warn
                : R.color.letter_count_normal;
            wordsCountOk = true;
        }

        // Views can only be changed on the main thread, so off it only the result is computed.
        if (isMainThread()) {
            commentCounter.setText(
                String.valueOf(FORUM_MESSAGE_WORDS_MAXIMUM_LENGTH - commentTextLength));

            int color = ContextCompat.getColor(getContext(), colorResId);
            commentCounter.setTextColor(color);
        }
        return wordsCountOk;
    }

    // region Scroll

    private void showActionPanel(boolean needsAnimation) {
        if (actionButtonsPager.getVisibility() == View.VISIBLE)
            return;

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        int height = (int) (metrics.heightPixels * 0.4);

        if ( needsAnimation ) {
            ValueAnimator va = ValueAnimator.ofInt(0, height);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams param = actionButtonsPager.getLayoutParams();
                    param.height = value;
                    actionButtonsPager.setLayoutParams(param);
                }
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    keyboardToggleButton.setImageResource(R.drawable.baseline_keyboard_white_24);
                }
            });
            va.setDuration(250);
            va.start();
            actionButtonsPager.setVisibility(View.VISIBLE);
        } else {
            ViewGroup.LayoutParams param = actionButtonsPager.getLayoutParams();
            param.height = height;
            actionButtonsPager.setLayoutParams(param);
            actionButtonsPager.setVisibility(View.VISIBLE);

            keyboardToggleButton.setImageResource(R.drawable.baseline_keyboard_white_24);
        }
        attachGestureListener();
    }

    private void clearTouchListener() {
        timelineView.setOnTouchListener(null);
    }

    private void scrollToLatest() {
        // Scrolls to the last index of the list, which timelineView lays out in reverse.
        timelineView.scrollToPosition(timelineItems.size()-1);
    }

    // endregion Scroll

    // region Preferences

    private SharedPreferences getChatPreferences() {
        return getContext().getSharedPreferences("chatroom", Context.MODE_PRIVATE);
    }

    private SharedPreferences getRoomPreferences(ChatRoom room) {
        // One preference file per room id, so the camera and translation settings of one room do
        // not affect another.
        return getContext().getSharedPreferences("chatroom_"+room.getRoomId(), Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getChatPreferencesEditor() {
        return getChatPreferences().edit();
    }

    private SharedPreferences.Editor getRoomPreferencesEditor(ChatRoom room) {
        return getRoomPreferences(room).edit();
    }

    // endregion Preferences

    private void showKeyboard() {
        // Moves focus to the comment input and opens the keyboard only while keyboard use is
        // allowed, then hides the action panel. It does nothing when the view is gone.
        View _this = getView();
        if (_this == null) return;
        commentInput.requestFocus();
        if (isKeyboardEnabled()) {
            InputMethodManager m = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            m.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
        }
        hideActionPager();
    }

    /**
     * Moves focus off the comment input to the root view, which also collapses the input through
     * its focus listener, then closes the keyboard.
     */
    private void hideKeyboard() {
        View _this = getView();
        if (_this == null) return;
        _this.requestFocus();
        InputMethodManager m = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(_this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void showErrorDialog() {
        // Does nothing until errorMessage has been set by a ping answer or by three ping failures,
        // nor once the room is closed (the leave logged after closing would close it again).
        if (errorMessage == null || roomClosed) return;

        // The dialog is shown and the room is left at once; OK only dismisses the dialog.
        new AlertDialog.Builder(getContext())
            .setMessage(errorMessage)
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(false)
            .show();

        roomClosed = true;
        releaseMedia();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Marker type the host activity must implement; onAttach rejects any other context.
     */
    public interface OnInteractionListener {
    }
}
