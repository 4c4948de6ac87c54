// Stand-in for the SkyWay Android SDK (io.skyway.Peer), which can't be had: only what the app calls.
// A connection between two peers of this process: what one end sends reaches the other (DATA).
package io.skyway.Peer;

import java.util.EnumMap;
import java.util.Map;

public class DataConnection {
    public enum DataEventEnum { OPEN, CLOSE, DATA, ERROR }

    private final Map<DataEventEnum, OnCallback> callbacks = new EnumMap<>(DataEventEnum.class);
    private final String remotePeerId;
    private DataConnection other;
    private boolean open;

    DataConnection(String remotePeerId) {
        this.remotePeerId = remotePeerId;
    }

    /** Two ends, each naming the other's peer; both open. */
    static void pair(DataConnection a, DataConnection b) {
        a.other = b;
        b.other = a;
        a.open = true;
        b.open = true;
        a.fire(DataEventEnum.OPEN, null);
        b.fire(DataEventEnum.OPEN, null);
    }

    public void on(DataEventEnum event, OnCallback callback) {
        synchronized (callbacks) {
            if (callback == null) {
                callbacks.remove(event);
            } else {
                callbacks.put(event, callback);
            }
        }
    }

    public boolean send(Object data) {
        if (!open || other == null) {
            return false;
        }
        other.fire(DataEventEnum.DATA, data);
        return true;
    }

    /** The peer id of the other end. */
    public String peer() {
        return remotePeerId;
    }

    public void close() {
        if (!open) {
            return;
        }
        open = false;
        fire(DataEventEnum.CLOSE, null);
        if (other != null) {
            other.close();
        }
    }

    void fire(DataEventEnum event, Object value) {
        Peer.post(() -> {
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
