package data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.AppUtils;

import java.io.File;

/**
 * The downloaded mission files (MissionDownloadActivity unpacks them under
 * &lt;storage&gt;/questions/): the images of the selected mission, and their reset.
 */
public class DataResetter {
    private final File questionsDir;
    private String uid;

    public DataResetter(Context context) {
        questionsDir = new File(AppUtils.getStorageDirectory(context), "questions");
    }

    /**
     * Selects the mission whose images getBitmap and loadBitmap read.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * The downloaded image that a URL or file name names (its last path segment), looked up in
     * the selected mission's folder, then in the questions folder; null when it is not there.
     */
    public Bitmap getBitmap(String url) {
        String name = AppUtils.lastPathSegment(url);
        File file = new File(new File(questionsDir, uid == null ? "" : uid), name);
        if (!file.isFile()) {
            file = new File(questionsDir, name);
        }
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** setUid under the name the chat and statistics screens call. */
    public void setMissionUid(String missionUid) {
        setUid(missionUid);
    }

    public Bitmap loadBitmap(String path) {
        return getBitmap(path);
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
