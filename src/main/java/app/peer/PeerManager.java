/*
 * Owns one SkyWay Peer, forwards its lifecycle events to a PeerCallback and runs a profile
 * exchange on incoming data connections. The constructor creates the peer and registers its
 * handlers. OPEN, CLOSE and ERROR reach the callback set through setCallback, and CLOSE also
 * detaches the handlers and terminates Navigator. When a remote peer connects,
 * registerDataListeners sends REQUEST_PROFILE on open and parses each string message as JSON for
 * handleDataMessage. handleDataMessage answers profile requests and passes received profiles to
 * the PeerRoomController set through setListener. close disconnects and destroys the peer, and
 * finalize also runs it.
 */
package app.peer;

import member.Member;

import android.content.Context;
import android.util.Log;

import com.talnenia.android.japaneseexercise.support.client.webservice.WebServiceResponse;

import io.skyway.Peer.Browser.Navigator;
import io.skyway.Peer.DataConnection;
import io.skyway.Peer.DataConnection.DataEventEnum;
import io.skyway.Peer.OnCallback;
import io.skyway.Peer.Peer;
import io.skyway.Peer.Peer.PeerEventEnum;
import io.skyway.Peer.PeerError;
import io.skyway.Peer.PeerOption;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerManager {
    /**
     * Lifecycle notifications to the app. Each handler skips the call while no callback is set.
     */
    public interface PeerCallback {
        void onPeerOpen();
        void onPeerClosed();
        void onPeerError(String message);
    }

    /**
     * Becomes null after close, after which getPeer returns null.
     */
    private Peer peer;

    private static final String TAG = "b";
    /**
     * Room controller that supplies the local profile and receives peers' profiles. setListener
     * sets it and also links the controller back through setClient.
     */
    private PeerRoomController listener;
    private PeerCallback callback;

    /**
     * Registers the five peer event handlers, then initializes Navigator with this peer. The CLOSE
     * handler terminates Navigator again.
     */
    public PeerManager(Context context, String apiKey, PeerOption option) {
        peer = new Peer(context, apiKey, option);
        registerPeerListeners(peer);
        Navigator.initialize(peer);
    }

    /**
     * Passing null replaces each handler, so later events on this peer reach no code here. The
     * CLOSE handler calls this.
     */
    private void unregisterPeerListeners(Peer peer) {
        peer.on(PeerEventEnum.OPEN, null);
        peer.on(PeerEventEnum.CLOSE, null);
        peer.on(PeerEventEnum.CONNECTION, null);
        peer.on(PeerEventEnum.DISCONNECTED, null);
        peer.on(PeerEventEnum.ERROR, null);
    }

    /**
     * Each handler reads the callback field when its event fires, so a callback set after
     * construction still receives events.
     */
    private void registerPeerListeners(final Peer peer) {
        // [ON OPEN]
        peer.on(PeerEventEnum.OPEN, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                Log.d(TAG, "[Event] peer is open");
                String peerId = (String) object;
                if (null != callback) callback.onPeerOpen();
            }
        });

        // [ON CLOSE]
        peer.on(PeerEventEnum.CLOSE, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                Log.w(TAG, "[Event] peer is close");
                // Detaches the handlers and ends Navigator before notifying, so the callback runs
                // after teardown.
                unregisterPeerListeners(peer);
                Navigator.terminate();
                if (null != callback) callback.onPeerClosed();
            }
        });

        // [ON CONNECTION]
        peer.on(PeerEventEnum.CONNECTION, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                Log.d(TAG, "[Event] peer is connected");

                // Only data connections get handlers; any other connection object is ignored.
                if (object instanceof DataConnection) {
                    final DataConnection dataConnection = (DataConnection) object;
                    registerDataListeners(dataConnection);
                }
            }
        });

        // [ON DISCONNECTED]
        peer.on(PeerEventEnum.DISCONNECTED, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                Log.w(TAG, "[Event] peer is disconnected");
            }
        });

        // [ON ERROR]
        peer.on(PeerEventEnum.ERROR, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                PeerError error = (PeerError) object;

                // The log line joins the error's type string, enum type and message, but the
                // callback receives only the message.
                String errorMessage = error.typeString + " " + "[" + error.type.toString() + "]" + ":" + error.getMessage();
                Log.e(TAG, "[Event] [" + error + "] " + errorMessage);
                if (null == callback) return;
                callback.onPeerError(error.getMessage());
            }
        });
    }

    /**
     * Returns at once once already closed. Otherwise it disconnects and then destroys the peer,
     * each only if the peer is not already in that state, then clears the field so later calls do
     * nothing.
     */
    public void close() {
        if (null == peer) return;
        if (!peer.isDisconnected()) peer.disconnect();
        if (!peer.isDestroyed()) peer.destroy();
        peer = null;
    }

    /**
     * Runs close when the object is finalized, after the superclass finalizer, even if that
     * finalizer throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            close();
        }
    }

    public Peer getPeer() {
        return peer;
    }

    /**
     * Dispatches one parsed message by its "type". Any exception, such as an unknown type from
     * fromWireName or a missing key, is caught and printed, so a bad message is dropped without
     * reaching the caller.
     */
    void handleDataMessage(DataConnection dc, JSONObject msg) {
        try {
            // メッセージを取得
            String type = msg.getString("type");

            // メッセージを表示
            Log.d(TAG, "receive: " + type);

            MessageSender.MessageType command = MessageSender.MessageType.fromWireName(type);
            switch (command) {
            case REQUEST_PROFILE:
                // プロフィールをリクエストされたので、プロフィールを送信する
                Log.d(TAG, "send profile");
                // Answers with the nickname and avatar from the controller's profile and the media
                // flags of the participant at index 0.
                WebServiceResponse.ProfileResponse.Profile profile = listener.getProfile();
                Member member = listener.getParticipantAt(0);
                MessageSender.sendProfileToConnection(dc, profile.nickname, profile.avatar_name, member.isVideoEnabled(), member.isMicEnabled(), member.isCameraFilling(), member.isScreenSharing());
                break;
            case INFORM_PROFILE:
                // プロフィールを受信したので、情報を更新する
                Log.d(TAG, "receive profile");
                if (null != listener) {
                    JSONObject properties = msg.getJSONObject("data");
                    // The sender's peer id tells the controller whose profile this is.
                    String peerId = dc.peer();
                    listener.applyInformProfile(peerId, properties);
                }
                break;
            // Other known types that arrive over a DataConnection are logged and ignored here.
            default:
                Log.w(TAG, "unsupported command");
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null connection is logged and ignored.
     */
    void registerDataListeners(final DataConnection connection) {
        if (null == connection) {
            Log.e(TAG,"no argument: data connection");
            return;
        }

        // DATA CONNECTION OPEN EVENT
        connection.on(DataEventEnum.OPEN, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                // Requests the remote profile as soon as the channel opens. The reply arrives as
                // INFORM_PROFILE through the DATA handler below.
                if (!MessageSender.sendRequestProfile(connection)) {
                    Log.e(TAG, "failure: MyCommand.requestProfile on connection open event");
                }
            }
        });

        // DATA CONNECTION CLOSE EVENT
        connection.on(DataEventEnum.CLOSE, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                if (null == listener) return;
                // Passing null clears the controller's connection entry for that peer.
                listener.setDataConnection(connection.peer(), null);
            }
        });

        // DATA CONNECTION DATA EVENT
        connection.on(DataEventEnum.DATA, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                Log.d(TAG, "DataConnection Data Event");

                String dataStr;
                // Only string payloads are parsed, and other types are logged by class name. Text
                // that is not a JSON object is printed and dropped.
                if (object instanceof String) {
                    // データ取得
                    dataStr = (String) object;

                    // 文字列→JSONに変換
                    try {
                        JSONObject data = new JSONObject(dataStr);

                        // メッセージを処理する
                        handleDataMessage(connection, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // その他のデータ種別
                    dataStr = "DataType: " + object.getClass().getSimpleName();
                }

                Log.d(TAG, "data: " + dataStr);
            }
        });
    }

    public void setCallback(PeerCallback callback) {
        this.callback = callback;
    }

    /**
     * Also calls setClient so the controller can reach this manager. Because of that call, a null
     * listener throws NullPointerException here.
     */
    public void setListener(PeerRoomController listener) {
        this.listener = listener;
        listener.setClient(this);
    }

    /**
     * Removes the three data handlers that registerDataListeners sets. A null connection is logged
     * and ignored.
     */
    void unregisterDataListeners(final DataConnection connection) {
        if (null == connection) {
            Log.e(TAG,"no argument: data connection");
            return;
        }

        connection.on(DataEventEnum.OPEN, null);
        connection.on(DataEventEnum.CLOSE, null);
        connection.on(DataEventEnum.DATA, null);
    }
}
