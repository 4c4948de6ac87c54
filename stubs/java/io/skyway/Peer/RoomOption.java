// Stand-in for the SkyWay Android SDK (io.skyway.Peer), which can't be had: only what the app calls.
package io.skyway.Peer;

import io.skyway.Peer.Browser.MediaStream;

public class RoomOption {
    public enum RoomModeEnum { MESH, SFU }

    public RoomModeEnum mode = RoomModeEnum.MESH;
    public int videoBandwidth;
    public MediaStream stream;
}
