// Stand-in for the SkyWay Android SDK (io.skyway.Peer), which can't be had: only what the app calls.
// A peer opens (OPEN with its id) as soon as it is made; peers of this process reach each other
// by id (connect) and meet in rooms by name (joinRoom). Events come on the main thread, later.
package io.skyway.Peer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Peer {
    public enum PeerEventEnum { OPEN, CLOSE, CONNECTION, DISCONNECTED, ERROR, CALL }

    public enum DebugLevelEnum { NO_LOGS, ONLY_ERROR, ERROR_AND_WARNING, ALL_LOGS }

    private static final Map<String, Peer> PEERS = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Map<PeerEventEnum, OnCallback> callbacks = new EnumMap<>(PeerEventEnum.class);
    private final String id;
    private boolean disconnected;
    private boolean destroyed;

    public Peer(Context context, String peerId, PeerOption option) {
        this.id = peerId;
        PEERS.put(peerId, this);
        fire(PeerEventEnum.OPEN, peerId);
    }

    static void post(Runnable event) {
        MAIN.post(event);
    }

    public void on(PeerEventEnum event, OnCallback callback) {
        synchronized (callbacks) {
            if (callback == null) {
                callbacks.remove(event);
            } else {
                callbacks.put(event, callback);
            }
        }
    }

    public String identity() {
        return id;
    }

    /** A data connection to another peer of this process; that peer gets its end by CONNECTION. */
    public DataConnection connect(String peerId) {
        DataConnection mine = new DataConnection(peerId);
        Peer other = PEERS.get(peerId);
        if (other != null && !other.destroyed) {
            DataConnection theirs = new DataConnection(id);
            other.fire(PeerEventEnum.CONNECTION, theirs);
            post(() -> DataConnection.pair(mine, theirs));
        }
        return mine;
    }

    public Room joinRoom(String roomName, RoomOption option) {
        if (disconnected || destroyed) {
            return null;
        }
        return Room.join(this, roomName, option);
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void disconnect() {
        disconnected = true;
        fire(PeerEventEnum.DISCONNECTED, id);
    }

    public void destroy() {
        destroyed = true;
        disconnected = true;
        PEERS.remove(id, this);
        fire(PeerEventEnum.CLOSE, null);
    }

    private void fire(PeerEventEnum event, Object value) {
        post(() -> {
            OnCallback callback;
            synchronized (callbacks) {
                callback = callbacks.get(event);
            }
            if (callback != null) {
                callback.onCallback(value);
            }
        });
    }
}
