// Stand-in for the SkyWay Android SDK (io.skyway.Peer), which can't be had: only what the app calls.
package io.skyway.Peer.Browser;

public class MediaConstraints {
    public enum CameraPositionEnum { UNSPECIFIED, FRONT, BACK }

    public boolean videoFlag = true;
    public boolean audioFlag = true;
    public CameraPositionEnum cameraPosition = CameraPositionEnum.UNSPECIFIED;
}
