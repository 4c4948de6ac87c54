// Stand-in for the SkyWay Android SDK (io.skyway.Peer), which can't be had: only what the app calls.
// Draws nothing: there is no video here.
package io.skyway.Peer.Browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Canvas extends View {
    public enum ScalingEnum { ASPECT_FIT, ASPECT_FILL }

    public ScalingEnum scaling = ScalingEnum.ASPECT_FIT;

    public Canvas(Context context) {
        super(context);
    }

    public Canvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
