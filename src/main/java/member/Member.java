package member;

import io.skyway.Peer.Browser.MediaStream;
import io.skyway.Peer.DataConnection;

/**
 * A member of a live room, known by its peer id: its name and avatar, its media state, its stream
 * and the data connection to it.
 */
public class Member {
    private final String peerId;
    private String name;
    private String avatar;
    private boolean local;
    private boolean videoEnabled = true;
    private boolean micEnabled = true;
    private boolean cameraFilling;
    private boolean screenSharing;
    private boolean talking;
    private int sizeMode;
    private MediaStream stream;
    private DataConnection dataConnection;

    public Member(String peerId) {
        this.peerId = peerId;
    }

    public String getPeerId() {
        return peerId;
    }

    /** The key of this member's pending action in AvatarAdapter.AvatarDataSource.getProfile. */
    public String getProfileId() {
        return peerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /** The avatar's name, as AvatarView loads it from the assets. */
    public String getLoginName() {
        return avatar;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    /** Whether the member shows its camera picture. */
    public boolean isSharing() {
        return videoEnabled;
    }

    public boolean isMicEnabled() {
        return micEnabled;
    }

    public boolean isMicOn() {
        return micEnabled;
    }

    public void setMicEnabled(boolean micEnabled) {
        this.micEnabled = micEnabled;
    }

    public boolean isCameraFilling() {
        return cameraFilling;
    }

    public boolean isFillPreferred() {
        return cameraFilling;
    }

    public void setCameraFilling(boolean cameraFilling) {
        this.cameraFilling = cameraFilling;
    }

    public boolean isScreenSharing() {
        return screenSharing;
    }

    /** A shared screen is always shown whole. */
    public boolean isFitForced() {
        return screenSharing;
    }

    public void setScreenSharing(boolean screenSharing) {
        this.screenSharing = screenSharing;
    }

    public boolean isTalking() {
        return talking;
    }

    public void setTalking(boolean talking) {
        this.talking = talking;
    }

    /** The avatar's size: 0 small, 1 middle, 2 large. */
    public int getSizeMode() {
        return sizeMode;
    }

    /** A tap on the avatar makes it the next size larger, and the largest small again. */
    public void onClicked() {
        sizeMode = (sizeMode + 1) % 3;
    }

    public MediaStream getStream() {
        return stream;
    }

    public void setStream(MediaStream stream) {
        this.stream = stream;
    }

    public DataConnection getDataConnection() {
        return dataConnection;
    }

    public void setDataConnection(DataConnection dataConnection) {
        this.dataConnection = dataConnection;
    }

    /** Frees the stream and the data connection. */
    public void release() {
        if (stream != null) {
            stream.close();
            stream = null;
        }
        if (dataConnection != null) {
            dataConnection.close();
        }
    }
}
