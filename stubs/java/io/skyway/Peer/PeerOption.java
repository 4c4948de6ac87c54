// Stand-in for the SkyWay Android SDK (io.skyway.Peer), which can't be had: only what the app calls.
package io.skyway.Peer;

public class PeerOption {
    public String key;
    public String domain;
    public Peer.DebugLevelEnum debug;
    public boolean tryReconnectMedia;
    public boolean tryReconnectData;
}
