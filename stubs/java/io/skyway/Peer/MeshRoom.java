// Stand-in for the SkyWay Android SDK (io.skyway.Peer), which can't be had: only what the app calls.
package io.skyway.Peer;

import io.skyway.Peer.Browser.MediaStream;

public class MeshRoom extends Room {
    MeshRoom(Peer peer, String name, MediaStream stream) {
        super(peer, name, stream);
    }

    public void replaceStream(MediaStream stream) {
        replaceLocalStream(stream);
    }
}
