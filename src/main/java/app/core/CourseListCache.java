/*
 * Points ListCacheManager at the private CourseCaches preferences file under one key per app id,
 * so each app's Course list is kept separately; app 3, for example, uses ListCache-App3.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.courses.Course;

public final class CourseListCache extends ListCacheManager<Course> {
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

    public CourseListCache(Context context, int appId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.preferences = context.getSharedPreferences("CourseCaches", Context.MODE_PRIVATE);
        this.cacheKey = "ListCache-App" + appId;
    }
}
