package com.talnenia.android.japaneseexercise.live;

import io.skyway.Peer.Browser.MediaConstraints;
import io.skyway.Peer.Browser.Navigator;
import io.skyway.Peer.DataConnection;
import io.skyway.Peer.Peer;
import io.skyway.Peer.PeerOption;
import io.skyway.Peer.Room;
import io.skyway.Peer.RoomDataMessage;
import io.skyway.Peer.RoomOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A second member of a live room: a peer of its own that joins the room, as another device's app would. */
public final class TestMember {
    final Peer peer;
    final List<JSONObject> received = new ArrayList<>();
    /** The streams the room handed this member, each as the peer id it comes from. */
    final List<String> streams = new ArrayList<>();
    Room room;

    public TestMember(String peerId, String name) {
        peer = new Peer(RuntimeEnvironment.getApplication(), peerId, new PeerOption());
        // asked for its profile over a data connection, it tells its name
        peer.on(Peer.PeerEventEnum.CONNECTION, connection -> {
            DataConnection dc = (DataConnection) connection;
            dc.on(DataConnection.DataEventEnum.DATA, data -> {
                try {
                    if (new JSONObject((String) data).getString("type").equals("request_profile")) {
                        dc.send(new JSONObject().put("type", "inform_profile").put("data", new JSONObject()
                                .put("name", name).put("avatar", "").put("video", false).put("mic", true)).toString());
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
        });
    }

    public void join(String token) {
        RoomOption option = new RoomOption();
        MediaConstraints constraints = new MediaConstraints();
        Navigator.initialize(peer);
        option.stream = Navigator.getUserMedia(constraints);
        room = peer.joinRoom("R#" + token, option);
        room.on(Room.RoomEventEnum.STREAM, stream -> streams.add(((io.skyway.Peer.Browser.MediaStream) stream).getPeerId()));
        room.on(Room.RoomEventEnum.DATA, message -> {
            try {
                received.add(new JSONObject((String) ((RoomDataMessage) message).data));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The data of the room messages received of this type. */
    List<JSONObject> receivedOf(String type) {
        List<JSONObject> of = new ArrayList<>();
        for (JSONObject message : received) {
            if (message.optString("type").equals(type)) {
                of.add(message.optJSONObject("data"));
            }
        }
        return of;
    }

    void send(String type, JSONObject data) throws JSONException {
        room.send(new JSONObject().put("type", type).put("data", data).toString());
    }
}
