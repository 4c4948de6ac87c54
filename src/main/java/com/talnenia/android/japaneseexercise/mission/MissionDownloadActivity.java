/*
 * Downloads a ZIP archive from the URL given in the launching intent, extracts its entries under
 * the app storage "questions" directory, and hands the extracted JSON file to LoadJsonToDbManager.
 * onCreate sets the background and starts DownloadTask at once. The task's callbacks move a single
 * button through "Downloading...", a running file count and "completed". The network read, the
 * extraction and the database load all run in doInBackground, so the UI callbacks only change that
 * button and close the activity. Back presses are ignored for as long as the screen is open.
 */
package com.talnenia.android.japaneseexercise.mission;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppUtils;
import app.core.LoadJsonToDbManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.akademia.missionjapanese.R;

import support.AsyncTaskCoroutines;

import ui.BackgroundScalable;
import ui.BitmapScaler;

public class MissionDownloadActivity extends AppCompatActivity implements BackgroundScalable {

    /**
     * Inner, non-static task, so onPostExecute can call the activity's setResult and finish
     * directly.
     */
    private class DownloadTask extends AsyncTaskCoroutines<String, Integer, Void> {
        private final String url;
        private final String directory;
        private final Activity activity;
        private final int operationMode;
        private final Button button;

        public DownloadTask(Activity activity, String url, int operationMode) {
            this.activity = activity;
            this.url = url;
            this.operationMode = operationMode;
            // The button is looked up here, so the task must be built after setContentView has
            // inflated the layout.
            this.button = activity.findViewById(R.id.download_image_button);
            // Every extracted path is built under this directory, and isInsideDirectory checks
            // each path against it.
            this.directory = AppUtils.getStorageDirectory(activity) + File.separator + "questions";
        }

        @Override
        protected void onPreExecute() {
            this.button.setText("Downloading...");
        }

        @Override
        protected Void doInBackground(String... strings) {
            int totalCount = 0;
            String jsonJaPath = "";
            ZipInputStream zipIn = null;
            try {
                URL url = new URL(this.url);
                // This first connection only reads and logs the content length; its stream is
                // closed, and the archive itself is read through a second openStream call.
                URLConnection connection = url.openConnection();
                connection.setDefaultUseCaches(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/zip");
                connection.connect();

                int length = connection.getContentLength();
                Log.d("MissionDownloadAct", "download length of file=" + length);
                connection.getInputStream().close();

                // download the file
                BufferedInputStream input = new BufferedInputStream(url.openStream());
                zipIn = new ZipInputStream(input);
                // getNextEntry returns null at the end of the archive, which ends the loop below;
                // an empty archive gives no progress and leaves the JSON path empty.
                ZipEntry zipEntry = zipIn.getNextEntry();

                // iterates over entries in the zip file
                while (zipEntry != null) {
                    String filePath = this.directory + File.separator + zipEntry.getName();
                    Log.d("MissionDownloadAct", "ZIP Content: " + filePath);

                    // __MACOSX のパスは無視する
                    if(!filePath.contains("__MACOSX") && isInsideDirectory(new File(filePath))) {
                        // This is a substring test, so the last kept entry whose name contains
                        // ".json" anywhere becomes the path loaded into the database.
                        if(zipEntry.getName().contains(".json")) {
                            jsonJaPath = filePath;
                        }
                        File file = new File(filePath);
                        // Removes any existing file or directory at this path before extracting.
                        // For a directory, only its direct children are deleted, then the
                        // directory itself.
                        if (file.exists()) {
                            if (file.isDirectory()) {
                                for (File child : Objects.requireNonNull(file.listFiles())) {
                                    child.delete();
                                }
                            }
                            file.delete();
                        }

                        if (!zipEntry.isDirectory()) {
                            // if the entry is a file, extract it
                            FileOutputStream output = new FileOutputStream(filePath);
                            BufferedOutputStream bufferedOut = new BufferedOutputStream(output, 2048);
                            try {
                                byte[] bytesIn = new byte[2048];
                                int read;
                                // Each call reads at most 2048 bytes of the current entry; -1
                                // marks the end of this entry, not of the archive.
                                while ((read = zipIn.read(bytesIn, 0, 2048)) != -1) {
                                    bufferedOut.write(bytesIn, 0, read);
                                }
                                bufferedOut.flush();
                            } finally {
                                bufferedOut.close();
                            }
                        } else {
                            // if the entry is a directory, make the directory
                            file.mkdirs();
                        }

                        zipIn.closeEntry();
                        // Directories are counted as well as files, so the number shown is kept
                        // entries, not only extracted files.
                        publishProgress(++totalCount);
                    }
                    zipEntry = zipIn.getNextEntry();
                }
            } catch (MalformedURLException e) {
                Log.e("MissionDownloadAct", "MalformedURLException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("MissionDownloadAct", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
                jsonJaPath = "";
            } finally {
                if (zipIn != null) {
                    try {
                        zipIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d("MissionDownloadAct", "JSON Path = " + jsonJaPath);
            // The database load runs here on the background thread, before onPostExecute; an empty
            // path means no ".json" entry was kept or extraction failed.
            if(!Objects.equals(jsonJaPath, "")) {
                new LoadJsonToDbManager(getApplicationContext(), jsonJaPath, this.operationMode).load();
            } else {
                Log.d("MissionDownloadAct", "This ZIP file may be invalid");
            }
            return null;
        }

        /**
         * Compares canonical paths, so ".." segments are resolved before the check. With a
         * directory of /s/questions, "../a.json" resolves to /s/a.json and fails. /s/questions2/x
         * fails too, because the prefix check appends the separator. A resolution error is thrown
         * as IOException and ends the whole extraction through the outer catch.
         */
        private boolean isInsideDirectory(File file) throws IOException {
            String base = new File(this.directory).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            this.button.setText("completed");
            // Replaces the button's earlier behaviour: a tap now reports RESULT_OK to the caller
            // and closes the screen.
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
            // Closes the activity on its own after about half a second; only the click path sets
            // RESULT_OK before finishing.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        finish();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the running count from publishProgress; after the third kept entry the
            // button reads "Download\n3 file(s)\ncompleted".
            this.button.setText("Download\n" + values[0] + " file(s)\n" + "completed");
        }
    }

    /**
     * Hides the action bar and fills the root RelativeLayout with the sakura bitmap, scaled by
     * BitmapScaler to sizes taken from the default display.
     */
    public void applyBackground() {
        getSupportActionBar().hide();

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int scrHeight = point.x;
        int scrWidth = point.y;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_light_sakura);
        bitmap = scaleBackground(bitmap, scrWidth, scrHeight);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        RelativeLayout layout = findViewById(R.id.missiondownloadActivity);
        layout.setBackground(drawable);
    }

    /**
     * Forwards to BitmapScaler.scale with this activity as context and passes the size arguments
     * through in the same order.
     */
    public Bitmap scaleBackground(Bitmap bitmap, int screen_height, int screen_width) {
        return BitmapScaler.scale(this, bitmap, screen_height, screen_width);
    }

    @Override
    public void onBackPressed() {
        // disable button
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_download);

        applyBackground();

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Defaults to 0 when absent; it is only passed on to LoadJsonToDbManager.
        int operationMode = intent.getIntExtra("operation", 0);
        Log.d("MissionDownloadAct", "Zip File path = " + url);
        Log.d("MissionDownloadAct", "OperationMode = " + operationMode);
        // Started after the layout and background are set up, which gives the task constructor the
        // inflated button it needs.
        new DownloadTask(this, url, operationMode).execute();
    }
}
