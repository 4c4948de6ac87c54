// Stand-in for the Google Mobile Ads SDK, which this build can't have: an ad request. No ad is
// ever served, and no device is registered as a test device.
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest {
    private AdRequest() {}

    public boolean isTestDevice(Context context) {
        return false;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
