/*
 * Launches the app's launcher activity under Robolectric with native graphics, prints the text of
 * every visible TextView in the activity and in any shown dialogs, and draws all those windows
 * into one PNG. The activity's window sets the image size, and each dialog is drawn over it,
 * centred, in the order ShadowDialog returns them.
 */
package testsupport;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher would (README: the start command): prints the text on the
 * screen and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent names the activity class; it is loaded by name and cast so that
        // buildActivity can start it with that same intent.
        Class<Activity> main = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
        try (ActivityController<Activity> controller = Robolectric.buildActivity(main, launcher).setup()) {
            // Runs tasks posted during setup, such as ones that show dialogs, before the windows
            // are collected.
            idle();
            List<View> windows = new ArrayList<>();
            windows.add(controller.get().getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                windows.add(dialog.getWindow().getDecorView());
            }
            View screen = windows.get(0);
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            for (View window : windows) {
                printText(window);
                canvas.save();
                // Centres each window on the screen: for a 1080x1920 screen and an 800x600 dialog
                // the shift is (140, 660), and for the activity's own window it is (0, 0). save
                // and restore stop one window's shift from adding to the next.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                        (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
            File png = new File("target", "start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }

    private static void printText(View view) {
        // A view that is invisible or gone is skipped together with all its children, so hidden
        // text is not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
