// Stand-in for the Google Mobile Ads SDK, which this build can't have.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
