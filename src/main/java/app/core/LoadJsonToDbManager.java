/*
 * Loads one mission description from a JSON file on disk into the SQLite tables mission and
 * question, opened through DatabaseHelper. The constructor fixes the file path and an action code.
 * load reads and parses the file; action 1 then inserts a new mission and action 2 updates an
 * existing one, each inside one transaction. Both paths share insertQuestions, which writes the
 * question rows and resolves relative resource names against the JSON file's directory. The static
 * compareLatestDate compares a mission's stored date with a downloaded one, and its results 1 and
 * 2 match the action codes that load handles.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mission.DatabaseHelper;

public class LoadJsonToDbManager {

    String filePath;
    Context context;
    /**
     * Action code read by load: 1 inserts and 2 updates; any other value only reads and parses the
     * file and writes nothing.
     */
    int action;

    public LoadJsonToDbManager(Context c, String path, int action) {
        context = c;
        this.filePath = path;
        this.action = action;
    }

    /**
     * Returns 1 when no mission row has this _id or when either date cannot be read, 2 when the
     * stored date is strictly earlier than the downloaded one, and 0 when it is equal or later.
     * The downloaded string uses a T separator and a trailing literal Z, while the stored one uses
     * a space and has no suffix.
     */
    static public int compareLatestDate(Context c, String id, String mission_download_latest_date) {
        SimpleDateFormat downloadSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        SimpleDateFormat localSdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
        // The quoted 'Z' is matched as plain text, not as a zone, so both formatters are pinned to
        // UTC here and both strings are read as UTC times rather than in the device's default
        // zone.
        downloadSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        localSdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        DatabaseHelper dbHelper = new DatabaseHelper(c);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // localDB
        String selection = "_id = ?";
        String[] selectionArgs = {id};
        Cursor cursor = db.query(
                "mission",                              // table
                null,                                   // columns
                selection,                              // selection
                selectionArgs,                          // selection args
                null,                                   // group by
                null,                                   // having
                null,                                   // order by
                "1"                                     // limit
        );

        int missionStatus = 1;
        // moveToFirst just returns false on an empty cursor; the count check below decides whether
        // a row is read.
        cursor.moveToFirst();
        if (cursor.getCount() != 0) {
            // parse with a ParsePosition returns null for text that does not match, instead of
            // throwing ParseException.
            Date downloadDate = downloadSdf.parse(mission_download_latest_date, new ParsePosition(0));
            Date dbDate = null;
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent;
                // that is caught below and leaves dbDate null, so the status stays 1.
                String databaseLatestDate = cursor.getString(cursor.getColumnIndexOrThrow("mission_download_latest_date"));
                dbDate = localSdf.parse(databaseLatestDate, new ParsePosition(0));
                Log.d("LoadJsonToDbManager", "downloadFileDate: " + downloadDate + "; databaseFileDate: " + dbDate);
            } catch (IllegalArgumentException e) {
                Log.e("LoadJsonToDbManager", "IllegalArgumentException; The mission_download_latest_date is not exist.");
                e.printStackTrace();
            }
            if (downloadDate != null && dbDate != null) {
                // Example: a stored time one second before the downloaded time gives 2, and
                // identical times give 0.
                missionStatus = dbDate.before(downloadDate) ? 2 : 0;
            }
        }
        // Cursor, database and helper are closed on every path that reaches here, including the
        // case with no row.
        cursor.close();
        db.close();
        dbHelper.close();
        return missionStatus;
    }

    /**
     * Reads the whole file into one string through readStream; a missing file surfaces in load as
     * an IOException.
     */
    private String readFile(String filePath) throws IOException {
        File file = new File(filePath);
        FileInputStream in = new FileInputStream(file);
        String result = readStream(in);
        in.close();
        return result;
    }

    private String readStream(InputStream in) throws IOException {
        // InputStreamReader without a charset decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();

        String line;
        // readLine drops line terminators, so each line gets a "\n" back; a non-empty file's
        // result therefore ends with a newline, and CRLF endings become LF.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
            builder.append("\n");
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Every value is read before the database is touched, so a missing or mistyped key throws
     * JSONException with nothing written.
     */
    private void insertMission(SQLiteDatabase db, JSONObject obj) throws JSONException {
        int missionId = obj.getInt("mission_id");
        String missionName = obj.getString("mission_name");
        String missionDetail = obj.getString("mission_detail");
        String missionDownloadLatestDate = obj.getString("mission_download_latest_date");
        JSONArray submissions = obj.getJSONArray("submissions");

        ContentValues values = new ContentValues();
        values.put("_id", missionId);
        values.put("mission_name", missionName);
        values.put("mission_detail", missionDetail);
        values.put("mission_download_latest_date", missionDownloadLatestDate);

        // If the database is closed, nothing is written and no error is raised, so load still
        // reports success.
        if (db.isOpen()) {
            // The mission row and its questions share one transaction: a JSONException in
            // insertQuestions skips setTransactionSuccessful, and endTransaction then rolls back
            // the mission insert as well. db.insert reports a conflict such as a duplicate _id by
            // returning -1 rather than throwing, so that case does not roll back.
            db.beginTransaction();
            try {
                db.insert("mission", null, values);
                this.insertQuestions(db, missionId, submissions);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private void insertQuestions(SQLiteDatabase db, int missionId, JSONArray submissions) throws JSONException {
        if (!db.isOpen()) {
            return;
        }

        // Keeps everything up to and including the last separator, e.g. "missions/12/data.json"
        // gives "missions/12/"; a path with no separator gives an empty prefix because lastIndexOf
        // returns -1.
        String missionDirPath = filePath.substring(0, filePath.lastIndexOf(File.separator) + 1);

        // Each submission carries one mission_type, which is stored on every one of its questions.
        for (int i=0; i<submissions.length(); i++) {
            JSONObject jsonSubmission = submissions.getJSONObject(i);
            int missionType = jsonSubmission.getInt("mission_type");
            JSONArray questionArray = jsonSubmission.getJSONArray("questions");

            for (int j=0; j<questionArray.length(); j++) {
                JSONObject question = questionArray.getJSONObject(j);
                int questionId = question.getInt("question_id");
                String instruction = question.getString("instruction");
                int questionType = question.getInt("question_type");
                int questionOrder = question.getInt("question_order");
                String questionText = question.getString("question");
                String questionResource = question.getString("question_resource");
                double questionPlayTime = question.getDouble("question_play_time");
                double questionPlayDuration = question.getDouble("question_play_duration");
                String questionWord = question.getString("question_word");
                int answerRequireType = question.getInt("answer_require_type");
                int answerType = question.getInt("answer_type");
                String answerText = question.getString("answer");
                String answerResource = question.getString("answer_resource");
                double answerPlayTime = question.getDouble("answer_play_time");
                double answerPlayDuration = question.getDouble("answer_play_duration");
                String answerCandidates = question.getString("answer_candidates");
                // Only the four description fields are optional and default to ""; every other key
                // is required, and a missing one aborts with JSONException.
                String description = question.has("description") ? question.getString("description") : "";
                String descriptionReference = question.has("description_reference") ? question.getString("description_reference") : "";
                String descriptionLinkTitle = question.has("description_link_title") ? question.getString("description_link_title") : "";
                String descriptionLink = question.has("description_link") ? question.getString("description_link") : "";

                // check remote files and confirm that the file name is not with https://, http://, ...
                // if the file name only, replace with full-path
                if (!questionResource.equals("") && !questionResource.startsWith("http")) {
                    // Example: "q1.mp3" in a file under "missions/12/" becomes
                    // "missions/12/q1.mp3", while values starting with http stay as given.
                    questionResource = missionDirPath + questionResource;
                }
                if (!answerResource.equals("") && !answerResource.startsWith("http")) {
                    answerResource = missionDirPath + answerResource;
                }
                if (!descriptionReference.equals("") && !descriptionReference.startsWith("http")) {
                    descriptionReference = missionDirPath + descriptionReference;
                }

                ContentValues values = new ContentValues();
                values.put("_id", questionId);
                // The question_id column holds the mission id, while the question's own id goes
                // into _id; updateMission deletes a mission's questions through this column.
                values.put("question_id", missionId);
                values.put("mission_type", missionType);
                values.put("question_order", questionOrder);

                values.put("instruction", instruction);
                values.put("question_type", questionType);
                values.put("question", questionText);
                values.put("question_resource", questionResource);
                values.put("question_play_time", questionPlayTime);
                values.put("question_play_duration", questionPlayDuration);
                values.put("question_word", questionWord);

                values.put("answer_require_type", answerRequireType);
                values.put("answer_type", answerType);
                values.put("answer", answerText);
                values.put("answer_resource", answerResource);
                values.put("answer_play_time", answerPlayTime);
                values.put("answer_play_duration", answerPlayDuration);
                values.put("answer_candidates", answerCandidates);

                values.put("description", description);
                values.put("description_reference", descriptionReference);
                values.put("description_link_title", descriptionLinkTitle);
                values.put("description_link", descriptionLink);

                db.insert("question", null, values);
            }
        }
    }

    /**
     * Updates the mission row in place, since _id is not among the values. It then replaces all of
     * the mission's questions by deleting the rows whose question_id equals the mission id and
     * inserting the JSON ones again.
     */
    private void updateMission(SQLiteDatabase db, JSONObject obj) throws JSONException {
        int missionId = obj.getInt("mission_id");
        String missionName = obj.getString("mission_name");
        String missionDetail = obj.getString("mission_detail");
        String missionDownloadLatestDate = obj.getString("mission_download_latest_date");
        JSONArray submissions = obj.getJSONArray("submissions");

        ContentValues values = new ContentValues();
        values.put("mission_name", missionName);
        values.put("mission_detail", missionDetail);
        values.put("mission_download_latest_date", missionDownloadLatestDate);

        if (db.isOpen()) {
            db.beginTransaction();
            // Update, delete and reinsert run in one transaction, so a JSONException from
            // insertQuestions restores the old questions. If no mission row exists, the update
            // changes 0 rows but the questions are still inserted.
            try {
                db.update("mission", values,
                        "_id = ?", new String[] { String.valueOf(missionId) });
                db.delete("question",
                        "question_id = ?", new String[] { String.valueOf(missionId) });
                this.insertQuestions(db, missionId, submissions);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns false only for an IOException or JSONException; an unrecognised action or a closed
     * database still yields true.
     */
    public boolean load() {
        DatabaseHelper dbHelper = new DatabaseHelper(this.context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean succeeded = true;

        try {
            String text = this.readFile(this.filePath);
            Log.d("LoadJsonToDbManager", text);
            // Throws JSONException when the top-level value is not a JSON object.
            JSONObject data = new JSONObject(text);
            if (action == 1) {
                this.insertMission(db, data);
            } else if (action == 2) {
                this.updateMission(db, data);
            }
        } catch (IOException e) {
            Log.e("LoadJsonToDbManager", "IOException = " + e.getLocalizedMessage());
            e.printStackTrace();
            succeeded = false;
        } catch (JSONException e) {
            Log.e("LoadJsonToDbManager", "JSONException = " + e.getLocalizedMessage());
            e.printStackTrace();
            succeeded = false;
        }

        // Both are closed after either outcome, because the catch blocks do not return early.
        db.close();
        dbHelper.close();
        return succeeded;
    }
}
