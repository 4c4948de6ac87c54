// Stand-in for the Google Mobile Ads SDK, which this build can't have: the state of its ad
// adapters after initialisation.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}
