/*
 * Manages one SkyWay room session: it joins with a local media stream, reacts to room events,
 * keeps a map of Member objects and serves them to an avatar RecyclerView as its data source and
 * click listener. Room events and incoming JSON commands pass through small setter helpers that
 * change a Member, refresh that member's row at its index in the sorted participant list and
 * report to the RoomListener. Live room data and replayed room-log records both go through
 * handleCommand, which turns them into member flag changes or timeline items. setClient must be
 * called before joinRoom or any method that uses peerManager, and the code treats index 0 of the
 * sorted list as the local member.
 */
package app.peer;

import member.Member;
import member.MemberComparator;
import member.ViewMode;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.talnenia.android.japaneseexercise.support.client.webservice.WebServiceResponse.ProfileResponse.Profile;

import app.chat.model.ChatEntry;

import app.model.room.RoomMode;

import app.core.AppUtils;

import app.chat.timeline.ActionButtonItem;
import app.chat.timeline.RoomJoinItem;
import app.chat.timeline.RoomLeaveItem;
import app.chat.timeline.TextMessageItem;
import app.chat.timeline.TimelineItem;

import io.skyway.Peer.Browser.MediaConstraints;
import io.skyway.Peer.Browser.MediaStream;
import io.skyway.Peer.Browser.Navigator;
import io.skyway.Peer.DataConnection;
import io.skyway.Peer.MeshRoom;
import io.skyway.Peer.OnCallback;
import io.skyway.Peer.Peer;
import io.skyway.Peer.PeerError;
import io.skyway.Peer.Room;
import io.skyway.Peer.RoomDataMessage;
import io.skyway.Peer.RoomOption;
import io.skyway.Peer.SFURoom;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.translate.TranslationResult;

import app.chat.adapter.AvatarAdapter;

public class PeerRoomController implements AvatarAdapter.AvatarDataSource, AvatarAdapter.AvatarClickListener {
    private static final String TAG = PeerRoomController.class.getSimpleName();
    private Context context;
    private PeerManager peerManager;
    /**
     * The room currently joined, or null; joinRoom refuses to run while it is set, and the CLOSE
     * handler clears it only if it still points at the room that closed.
     */
    private Room room;
    /**
     * Keyed by peer ID; adapter positions come from sortedParticipants, never from the map's own
     * iteration order.
     */
    private Map<String, Member> participants;
    private RecyclerView recyclerView;
    private RoomListener listener;
    /**
     * Copied from JoinOptions.withLog on join and read by the OPEN handler to choose between
     * requesting the room log and firing onRefresh at once.
     */
    private boolean logRequested;
    private Profile profile;
    private MediaConstraints mediaConstraints;
    /**
     * At most one ChatEntry per peer ID: a newer live action replaces the older one, and
     * getProfile(String) removes the entry as it returns it.
     */
    private Map<String, ChatEntry> pendingActions;

    // c'tor
    public PeerRoomController(Context context, MediaConstraints mediaConstraints, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
        ((SimpleItemAnimator) this.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        this.mediaConstraints = mediaConstraints;

        // The map is created before the adapter is attached because the adapter reads getCount and
        // getMember from this controller.
        participants = new HashMap<>();
        AvatarAdapter adapter = new AvatarAdapter(context);
        adapter.setDataSource(this);
        adapter.setClickListener(this);
        this.recyclerView.setAdapter(adapter);
        this.logRequested = false;
        this.pendingActions = new HashMap<>();
    }

    // 内部クラス

    public interface RoomListener {
        void onJoined();

        void onClosed();

        void onParticipantUpdated(Member participant);

        void onParticipantSelected(Member participant);

        void onParticipantCountChanged(int nValue);

        void onError(String message);

        void onRefresh();

        void onTimelinePosted(TimelineItem item);

        void onTimelineShared(
                String posterId,
                Date date,
                String postText,
                TranslationResult translationResultSet,
                String sharedPeerId
        );
    }


    // Private method

    /**
     * I/Fを受け取る
     * @param targetPeerId
     * @param messageJson
     */
    private void dispatchCommand(String targetPeerId, JSONObject messageJson){
        this.handleCommand(targetPeerId, messageJson, false);
    }

    /**
     * コマンドを処理する。
     * @param targetPeerId  ターゲットとなる相手のPeerID
     * @param messageJson   受信したメッセージ1件分
     * @param isFromLog     Comes from log
     */
    private void handleCommand(String targetPeerId, JSONObject messageJson, boolean isFromLog){
        try {
            String messageType = messageJson.getString("type");
            MessageSender.MessageType type = MessageSender.MessageType.fromWireName(messageType);
            switch (type) {
                case REQUEST_PROFILE:
                    // コマンド要求に応じて自分のプロフィールを送信
                    this.sendProfile(getRoomInstance());
                    break;
                case INFORM_PROFILE:
                    // プロフィールを受け取る
                    this.applyInformProfile(targetPeerId, messageJson.getJSONObject("data"));
                    break;
                case REFRESH_AVATAR:
                {
                    JSONObject data = messageJson.getJSONObject("data");
                    boolean videoEnabled = data.getBoolean("videoEnabled");
                    // A non-null flag makes updateParticipant overwrite the member's video state
                    // before it refreshes the row.
                    updateParticipant(targetPeerId, new Boolean(videoEnabled));
                }
                break;
                case POST_TIMELINE:
                {
                    if(this.listener != null) {
                        JSONObject data1 = messageJson.getJSONObject("data");
                        TimelineItem item = TimelineItem.fromJson(
                                targetPeerId,
                                parseDate(data1.getString("date")),
                                data1.getJSONObject("data")
                        );
                        // Text messages replayed from the log are flagged for a pending fetch;
                        // live ones are posted as they are.
                        if(isFromLog && item instanceof TextMessageItem) {
                            ((TextMessageItem) item).setPendingFetch(true);
                        }
                        this.listener.onTimelinePosted(item);
                    }
                }
                break;
                case SHARE_TIMELINE_TRANSLATION:
                {
                    if(this.listener != null) {
                        JSONObject data = messageJson.getJSONObject("data");
                        this.listener.onTimelineShared(
                                data.getString("posterId"),
                                AppUtils.parseDate(data.getString("postAt")),
                                data.getString("message"),
                                new TranslationResult(data.getJSONObject("translation")),
                                targetPeerId
                        );
                    }
                }
                break;
                case POST_ACTION:
                {
                    // 受け取ったメッセージを保存する
                    JSONObject data = messageJson.getJSONObject("data");
                    Date date = parseDate(data.getString("date"));
                    JSONObject actionJson = data.getJSONObject("action");
                    // isFromLog is passed as noPendingUpdate, so a replayed action only adds a
                    // timeline item and never becomes the sender's pending action.
                    this.storeAction(targetPeerId, new ChatEntry(actionJson, date), isFromLog);
                }
                break;
                case TALKING_START:
                    this.setTalking(targetPeerId, true);
                    break;
                case TALKING_STOP:
                    this.setTalking(targetPeerId, false);
                    break;
                case SCREEN_SHARING_START:
                    this.setScreenSharing(targetPeerId, true);
                    break;
                case SCREEN_SHARING_STOP:
                    this.setScreenSharing(targetPeerId, false);
                    break;
                case CAMERA_MODE_CHANGE:
                {
                    Log.d(TAG, "command: " + messageType);
                    this.setCameraFilling(
                            targetPeerId,
                            messageJson.getJSONObject("data").getBoolean("fill")
                    );
                }
                break;
                case MIC_ON:
                    this.setMicEnabled(targetPeerId, true);
                    break;
                case MIC_OFF:
                    this.setMicEnabled(targetPeerId, false);
                    break;
                // Reached by enum values that have no case above.
                default:
                    Log.w(TAG, "unsupported command: " + messageType);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "unknown command: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each record is expected to hold messageType and a message object whose data is itself a JSON
     * string. Only ROOM_DATA records carrying POST_TIMELINE or POST_ACTION are replayed, so past
     * profile, talking or mic commands are not applied again. A bad record is caught inside the
     * loop and skips only itself.
     */
    private void handleLogEntries(JSONArray logRecords){
        for (int i = 0; i < logRecords.length(); i++) {
            try {
                JSONObject log = logRecords.getJSONObject(i);
                String messageType = log.getString("messageType");
                if(messageType.equals("ROOM_DATA")) {
                    JSONObject messageJson = log.getJSONObject("message");
                    String srcPeerId = messageJson.getString("src");
                    String dataString = messageJson.getString("data");
                    JSONObject dataJson = new JSONObject(dataString);
                    String cmdString = dataJson.getString("type");
                    MessageSender.MessageType type = MessageSender.MessageType.fromWireName(cmdString);
                    if(
                            type == MessageSender.MessageType.POST_TIMELINE ||
                            type == MessageSender.MessageType.POST_ACTION
                    ) {
                        this.handleCommand(srcPeerId, dataJson, true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * プロフィールをルームに送信する。
     * @param targetRoom
     */
    private void sendProfile(Room targetRoom){
        // Requires joinRoom to have stored the profile and the local member to exist at sorted
        // index 0; the member's current flags are sent along with name and avatar.
        Profile profile = this.getProfile();
        Member member = this.getParticipantAt(0);
        MessageSender.sendProfileToRoom(
                targetRoom,
                profile.nickname, profile.avatar_name,
                member.isVideoEnabled(),
                member.isMicEnabled(),
                member.isCameraFilling(),
                member.isScreenSharing()
        );
    }

    /**
     * 入室確認音を再生する
     */
    private void playJoinedSound() {
        // Playback is left to whatever in-process receiver listens for this broadcast action.
        Intent intent = new Intent("CHAT_ROOM_PLAY_SOUND");
        intent.putExtra("sound", "SOUND_JOINED");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /***
     * 退室確認音を再生する
     */
    private void playLeftSound() {
        Intent intent = new Intent("CHAT_ROOM_PLAY_SOUND");
        intent.putExtra("sound", "SOUND_LEFT");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * 対応するアクションリクエストを削除して返す。対応するものがない場合はnullを返す
     * @param targetPeerId
     * @return ChatEntry
     */
    private ChatEntry removePendingAction(String targetPeerId){
        // Consuming read: once removed, a second call for the same peer returns null until
        // storeAction puts a new entry.
        return this.pendingActions.remove(targetPeerId);
    }

    /**
     * 相手に接続を求める。
     * 既に接続済みの場合はプロフィールを要求する。
     * @param peerId
     */
    private void connectToPeer(String peerId) {
        // TextUtils.isEmpty also covers null, so empty IDs from join or stream events stop here.
        if (peerId != null && !TextUtils.isEmpty(peerId)) {
            final Member participant = this.getParticipant(peerId);
            // PEER_JOIN and STREAM both call this for the same peer; whichever comes second finds
            // the data connection already set and only asks for the profile again.
            if (participant != null && participant.getDataConnection() != null) {
                // 既にある場合はプロフィールを要求する
                if (!MessageSender.sendRequestProfile(participant.getDataConnection())) {
                    Log.e(TAG, "failure: MyCommand.requestProfile");
                }
                return;
            }
            // The listeners are registered before setDataConnection, which creates the member for
            // this ID and closes any connection it held before.
            DataConnection connection = this.peerManager.getPeer().connect(peerId); // まだ未接続の場合はDataChnnelを接続
            this.peerManager.registerDataListeners(connection);
            this.setDataConnection(peerId, connection);
        }
    }

    /**
     * ストリーム生成
     * @return
     */
    private MediaStream createLocalStream() {
        // A null stream does not stop joinRoom; applyTrackEnabled ignores it and the room is
        // joined with no stream.
        if (mediaConstraints == null) {
            Log.w(TAG, "no local media constraints");
            return null;
        }
        return Navigator.getUserMedia(mediaConstraints);
    }

    /**
     * ルームの登録とイベントリスナの登録
     * @param targetRoom
     * @param peer
     * @param localStream
     * @param profile
     * @param videoEnabled
     * @param cameraFilling
     */
    private void attachRoom(
            final Room targetRoom,
            Peer peer,
            final MediaStream localStream,
            Profile profile,
            boolean videoEnabled,
            ViewMode cameraFilling
    ) {
        if (this.room != null) {
            this.room = null;
        }
        // Must be assigned before registerRoomEvents, which reads this.room to attach every
        // handler.
        this.room = targetRoom;
        this.registerRoomEvents(peer, localStream, profile, videoEnabled, cameraFilling);
        this.playJoinedSound();
    }

    /**
     * ルームと各参加者からのイベントを登録する
     * @param peer
     * @param stream
     * @param profile
     * @param videoEnabled
     * @param cameraFilling
     */
    private void registerRoomEvents(
            final Peer peer,
            final MediaStream stream,
            final Profile profile,
            final boolean videoEnabled,
            final ViewMode cameraFilling
    ) {
        final String localPeerId = peer.identity();
        // Captured so the handlers stay bound to this room even if this.room is later replaced or
        // cleared.
        final Room localRoom = this.room;

        // Fires only after getLog was requested in the OPEN handler; onRefresh is sent after the
        // replay, so with a log request the listener refreshes once the history is in.
        localRoom.on(Room.RoomEventEnum.LOG, new OnCallback() {
            @Override
            public void onCallback(Object o) {
                Log.d(TAG, "[Event] Log Event");
                if (o instanceof JSONArray) {
                    handleLogEntries((JSONArray) o);
                    PeerRoomController.this.notifyListenerReady();
                } else {
                    Log.d(TAG, "[Event] Invalid Log Event: " + o.getClass().getName());
                }
            }
        });
        localRoom.on(Room.RoomEventEnum.OPEN, new OnCallback() {
            @Override
            public void onCallback(Object o) {
                Log.d(TAG, "[Event] Room Open Event");
                if (!(o instanceof String)) {
                    return;
                }
                String name = (String) o;
                Log.d(TAG, "Room Name: " + name);

                // setVideoStream runs first because it is the step that creates the local member;
                // setName and setAvatar use getParticipant and do nothing for an unknown ID.
                PeerRoomController.this.setVideoStream(localPeerId, stream);
                PeerRoomController.this.setName(localPeerId, profile.nickname);
                PeerRoomController.this.setAvatar(localPeerId, profile.avatar_name);
                PeerRoomController.this.updateParticipant(localPeerId, videoEnabled);
                // Camera filling is true only for ViewMode.COVER; any other view mode, or null,
                // clears it.
                PeerRoomController.this.setCameraFilling(localPeerId, cameraFilling == ViewMode.COVER);
                PeerRoomController.this.getMyParticipant().setLocal(true);

                // A full refresh, since several fields of the local row changed at once and its
                // index was just inserted.
                PeerRoomController.this.recyclerView.getAdapter().notifyDataSetChanged();

                // ログを要求する。要求しない場合はそのままリスナーに通知する
                if(PeerRoomController.this.logRequested) {
                    localRoom.getLog(); // 結果はLOGイベントで受け取る
                }else{
                    PeerRoomController.this.notifyListenerReady();
                }

                if (PeerRoomController.this.listener == null) return;
                PeerRoomController.this.listener.onJoined();
                // The count includes the local member, so right after opening it is normally 1.
                PeerRoomController.this.listener.onParticipantCountChanged(PeerRoomController.this.participants.size());
            }
        });

        localRoom.on(Room.RoomEventEnum.CLOSE, new OnCallback() {
            @Override
            public void onCallback(Object o) {
                Log.w(TAG, "[Event] Room Close Event");
                // Removes every member including the local one, so the count reported below is 0.
                removeAllPeers();
                if (room == localRoom) room = null;

                if (listener == null) return;
                listener.onClosed();
                listener.onParticipantCountChanged(participants.size());
            }
        });

        localRoom.on(Room.RoomEventEnum.PEER_JOIN, new OnCallback() {
            @Override
            public void onCallback(Object o) {
                Log.d(TAG, "[Event] Peer Join Event");
                if (!(o instanceof String)) {
                    return;
                }
                String remotePeerId = (String) o;
                // An empty ID is only logged; connectToPeer then ignores it, but the sound and the
                // join item still happen.
                if (TextUtils.isEmpty(remotePeerId)) {
                    Log.i(TAG, "no remote ID");
                }
                Log.d(TAG, "Peer Joined by: " + remotePeerId);

                connectToPeer(remotePeerId);

                PeerRoomController.this.playJoinedSound();

                if (listener == null) return;
                RoomJoinItem responseItem = new RoomJoinItem(new Date(), remotePeerId);
                listener.onTimelinePosted(responseItem);
                listener.onParticipantCountChanged(participants.size());
            }
        });

        localRoom.on(Room.RoomEventEnum.PEER_LEAVE, new OnCallback() {
            @Override
            public void onCallback(Object o) {
                Log.w(TAG, "[Event] Peer Leave Event");
                if (!(o instanceof String)) {
                    return;
                }
                String remotePeerId = (String) o;
                // A peer that was never registered yields null, so no sound or leave item is
                // produced for it.
                Member participant = removeParticipant(remotePeerId);
                if (participant == null) {
                    // Memberが確保できなかった場合は何もしない
                    return;
                }

                playLeftSound();

                if (listener == null) return;
                // The leave item carries the local peer ID together with the departed member's
                // name, read before the member was released.
                RoomLeaveItem responseItem = new RoomLeaveItem(new Date(), localPeerId, participant.getName());
                listener.onTimelinePosted(responseItem);
                listener.onParticipantCountChanged(participants.size());
            }
        });

        localRoom.on(Room.RoomEventEnum.STREAM, new OnCallback() {
            @Override
            public void onCallback(Object o) {
                Log.d(TAG, "[Event] Stream Event");
                if (!(o instanceof MediaStream)) {
                    return;
                }
                MediaStream remoteStream = (MediaStream) o;
                String remotePeerId = remoteStream.getPeerId();
                if (TextUtils.isEmpty(remotePeerId)) {
                    Log.w(TAG, "no remote ID");
                }
                Log.d(TAG, "set stream for: " + remotePeerId);
                // Creates the member if this is the first event for the peer and closes any stream
                // the member held before.
                setVideoStream(remotePeerId, remoteStream);

                // Covers a stream that arrives before the join event has set up a data connection.
                connectToPeer(remotePeerId);

                if (listener == null) return;
                listener.onParticipantCountChanged(participants.size());
            }
        });

        localRoom.on(Room.RoomEventEnum.REMOVE_STREAM, new OnCallback() {
            @Override
            public void onCallback(Object o) {
                Log.w(TAG, "[Event] Remove Stream Event");
                if (!(o instanceof MediaStream)) {
                    return;
                }
                MediaStream remoteStream = (MediaStream) o;
                String remotePeerId = remoteStream.getPeerId();
                if (TextUtils.isEmpty(remotePeerId)) {
                    Log.w(TAG, "no remote ID");
                }
                Log.d(TAG, "unset stream for: " + remotePeerId);
                // The member stays in the list; only its previous stream is closed and cleared.
                setVideoStream(remotePeerId, null);
            }
        });

        localRoom.on(Room.RoomEventEnum.DATA, new OnCallback() {
            @Override
            public void onCallback(Object o) {
                Log.d(TAG, "[Event] Room Data Receive Event");
                if (!(o instanceof RoomDataMessage)) {
                    return;
                }
                RoomDataMessage messageObj = (RoomDataMessage) o;
                final String srcPeerId = messageObj.src;
                String dataType = null;
                final Object data = messageObj.data;
                // Only String payloads are parsed as JSON commands; other payload types are just
                // logged by class name.
                if (data instanceof String) {
                    dataType = (String) data;
                    try {
                        JSONObject messageJSON = new JSONObject((String) data);
                        dispatchCommand(srcPeerId, messageJSON);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    dataType = "DataType: " + o.getClass().getSimpleName();
                }
                Log.d(TAG, "data: " + dataType);
            }
        });

        localRoom.on(Room.RoomEventEnum.ERROR, new OnCallback() {
            @Override
            public void onCallback(Object o) {
                Log.w(TAG, "[Event] Room Error Event");
                // The cast assumes the error event always delivers a PeerError.
                PeerError error = (PeerError) o;
                Log.e(TAG, "[On/MediaError]" + error);

                if (listener == null) return;
                listener.onError(error.getMessage());
            }
        });
    }

    /**
     * 返信用に受け取ったアクション設定をセットする
     * @param targetPeerId
     * @param data
     */
    private void setMyAction(String targetPeerId, ChatEntry data) {
        this.storeAction(targetPeerId, data, /*noPendingUpdate*/false);
    }

    /**
     * With noPendingUpdate false the entry replaces the peer's pending action and the row is
     * refreshed; the timeline item is posted either way whenever a listener is set.
     */
    private void storeAction(String targetPeerId, ChatEntry data, boolean noPendingUpdate) {
        if(!noPendingUpdate) {
            this.pendingActions.put(targetPeerId, data);
            this.notifyParticipantChanged(targetPeerId);
        }
        if(this.listener == null) return;
        ActionButtonItem actionButtonItem = new ActionButtonItem(data.getDate(), targetPeerId, data, null, null);
        this.listener.onTimelinePosted(actionButtonItem);
    }

    /**
     * Builds and sorts a fresh copy on every call, so every index lookup costs a sort, and
     * positions stay consistent only as long as MemberComparator orders members the same way each
     * time.
     */
    private List<Member> sortedParticipants() {
        List<Member> sorted = new ArrayList<>(participants.values());
        Collections.sort(sorted, new MemberComparator());
        return sorted;
    }

    private void notifyListenerReady() {
        if (this.listener == null) return;
        listener.onRefresh();
    }

    /**
     * Iterates a snapshot so removals from the map don't disturb the loop; each removal recomputes
     * the index, e.g. with members A, B, C the rows are removed at 0, 0 and 0.
     */
    private void removeAllPeers() {
        List<Member> members = this.sortedParticipants();
        for (int i = 0; i < members.size(); i += 1) {
            this.removeParticipant(members.get(i).getPeerId());
        }
    }

    /**
     * ISO8601の日時をパースする。
     * strictでのパースに失敗した場合はstrictでないパースを行う。
     * @param text
     * @return
     */
    private Date parseDate(String text)
    {
        Date date = null;
        Log.d(TAG, "parse ISO8601 text: " + text);
        try {
            date = AppUtils.parseDateOptionalMillis(text, /*strict*/true);
        } catch (java.text.ParseException e) {
            date = AppUtils.parseDate(text, /*strict*/false);
        }
        return date;
    }

    /**
     * Linear scan over a freshly sorted copy; returns -1 for an unknown or null ID.
     */
    int indexOfParticipant(String targetId) {
        if (this.participants == null) {
            return -1;
        }
        List<Member> members = this.sortedParticipants();
        for (int i = 0; i < members.size(); i+=1) {
            if (members.get(i).getPeerId().equals(targetId)) {
                return i;
            }
        }
        return -1;
    }

    // AvatarAdapter.AvatarDataSource

    @Override
    public Member getMember(int inPosition) {
        return this.getParticipantAt(inPosition);
    }

    @Override
    public int getCount() {
        return this.participants.size();
    }

    @Override
    public void onAvatarClicked(AvatarAdapter adapter, int position, Member avatarData) {
        // The member updates its own state first, then its row is redrawn and the listener is
        // told.
        avatarData.onClicked(); // Member 側での更新
        this.recyclerView.getAdapter().notifyItemChanged(position);
        if(this.listener == null) return;
        this.listener.onParticipantSelected(avatarData);
    }

    @Override
    public ChatEntry getProfile(String targetPeerId) {
        return this.removePendingAction(targetPeerId);
    }

    // public method

    public Room getRoomInstance() {
        return room;
    }

    public Profile getProfile() {
        return this.profile;
    }

    /**
     * Returns silently when a room is already set or the peer is disconnected. options.sfuMode,
     * options.quality and options.videoEnabled are unboxed or switched on below and so must be
     * non-null.
     */
    public void joinRoom(final String roomKey, final Profile profile, final PeerRoomController.JoinOptions options) {
        Peer peer = this.peerManager.getPeer();
        Log.d(TAG, "join to " + roomKey);

        if (this.room != null) {
            Log.i(TAG, "room is already opened");
            return;
        }
        if (peer.isDisconnected()) {
            return;
        }
        this.profile = profile;

        // ストリームを作成
        final MediaStream localStream = this.createLocalStream();
        if (localStream == null) {
            Log.e(TAG, "local stream does not prepare");
        }
        // Null Boolean options leave that track type untouched, and a null stream is skipped
        // entirely.
        this.applyTrackEnabled(localStream, options.videoEnabled, options.audioEnabled); // 送信対象となるStreamを準備する

        RoomOption roomOption = new RoomOption();
        roomOption.mode = options.sfuMode.booleanValue() ? RoomOption.RoomModeEnum.SFU : RoomOption.RoomModeEnum.MESH;
        // Defaults to 1024 kbps; LO_VIDEO and LO_VIDEO_S drop to 48, SMOOTH_VIDEO and
        // SMOOTH_VIDEO_S to 256, and any other quality keeps 1024.
        roomOption.videoBandwidth = 1024; // 画質から決める kbps
        switch (options.quality) {
            case LO_VIDEO:
            case LO_VIDEO_S:
                roomOption.videoBandwidth = 48;
                break;
            case SMOOTH_VIDEO:
            case SMOOTH_VIDEO_S:
                roomOption.videoBandwidth = 256;
                break;
            default:
                break;
        }
        roomOption.stream = localStream;

        this.logRequested = options.withLog ? true : false;
        // The key gets an "R#" prefix, so key "abc" joins the room named "R#abc".
        Room targetRoom = peer.joinRoom("R#" + roomKey, roomOption); // ルームに入室
        if (targetRoom != null) {
            Log.i(TAG, "Join to " + roomKey);
            // attachRoom runs only when joinRoom returns a room; otherwise this.room stays null
            // and a later join may retry.
            attachRoom(targetRoom, peer, localStream, profile, options.videoEnabled, options.viewMode);
        } else {
            Log.e(TAG, "Failed to join to " + roomKey);
        }
    }

    /**
     * Each null argument leaves that track type as it is; only the video flag is also recorded on
     * the member and redrawn, audio changes only the tracks.
     */
    public void setLocalMedia(Boolean videoEnabled, Boolean audioEnabled) {
        Member memberOfMine = this.getParticipantAt(0); // myself
        if (memberOfMine == null) return;
        MediaStream targetStream = memberOfMine.getStream();
        applyTrackEnabled(targetStream, videoEnabled, audioEnabled);
        if(videoEnabled != null) {
            memberOfMine.setVideoEnabled(videoEnabled);
            notifyParticipantChanged(memberOfMine.getPeerId());
        }
    }

    /**
     * コマンド送受信用
     * Sets the data connection for peerId
     * @param peerId
     * @param connection
     */
    void setDataConnection(final String peerId, DataConnection connection){
        // A member is created only for a non-null connection; passing null for an existing member
        // closes and clears its connection, for an unknown peer it does nothing.
        Member participant = this.getOrCreateParticipant(
                peerId, connection != null
        );
        if (participant == null) return;
        DataConnection prevConnection = participant.getDataConnection();
        if(prevConnection != null){
            prevConnection.close();
        }
        participant.setDataConnection(connection);
        Log.d(TAG, "set data connection for " + peerId);
    }

    /**
     * プロフィールをjsonObjectから分解し保存する。各処理はメソッドとして切り出し
     * participantにupdate通知を送る。
     * @param peerId
     * @param jsonObject
     * @throws JSONException
     */
    public void applyInformProfile(String peerId, JSONObject jsonObject) throws JSONException {
        setName(peerId, jsonObject.getString("name"));
        setAvatar(peerId, jsonObject.getString("avatar"));
        updateParticipant(peerId, jsonObject.getBoolean("video"));

        if(jsonObject.has("mic")) {
            setMicEnabled(peerId, jsonObject.getBoolean("mic"));
        }
        if(jsonObject.has("cameraFilling")) {
            setCameraFilling(peerId, jsonObject.getBoolean("cameraFilling"));
        }
        if(jsonObject.has("screenSharing")) {
            setScreenSharing(peerId, jsonObject.getBoolean("screenSharing"));
        }
    }

    // Processes which manipulates Member

    void setName(String targetPeerId, String inName) {
        Member member = this.getParticipant(targetPeerId); // そもそも自分自身はこの時点で存在するのが前提です
        if (member == null) return;
        if (member.getName() != null && member.getName().equals(inName)) return;
        member.setName(inName);
        Log.d(TAG, "set name for " + targetPeerId + " : " + inName);
        this.notifyParticipantChanged(targetPeerId);
        if (this.listener != null) {
            this.listener.onParticipantUpdated(member);
        }
    }

    /**
     * Same pattern as the other flag setters: an unknown peer or an unchanged value returns early,
     * otherwise the flag is set and the row refreshed.
     */
    void setScreenSharing(String targetPeerId, boolean isSharing) {
        Member member = this.getParticipant(targetPeerId);
        if (member == null) return;
        if (member.isScreenSharing() == isSharing) return;
        member.setScreenSharing(isSharing);
        Log.d(TAG, "set screen sharing flag for " + targetPeerId +
                " : " + String.valueOf(isSharing));
        this.notifyParticipantChanged(targetPeerId);
    }

    void setMicEnabled(String targetPeerId, boolean micEnabled) {
        Member member = this.getParticipant(targetPeerId);
        if (member == null) return;
        if (member.isMicEnabled() == micEnabled) return;
        member.setMicEnabled(micEnabled);
        Log.d(TAG, "set mic flag for " + targetPeerId +
                " : " + String.valueOf(micEnabled));
        this.notifyParticipantChanged(targetPeerId);
    }

    void setCameraFilling(String targetPeerId, boolean isFilling) {
        Member member = this.getParticipant(targetPeerId);
        if (member == null) return;
        if (member.isCameraFilling() == isFilling) return;
        member.setCameraFilling(isFilling);
        Log.d(TAG, "set camera filling flag for " + targetPeerId +
                " : " + String.valueOf(isFilling));
        this.notifyParticipantChanged(targetPeerId);
    }

    void setTalking(String targetPeerId, boolean isTalking) {
        Member member = this.getParticipant(targetPeerId);
        if (member == null) return;
        if (member.isTalking() == isTalking) return;
        member.setTalking(isTalking);
        Log.d(TAG, "set talking flag for " + targetPeerId + " : " + String.valueOf(isTalking));
        this.notifyParticipantChanged(targetPeerId);
    }

    /**
     * The action is stored under the local peer ID from the PeerManager; ChatEntry construction
     * errors are only printed, so nothing is stored in that case.
     */
    public void setMyActionFromView(app.chat.model.ActionButtonItem actionSource) {
        String myPeerId = getClient().getPeer().identity();
        try {
            ChatEntry data = new ChatEntry(
                    actionSource.getAction(),
                    new Date()
            );
            Log.d(TAG, "Set My Action: " + myPeerId + ", \n" + data.getDescription());
            this.setMyAction(myPeerId, data);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the member if needed and closes its previous stream before swapping, also when the
     * new stream is null.
     */
    void setVideoStream(String targetPeerId, MediaStream inStream) {
        Member participant = this.getOrCreateParticipant(
                targetPeerId,
                /*createIfAbsent*/true
        );
        if (participant == null) return;
        MediaStream prevStream = participant.getStream();
        if (prevStream != null) {
            prevStream.close();
        }
        participant.setStream(inStream);
        Log.d(TAG, "set Video for " + targetPeerId);
        this.notifyParticipantChanged(targetPeerId);
    }

    void setAvatar(String targetPeerId, String avatarName) {
        // Uses getParticipant, so an avatar for a peer that is not yet registered is ignored.
        Member member = this.getParticipant(targetPeerId); // アバターの場合は登録済みでないと成立しないはずなのでgetParticipantを使う
        if (member == null) return;
        if (member.getAvatar() != null && member.getAvatar().equals(avatarName)) return;
        member.setAvatar(avatarName);
        Log.d(TAG, "set avatar for " + targetPeerId + " : " + avatarName);
        this.notifyParticipantChanged(targetPeerId);
    }

    /**
     * Passing null for the video flag makes updateParticipant only refresh the row and notify the
     * listener.
     */
    void notifyParticipantChanged(String targetPeerId) {
        this.updateParticipant(targetPeerId, null);
    }

    /**
     * メンバー情報の更新後に呼び出してRecyclerViewのデータ更新イベントを発行する
     * @param targetPeerId
     * @param videoEnabled
     */
    void updateParticipant(String targetPeerId, Boolean videoEnabled) {
        if (TextUtils.isEmpty(targetPeerId)) return;
        Member participant = this.getParticipant(targetPeerId); // 存在確認
        if(participant == null) return;
        if(videoEnabled != null) {
            participant.setVideoEnabled(videoEnabled);
        }
        int index = this.indexOfParticipant(targetPeerId);
        if (index < 0) return;
        this.recyclerView.getAdapter().notifyItemChanged(index);
        if(this.listener == null) return;
        this.listener.onParticipantUpdated(participant);
    }

    /**
     * 自分のメンバーを取得する
     * @return Member
     */
    public Member getMyParticipant(){
        // Relies on the sorted order placing the local member first.
        return this.getParticipantAt(0); // 先頭が自分
    }

    public PeerManager getClient() {
        return this.peerManager;
    }

    /**
     * Must be set before joinRoom, connectToPeer, removeParticipant and the setMy methods, which
     * all use peerManager without a null check.
     */
    public void setClient(PeerManager pm) {
        this.peerManager = pm;
    }

    /**
     * 該当のpeerIdを持つ参加者を返す。存在しない場合はnullを返す。
     * @param peerId
     * @return Member or null
     */
    public Member getParticipant(String peerId){
        return this.getOrCreateParticipant(
                peerId, /*createIfAbsent*/false
        );
    }

    /**
     * 該当のpeerIdを持つ参加者を返す。createIfAbsentがtrueの場合、存在しない場合もインスタンスを作成し新しい参加者として登録してから返す。
     * @param peerId
     * @param createIfAbsent
     * @return Member or null
     */
    public Member getOrCreateParticipant(String peerId, boolean createIfAbsent){
        if (participants == null) return null;
        if (TextUtils.isEmpty(peerId)) return null;
        Member participant = this.participants.get(peerId);
        if (participant == null && createIfAbsent) {
            participant = new Member(peerId);
            this.participants.put(peerId, participant);
            Log.d(TAG, "add new participant for " + peerId);
            int index = this.indexOfParticipant(peerId);
            if (index >= 0) {
                this.recyclerView.getAdapter().notifyItemInserted(index); // RecyclerView View update
            }
        }
        return participant;
    }

    /**
     * 指定したインデックス位置の参加者を返す。存在しない場合はnullを返す。
     * @param position
     * @return Member or null
     */
    Member getParticipantAt(int position){
        if (this.participants == null) return null;
        if (this.participants.size() <= position) return null;
        return this.sortedParticipants().get(position);
    }

    /**
     * The index is taken before removal because the member no longer appears in the sorted list
     * afterwards; the member is released, its data listeners unregistered, and that old index
     * removed from the view.
     */
    Member removeParticipant(String targetPeerId) {
        int index = indexOfParticipant(targetPeerId);
        Member participant = this.participants.get(targetPeerId);
        if (index < 0|| participant == null) return null;
        participant = this.participants.remove(targetPeerId);
        if (participant != null) {
            participant.release();
            this.peerManager.unregisterDataListeners(participant.getDataConnection());
            Log.d(TAG, "removed: " + participant.getPeerId());
        }
        else
        {
            Log.d(TAG, "does not exist: " + targetPeerId);
        }

        this.recyclerView.getAdapter().notifyItemRemoved(index); // Recycler Viewの行を削除
        return participant;
    }

    /**
     * ビデオチャットの画質を更新する
     * @param constraints
     */
    public void replaceMediaConstraints(MediaConstraints constraints){
        this.mediaConstraints = constraints;

        MediaStream stream = this.createLocalStream();
        if(stream == null) return;
        if (room instanceof MeshRoom) {
            ((MeshRoom) room).replaceStream(stream);
        } else if (room instanceof SFURoom) {
            ((SFURoom) room).replaceStream(stream);
        }
        setVideoStream(getParticipantAt(0).getPeerId(), stream); // プレビュー用のstreamを入れ替え
    }

    /**
     * Only asks the room to close; member cleanup and clearing this.room happen in the CLOSE
     * handler.
     */
    public void leaveRoom() {
        if (room == null) return;
        this.playLeftSound();
        room.close();
    }

    public void setMyMicEnabled(boolean micEnabled) {
        Peer peer = this.peerManager.getPeer();
        this.setMicEnabled(peer.identity(), micEnabled);
    }

    public void setMyCameraFilling(boolean isFilling) {
        Peer peer = this.peerManager.getPeer();
        this.setCameraFilling(peer.identity(), isFilling);
    }

    public void setListener(PeerRoomController.RoomListener listener) {
        this.listener = listener;
    }

    /**
     * Starts at index 1 to skip the local member, toggling only the audio tracks received from
     * other peers.
     */
    public void setRemoteAudioMuted(boolean muted) {
        List<Member> members = this.sortedParticipants();
        for (int i = 1; i < members.size(); i+=1) { // 先頭の自分は除く
            MediaStream stream = members.get(i).getStream();
            if (stream == null) continue;
            for (int t = 0; t < stream.getAudioTracks(); t += 1) {
                stream.setEnableAudioTrack(t, !muted);
            }
        }
    }

    /**
     * 指定したストリームの各track要素をオン・オフする。
     * nullの場合はそのtrack種別を変更しない。
     * @param targetStream
     * @param videoEnabled
     * @param audioEnabled
     */
    private void applyTrackEnabled(MediaStream targetStream, Boolean videoEnabled, Boolean audioEnabled){
        if (targetStream == null) return;
        if(videoEnabled != null) {
            int tracks = targetStream.getVideoTracks();
            for (int i = 0; i < tracks; i++) {
                targetStream.setEnableVideoTrack(i, videoEnabled); // MEMO: 0からの採番
            }
        }

        if(audioEnabled != null) {
            int tracks = targetStream.getAudioTracks();
            for (int i = 0; i < tracks; i++) {
                targetStream.setEnableAudioTrack(i, audioEnabled); // MEMO: 0からの採番
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            leaveRoom();
        }
    }

    // 内部クラス

    public static class JoinOptions {
        public Boolean videoEnabled;  // 送信Videoを有効化
        public Boolean audioEnabled;  // 送信Audioを有効化
        public boolean withLog;       // ログを取得する
        public Boolean sfuMode;       // SFU接続を利用する
        public RoomMode quality;      // 画質を指定する
        public ViewMode viewMode;     // 送信関連のカメラの設定デフォルト値
    }
}
