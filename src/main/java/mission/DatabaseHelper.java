/*
 * Creates the SQLite file that holds the mission and question tables. Whenever the version number
 * rises, it drops both tables and recreates them, discarding every stored row. Play times and
 * durations are stored as REAL, and the other question fields are TEXT or INTEGER.
 */
package mission;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The downloaded missions: one row per mission and one per question, as LoadJsonToDbManager
 * writes them. A question's _id is its own id and its question_id the mission's id.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "missions.db";
    /**
     * Raising this runs onUpgrade on existing installs, which clears every downloaded mission.
     */
    private static final int DATABASE_VERSION = 2;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mission ("
                + "_id INTEGER PRIMARY KEY, "
                + "mission_name TEXT, "
                + "mission_detail TEXT, "
                + "mission_download_latest_date TEXT)");
        // Question rows point to their mission through question_id. No foreign key is declared, so
        // SQLite does not check that link.
        db.execSQL("CREATE TABLE question ("
                + "_id INTEGER PRIMARY KEY, "
                + "question_id INTEGER, "
                + "mission_type INTEGER, "
                + "question_order INTEGER, "
                + "instruction TEXT, "
                + "question_type INTEGER, "
                + "question TEXT, "
                + "question_resource TEXT, "
                + "question_play_time REAL, "
                + "question_play_duration REAL, "
                + "question_word TEXT, "
                + "answer_require_type INTEGER, "
                + "answer_type INTEGER, "
                + "answer TEXT, "
                + "answer_resource TEXT, "
                + "answer_play_time REAL, "
                + "answer_play_duration REAL, "
                + "answer_candidates TEXT, "
                + "description TEXT, "
                + "description_reference TEXT, "
                + "description_link_title TEXT, "
                + "description_link TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped with IF EXISTS, so the upgrade still succeeds when a table is
        // already gone.
        db.execSQL("DROP TABLE IF EXISTS question");
        db.execSQL("DROP TABLE IF EXISTS mission");
        // Rebuilds the current schema, so after an upgrade both tables start out empty.
        onCreate(db);
    }
}
