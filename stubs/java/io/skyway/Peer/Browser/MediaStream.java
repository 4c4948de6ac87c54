// Stand-in for the SkyWay Android SDK (io.skyway.Peer), which can't be had: only what the app calls.
// A stream with no media: its tracks are counted and each can be enabled or disabled.
package io.skyway.Peer.Browser;

public class MediaStream {
    private final String peerId;
    private final boolean[] videoTracks;
    private final boolean[] audioTracks;
    private final MediaConstraints.CameraPositionEnum cameraPosition;
    private boolean closed;

    public MediaStream(String peerId, int videoTracks, int audioTracks, MediaConstraints.CameraPositionEnum cameraPosition) {
        this.peerId = peerId;
        this.videoTracks = new boolean[videoTracks];
        this.audioTracks = new boolean[audioTracks];
        java.util.Arrays.fill(this.videoTracks, true);
        java.util.Arrays.fill(this.audioTracks, true);
        this.cameraPosition = cameraPosition;
    }

    /** The same tracks as another member receives them. */
    public MediaStream copyFor(String peerId) {
        return new MediaStream(peerId, videoTracks.length, audioTracks.length, cameraPosition);
    }

    public String getPeerId() {
        return peerId;
    }

    public int getVideoTracks() {
        return videoTracks.length;
    }

    public int getAudioTracks() {
        return audioTracks.length;
    }

    public boolean setEnableVideoTrack(int index, boolean enabled) {
        videoTracks[index] = enabled;
        return true;
    }

    public boolean setEnableAudioTrack(int index, boolean enabled) {
        audioTracks[index] = enabled;
        return true;
    }

    public void addVideoRenderer(Canvas canvas, int index) {
    }

    public void removeVideoRenderer(Canvas canvas, int index) {
    }

    public void close() {
        closed = true;
    }
}
