/*
 * Gives ListCacheManager the private MissionCaches preferences file and a key built from the group
 * id, so each group's Mission list is cached apart; group 5, for example, uses
 * MissionCache-Course5.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.courses.Mission;

public final class MissionCache extends ListCacheManager<Mission> {
    private final SharedPreferences preferences;
    private final String cacheKey;

    @Override
    public SharedPreferences getPreferences() {
        return preferences;
    }

    @Override
    public String getKey() {
        return cacheKey;
    }

    public MissionCache(Context context, int groupId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.preferences = context.getSharedPreferences("MissionCaches", Context.MODE_PRIVATE);
        this.cacheKey = "MissionCache-Course" + groupId;
    }
}
