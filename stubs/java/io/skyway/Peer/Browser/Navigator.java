// Stand-in for the SkyWay Android SDK (io.skyway.Peer), which can't be had: only what the app calls.
// No camera or microphone here: a stream is a plain stand-in with the tracks that were asked for.
package io.skyway.Peer.Browser;

import io.skyway.Peer.Peer;

public class Navigator {
    private static Peer peer;

    public static void initialize(Peer p) {
        peer = p;
    }

    public static MediaStream getUserMedia(MediaConstraints constraints) {
        return new MediaStream(peer == null ? null : peer.identity(), constraints.videoFlag ? 1 : 0,
                constraints.audioFlag ? 1 : 0, constraints.cameraPosition);
    }

    public static void terminate() {
        peer = null;
    }
}
