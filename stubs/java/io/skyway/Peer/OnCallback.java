// Stand-in for the SkyWay Android SDK (io.skyway.Peer), which can't be had: only what the app calls.
package io.skyway.Peer;

public interface OnCallback {
    void onCallback(Object object);
}
