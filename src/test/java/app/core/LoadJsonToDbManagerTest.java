/*
 * Checks that LoadJsonToDbManager imports a mission JSON file into the SQLite database behind
 * DatabaseHelper. The tests cover a first import and an update, a missing or unparsable file, and
 * a question without a required key. That last case must fail without changing what is already
 * stored. Files are written under the app's files directory. Results are read back through query,
 * which opens a new helper for each call.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mission.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadJsonToDbManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void importsAMissionFileThenUpdatesIt() throws Exception {
        File dir = new File(app.getFilesDir(), "questions/7");
        // Mission 7 with two questions; the file is saved as questions/7/mission.json.
        File file = writeMission(dir, "Greetings", 101, 102);
        assertTrue(new LoadJsonToDbManager(app, file.getPath(), 1).load());
        assertEquals("Greetings", query("SELECT mission_name FROM mission WHERE _id = 7"));
        // group_concat joins mission 7's question ids with commas, so "101,102" means both
        // questions were stored.
        assertEquals("101,102", query("SELECT group_concat(_id) FROM question WHERE question_id = 7"));
        // The stored resource path is the mission file's directory plus the file name, e.g.
        // ".../questions/7" + "/q101.mp3".
        assertEquals(dir.getPath() + "/q101.mp3", query("SELECT question_resource FROM question WHERE _id = 101"));

        // Overwrites the same file with a single question, so the update can be checked against
        // the first import.
        writeMission(dir, "Greetings 2", 103);
        assertTrue(new LoadJsonToDbManager(app, file.getPath(), 2).load());
        assertEquals("Greetings 2", query("SELECT mission_name FROM mission WHERE _id = 7"));
        // Only 103 remains, so an update replaces the mission's earlier questions instead of
        // adding to them.
        assertEquals("103", query("SELECT group_concat(_id) FROM question WHERE question_id = 7"));
    }

    @Test
    public void aFileThatCannotBeReadOrParsedFails() throws Exception {
        // A file that does not exist makes load return false.
        assertFalse(new LoadJsonToDbManager(app, new File(app.getFilesDir(), "none.json").getPath(), 1).load());
        File broken = new File(app.getFilesDir(), "broken.json");
        // Valid JSON that lacks every key except mission_id must also fail, and must store no
        // mission.
        Files.write(broken.toPath(), "{\"mission_id\": 7}".getBytes(StandardCharsets.UTF_8));
        assertFalse(new LoadJsonToDbManager(app, broken.getPath(), 1).load());
        assertEquals(null, query("SELECT mission_name FROM mission WHERE _id = 7"));
    }

    @Test
    public void aQuestionMissingAKeyLeavesTheStoredMissionAsItWas() throws Exception {
        File dir = new File(app.getFilesDir(), "questions/7");
        File file = writeMission(dir, "Greetings", 101, 102);
        // Only the last question loses its key, so earlier questions are read before the failure;
        // none of them may stay stored.
        dropFromLastQuestion(file, "answer");
        assertFalse(new LoadJsonToDbManager(app, file.getPath(), 1).load());
        assertEquals(null, query("SELECT mission_name FROM mission WHERE _id = 7"));
        assertEquals(null, query("SELECT group_concat(_id) FROM question WHERE question_id = 7"));

        // A valid first import, so the failing update below has stored data it could damage.
        writeMission(dir, "Greetings", 101, 102);
        assertTrue(new LoadJsonToDbManager(app, file.getPath(), 1).load());
        writeMission(dir, "Greetings 2", 103, 104);
        dropFromLastQuestion(file, "answer");
        assertFalse(new LoadJsonToDbManager(app, file.getPath(), 2).load());
        // The failed update leaves the earlier name and questions unchanged.
        assertEquals("Greetings", query("SELECT mission_name FROM mission WHERE _id = 7"));
        assertEquals("101,102", query("SELECT group_concat(_id) FROM question WHERE question_id = 7"));
    }

    /**
     * Writes mission 7 with one submission holding a question for each given id. Each question's
     * order equals its id, and its resource is "q<id>.mp3". Each call overwrites mission.json in
     * the same directory.
     */
    private File writeMission(File dir, String name, int... questionIds) throws Exception {
        JSONArray questions = new JSONArray();
        for (int id : questionIds) {
            questions.put(new JSONObject()
                    .put("question_id", id).put("instruction", "Listen").put("question_type", 1)
                    .put("question_order", id).put("question", "こんにちは").put("question_resource", "q" + id + ".mp3")
                    .put("question_play_time", 0).put("question_play_duration", 2).put("question_word", "hello")
                    .put("answer_require_type", 1).put("answer_type", 1).put("answer", "こんにちは")
                    .put("answer_resource", "").put("answer_play_time", 0).put("answer_play_duration", 0)
                    .put("answer_candidates", "[]"));
        }
        JSONObject mission = new JSONObject().put("mission_id", 7).put("mission_name", name)
                .put("mission_detail", "Say hello").put("mission_download_latest_date", "2026-01-01 00:00:00")
                .put("submissions", new JSONArray().put(new JSONObject().put("mission_type", 1).put("questions", questions)));
        // The questions/7 directory may not exist yet on the first call.
        dir.mkdirs();
        File file = new File(dir, "mission.json");
        Files.write(file.toPath(), mission.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Removes one key from the last question of the first submission and writes the file back in
     * place.
     */
    private static void dropFromLastQuestion(File file, String key) throws Exception {
        JSONObject mission = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray questions = mission.getJSONArray("submissions").getJSONObject(0).getJSONArray("questions");
        questions.getJSONObject(questions.length() - 1).remove(key);
        Files.write(file.toPath(), mission.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the first column of the first row, or null when there is no row. An aggregate over
     * no rows still gives one row holding NULL, which also comes back as null.
     */
    private String query(String sql) {
        try (DatabaseHelper helper = new DatabaseHelper(app);
             Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
