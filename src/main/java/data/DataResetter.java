package data;

import android.content.Context;

import app.core.AppUtils;

import java.io.File;

/**
 * The downloaded mission files (MissionDownloadActivity unpacks them under
 * &lt;storage&gt;/questions/).
 */
public class DataResetter {
    private final File questionsDir;

    public DataResetter(Context context) {
        questionsDir = new File(AppUtils.getStorageDirectory(context), "questions");
    }

    /**
     * Deletes every downloaded mission file, so that none outlives the cleared mission tables.
     */
    public void reset() {
        delete(questionsDir);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
