// Stand-in for the SkyWay Android SDK (io.skyway.Peer), which can't be had: only what the app calls.
// A room joins the peers of this process that join the same name; what one member sends reaches
// the others (DATA), joins and leaves are told to the others (PEER_JOIN, STREAM, PEER_LEAVE,
// REMOVE_STREAM), and the room keeps the data sent in it for getLog (LOG). Events come on the
// main thread, later, as the SDK's come from its own threads.
package io.skyway.Peer;

import io.skyway.Peer.Browser.MediaStream;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Room {
    public enum RoomEventEnum { OPEN, CLOSE, PEER_JOIN, PEER_LEAVE, LOG, STREAM, REMOVE_STREAM, DATA, ERROR }

    /** The members of each room name, and each room's log of sent data. */
    private static final Map<String, List<Room>> MEMBERS = new HashMap<>();
    private static final Map<String, JSONArray> LOGS = new HashMap<>();

    private final Map<RoomEventEnum, OnCallback> callbacks = new EnumMap<>(RoomEventEnum.class);
    private final Peer peer;
    private final String name;
    private MediaStream stream;
    private boolean open = true;

    Room(Peer peer, String name, MediaStream stream) {
        this.peer = peer;
        this.name = name;
        this.stream = stream;
    }

    /** Enters the room: OPEN to the joiner, the others' streams to it, and its arrival to the others. */
    static Room join(Peer peer, String name, RoomOption option) {
        Room room = option.mode == RoomOption.RoomModeEnum.SFU
                ? new SFURoom(peer, name, option.stream) : new MeshRoom(peer, name, option.stream);
        List<Room> others;
        synchronized (MEMBERS) {
            List<Room> members = MEMBERS.computeIfAbsent(name, n -> new ArrayList<>());
            others = new ArrayList<>(members);
            members.add(room);
            LOGS.computeIfAbsent(name, n -> new JSONArray());
        }
        room.fire(RoomEventEnum.OPEN, name);
        for (Room other : others) {
            if (other.stream != null) {
                room.fire(RoomEventEnum.STREAM, other.stream.copyFor(other.peer.identity()));
            }
            other.fire(RoomEventEnum.PEER_JOIN, peer.identity());
            if (room.stream != null) {
                other.fire(RoomEventEnum.STREAM, room.stream.copyFor(peer.identity()));
            }
        }
        return room;
    }

    public void on(RoomEventEnum event, OnCallback callback) {
        synchronized (callbacks) {
            if (callback == null) {
                callbacks.remove(event);
            } else {
                callbacks.put(event, callback);
            }
        }
    }

    /** Sends data to the other members; the room keeps it for getLog. */
    public boolean send(Object data) {
        if (!open) {
            return false;
        }
        try {
            JSONObject message = new JSONObject().put("src", peer.identity()).put("data", data);
            synchronized (MEMBERS) {
                LOGS.get(name).put(new JSONObject().put("messageType", "ROOM_DATA").put("message", message));
            }
        } catch (JSONException e) {
            return false;
        }
        for (Room other : others()) {
            RoomDataMessage message = new RoomDataMessage();
            message.src = peer.identity();
            message.data = data;
            other.fire(RoomEventEnum.DATA, message);
        }
        return true;
    }

    /** Asks for the data sent in the room so far; it comes with the LOG event. */
    public void getLog() {
        JSONArray log;
        synchronized (MEMBERS) {
            log = LOGS.get(name);
            try {
                log = new JSONArray(log.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        fire(RoomEventEnum.LOG, log);
    }

    /** Leaves the room: CLOSE to this member, its leaving to the others. */
    public void close() {
        if (!open) {
            return;
        }
        open = false;
        synchronized (MEMBERS) {
            MEMBERS.get(name).remove(this);
        }
        for (Room other : others()) {
            if (stream != null) {
                other.fire(RoomEventEnum.REMOVE_STREAM, stream.copyFor(peer.identity()));
            }
            other.fire(RoomEventEnum.PEER_LEAVE, peer.identity());
        }
        fire(RoomEventEnum.CLOSE, null);
    }

    void replaceLocalStream(MediaStream stream) {
        this.stream = stream;
        for (Room other : others()) {
            other.fire(RoomEventEnum.STREAM, stream.copyFor(peer.identity()));
        }
    }

    private List<Room> others() {
        synchronized (MEMBERS) {
            List<Room> others = new ArrayList<>(MEMBERS.getOrDefault(name, new ArrayList<>()));
            others.remove(this);
            return others;
        }
    }

    void fire(RoomEventEnum event, Object value) {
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
