package data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.AppUtils;

import java.io.File;

/**
 * The downloaded mission files (MissionDownloadActivity unpacks them under
 * &lt;storage&gt;/questions/).
 */
public class DataResetter {
    private final File questionsDir;
    private String missionUid = "";

    public DataResetter(Context context) {
        questionsDir = new File(AppUtils.getStorageDirectory(context), "questions");
    }

    /**
     * Deletes every downloaded mission file, so that none outlives the cleared mission tables.
     */
    public void reset() {
        delete(questionsDir);
    }

    // --- images of one mission (the chat screens' header image) ---

    public void setMissionUid(String missionUid) {
        this.missionUid = missionUid;
    }

    /**
     * The downloaded image of that name, in the mission's folder or among the mission files;
     * null when it is not there.
     */
    public Bitmap loadBitmap(String path) {
        String name = AppUtils.lastPathSegment(path);
        File file = new File(new File(questionsDir, missionUid), name);
        if (!file.exists()) {
            file = new File(questionsDir, name);
        }
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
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
