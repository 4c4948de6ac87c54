/*
 * Binds ListCacheManager to a private SharedPreferences file named ChatbotCaches and a key that
 * includes the mission id, so each mission's DialogScenario list has its own entry; mission 7, for
 * example, uses the key ChatbotCache-Mission7.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.conversation.DialogScenario;

public final class ChatbotCache extends ListCacheManager<DialogScenario> {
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

    public ChatbotCache(Context context, int missionId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.preferences = context.getSharedPreferences("ChatbotCaches", Context.MODE_PRIVATE);
        this.cacheKey = "ChatbotCache-Mission" + missionId;
    }
}
