/*
 * Keeps the application instance in a static Context set in onCreate, and hands this application
 * to the locale helper once the base context is attached. The Companion reads that static through
 * requireContext, so its methods only work after onCreate has run and throw before then. resetData
 * deletes the picture and music folders under the storage directory, empties two database tables,
 * clears the stored preferences and then runs a data resetter, in that order. clearSession clears
 * only the preferences.
 */
package com.talnenia.android.japaneseexercise;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.core.AppPreferences;
import app.core.AppUtils;

import data.DataResetter;

import locale.LocaleHelper;

import java.io.File;

import mission.DatabaseHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MJApp extends Application {
    private static Context appContext;

    public static final Companion Companion = new Companion(null);

    @Override
    protected void attachBaseContext(Context context) {
        // A null base context throws here, with the error naming the parameter "base".
        Intrinsics.checkNotNullParameter(context, "base");
        super.attachBaseContext(context);
        // Called after super.attachBaseContext, so the base context is already set when the locale
        // helper receives this application.
        LocaleHelper.attach(this);
    }

    public void onCreate() {
        super.onCreate();
        // Until this runs, getAppContext returns null and requireContext throws.
        appContext = this;
    }

    /**
     * Unlike getAppContext, this throws instead of returning null when onCreate has not yet run.
     */
    public static final Context getContext() {
        return Companion.requireContext();
    }

    public static final Context getAppContext() {
        return appContext;
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Delegates to the private constructor; the static Companion field is built through it
         * with a null marker.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * A null where clause deletes every row, so both tables are left empty but still exist;
         * the database is closed before its helper.
         */
        private final void clearDatabases() {
            DatabaseHelper dbHelper = new DatabaseHelper(requireContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("question", null, null);
            db.delete("mission", null, null);
            db.close();
            dbHelper.close();
        }

        /**
         * Walks the tree depth first, so files inside a subfolder are deleted before that folder. A
         * missing path, a plain file or an unlistable folder is skipped.
         */
        private final void deleteFiles(File dir) {
            if (!dir.exists()) return;
            if (!dir.isDirectory()) return;
            File[] files = dir.listFiles();
            // listFiles returns null when the folder cannot be read.
            if (files == null) return;
            for (File file : files) {
                String str = "Delete file : " + file.getAbsolutePath();
                Log.d("***Warning***", str);
                // first remove sub-folder
                if (file.isDirectory()) {
                    Intrinsics.checkNotNullExpressionValue(file, "file");
                    deleteFiles(file);
                } else {
                    file.delete();
                }
            }
            // Runs after the loop, so the folder itself goes too, and resetData removes the
            // Picture and Music folders, not just their contents.
            dir.delete();
        }

        private final void clearSharedPreferences() {
            Context context = requireContext();
            AppPreferences.clearAll(context);
            // apply clears the in-memory values at once and writes them to disk in the background.
            context.getSharedPreferences("chatroom", Context.MODE_PRIVATE).edit().clear().apply();
            context.getSharedPreferences("CourseCaches", Context.MODE_PRIVATE).edit().clear().apply();
            context.getSharedPreferences("MissionCaches", Context.MODE_PRIVATE).edit().clear().apply();
            context.getSharedPreferences("ChatbotCaches", Context.MODE_PRIVATE).edit().clear().apply();
            context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().clear().apply();
        }

        public final void resetData() {
            // Both folder paths are built from this base with a trailing slash, such as base +
            // "/Picture/".
            String basePath = AppUtils.getStorageDirectory(requireContext());
            File picDir = new File(basePath + "/Picture/");
            File audioDir = new File(basePath + "/Music/");
            deleteFiles(picDir);
            deleteFiles(audioDir);

            clearDatabases();
            clearSharedPreferences();

            DataResetter resetter = new DataResetter(requireContext());
            resetter.reset();
        }

        public final void clearSession() {
            clearSharedPreferences();
        }

        public final Context getContext() {
            return requireContext();
        }

        /**
         * The exception thrown by Intrinsics always escapes, so the return null after it is never
         * reached.
         */
        public final Context requireContext() {
            Context context = MJApp.getAppContext();
            if (context != null) return context;
            Intrinsics.throwUninitializedPropertyAccessException("context");
            return null;
        }
    }
}
