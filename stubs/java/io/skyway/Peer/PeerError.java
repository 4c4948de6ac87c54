// Stand-in for the SkyWay Android SDK (io.skyway.Peer), which can't be had: only what the app calls.
package io.skyway.Peer;

/** An error the peer or a room reports through its ERROR event. */
public class PeerError {
    public enum PeerErrorEnum { NO_ERROR, PEER_UNAVAILABLE, ROOM_ERROR, NETWORK, UNKNOWN }

    public PeerErrorEnum type;
    public String typeString;
    public String message;

    public PeerError(PeerErrorEnum type, String message) {
        this.type = type;
        this.typeString = type.name();
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
