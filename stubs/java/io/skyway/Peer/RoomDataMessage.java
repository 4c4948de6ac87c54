// Stand-in for the SkyWay Android SDK (io.skyway.Peer), which can't be had: only what the app calls.
package io.skyway.Peer;

/** Data that a member sent to the room: its sender's peer id and the data. */
public class RoomDataMessage {
    public String src;
    public Object data;
}
