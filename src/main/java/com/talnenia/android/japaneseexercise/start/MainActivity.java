/*
 * Serves as the app's entry screen: it hosts a WelcomeFragment, and on each start it either shows
 * a one-time first-run dialog or handles an incoming password-reset deep link by opening it in a
 * Custom Tab. On each resume it asks Firebase Messaging for the push token, and when that differs
 * from the stored one it registers the device and creates notification channels. startServerCheck
 * lets other code make navigation depend on a server probe: a worker thread connects, then posts
 * either the next activity launch or an error dialog back to the UI thread. Other components of
 * the app can close this screen by sending the finish_main_activity broadcast, which the receiver
 * registered in onCreate and removed in onDestroy handles.
 */
package com.talnenia.android.japaneseexercise.start;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import app.core.AppPreferences;
import app.core.NotificationChannels;
import app.core.UiExtensionsKt;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.akademia.missionjapanese.R;

import signup.WelcomeFragment;

import app.dialogs.MessageDialogFragment;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import customtabs.CustomTabsHelper;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * Null until onCreate looks it up, and it stays null if the layout has no loadingIndicator
     * view, so each path that touches it checks for null first.
     */
    private ProgressBar progressBar = null;
    /**
     * Closes this activity when a broadcast with action finish_main_activity arrives; the filter
     * in onCreate already limits it to that action, and the null check covers an intent that
     * carries no action.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("finish_main_activity"))
            {
                MainActivity.this.finish();
            }
        }
    };

    /**
     * Lists the browser apps for the http scheme that also provide a Custom Tabs service
     * @param context the activity context to use to acquire the {@link PackageManager}
     * @return a list of Custom Tabs capable browsers
     */
    private static ArrayList<ResolveInfo> findCustomTabsBrowsers(Context context)
    {
        PackageManager pm = context.getPackageManager();
        // Uses a probe intent for viewing a bare http URI, so the result lists the activities that
        // can open web links.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(
                new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null))
                ,0);
        ArrayList<ResolveInfo> customTabsBrowsers = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfos)
        {
            // For each browser, asks whether its own package also exposes the Custom Tabs service
            // action; e.g. with two browsers of which only one declares that service, the returned
            // list has one entry.
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(resolveInfo.activityInfo.packageName);

            // Check if this package also resolves the Custom Tabs service
            if (pm.resolveService(serviceIntent, 0) != null) {
                customTabsBrowsers.add(resolveInfo);
            }
        }
        return customTabsBrowsers;
    }
    /**
     * @param context {@link Context} to use for accessing {@link PackageManager}.
     * @return whether at least one Custom Tabs capable browser is installed
     */
    private static boolean hasCustomTabsBrowser(Context context)
    {
        return (findCustomTabsBrowsers(context).size() > 0);
    }
    private void onFirstRunDismissed()
    {
        // Cleared once the first-run dialog is dismissed, so the next onStart takes the deep-link
        // path instead of showing the dialog again.
        AppPreferences.setFirstRun(this,false);
    }

    /**
     * Checks if the server address is reachable
     * @param nextIntent Next intent to push an activity if the server is reachable
     */
    private void checkServerReachable(final Intent nextIntent)
    {
        // Blocks on network I/O, so it runs off the main thread; startServerCheck calls it from a
        // new Thread, and every UI effect here is posted with runOnUiThread.
        HttpURLConnection urlConnection = null;
        try {
            URL serverUrl = new URL("https://app-server.example/");
            urlConnection = (HttpURLConnection) serverUrl.openConnection();
            // Limits connecting to 2000 ms; a timeout surfaces as an IOException and ends in the
            // generic error dialog.
            urlConnection.setConnectTimeout(2000);
            urlConnection.connect();
            // Only status 200 counts as reachable; any other code, for example 404 or 503, shows
            // the server error dialog instead of launching nextIntent.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                runOnUiThread(() -> launchIntent(nextIntent));
            }
            else {
                runOnUiThread(this::showServerErrorDialog);
            }
        }
        catch (IOException e) {
            runOnUiThread(this::showGenericErrorDialog);
        }
        finally {
            // Runs after success and failure alike, so the spinner shown by startServerCheck is
            // hidden either way; the hide is posted after the launch or dialog post, so the UI
            // thread runs them in that order.
            if (progressBar != null) {
                runOnUiThread(this::hideProgress);
            }
            if (urlConnection != null) urlConnection.disconnect();
        }
    }
    private void onPushTokenReceived(String oldToken, String newToken)
    {
        // Registers only when the token from Firebase differs from the one read from
        // AppPreferences before the request; a missing stored token (null) also counts as
        // different.
        if (!newToken.equals(oldToken))
        {
            NotificationChannels channels = new NotificationChannels(MainActivity.this);
            channels.registerDevice(newToken);
            channels.createChannels();
        }
    }
    private static void logInstallIdError(Exception e)
    {
        Log.e(TAG,"Unable to get Installzation ID: " + e.getLocalizedMessage());
    }
    private void launchIntent(Intent intent)
    {
        startActivity(intent);
    }
    private void showServerErrorDialog()
    {
        UiExtensionsKt.showAlertMessage(this,getString(R.string.dialog_title_error),
                getString(R.string.toast_message_generic_server_error),null);
    }
    private void showGenericErrorDialog()
    {
        String message = getString(R.string.toast_message_generic_server_error);
        UiExtensionsKt.showAlertMessage(this,getString(R.string.dialog_title_error),
                message,
                null);
    }
    private void hideProgress()
    {
        // Not null-checked here; its only caller posts it after checking progressBar.
        progressBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Opens the given link in a Custom Tab
     * @param link {@link String} of URL with parameters
     */
    private void openResetLinkInTab(String link)
    {
        // The toolbar color, title and animations only change how the tab looks; the link reaches
        // launchUrl unchanged.
        CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(ContextCompat.getColor(this,R.color.sky_blue))
                .build();
        CustomTabsIntent customTab = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setDefaultColorSchemeParams(params)
                .setStartAnimations(this, R.anim.pop_slide_in_left,R.anim.pop_slide_out_left) //Enter animation
                // Exit animation
                .setExitAnimations(this, android.R.anim.slide_in_left,android.R.anim.slide_out_right)
                .build();
        // Pins the tab to the package chosen by CustomTabsHelper instead of letting the system pick a
        // browser.
        customTab.intent.setPackage(CustomTabsHelper.getPackageNameToUse(this));
        customTab.launchUrl(this, Uri.parse(link));
    }
    public void requestPushToken()
    {
        // The stored token is read before the asynchronous request, so the callback compares
        // against the value held when the request began; failures are only logged.
        final String fcmToken = AppPreferences.getFcmToken(this);
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(newToken -> onPushTokenReceived(fcmToken, newToken))
                .addOnFailureListener(MainActivity::logInstallIdError);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start: after recreation the fragment manager restores WelcomeFragment
        // itself, and adding it again would put a second copy into R.id.main.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main, new WelcomeFragment())
                    .commit();
        }
        progressBar = findViewById(R.id.loadingIndicator);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Not exported, so only broadcasts sent from within this app reach finishReceiver; the
        // matching unregister is in onDestroy.
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finish_main_activity"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a token that changed while the app was in the background is
        // picked up when the user returns.
        requestPushToken();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (AppPreferences.isFirstRun(this)) {
            // Looks the dialog up by tag first, so a dialog the fragment manager restored after
            // recreation is reused rather than shown a second time.
            MessageDialogFragment dialogFragment =
                    (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialogFragment == null) {
                dialogFragment = MessageDialogFragment.newInstanceWithTitle(
                        getString(R.string.dialog_firstrun_title),
                        getString(R.string.dialog_firstrun_message));
                // Not cancelable: back press or an outside touch can't close it, so the first-run
                // flag is only cleared through the dialog's listener.
                dialogFragment.setCancelable(false);
                dialogFragment.show(getSupportFragmentManager(),"dialog");
            }
            // Set on every start, for a newly created or a found dialog alike, so the callback
            // always refers to the current activity instance.
            dialogFragment.setListener(MainActivity.this::onFirstRunDismissed);
        }
        else {
            Intent intent = getIntent();
            String deepLinkLocation = intent.getDataString();
            if (deepLinkLocation != null) {
                // Clearing the data stops the same link from being handled again, since getIntent
                // returns the same intent on every later onStart of this instance.
                intent.setData(null);
                // The query is left out of the log as it carries the reset token
                Log.d(TAG, "[DeepLINK] accessed to: "
                        + Uri.parse(deepLinkLocation).buildUpon().clearQuery().build());
                // Only reset links are acted on; other links are just logged. When no Custom Tabs
                // browser is installed, the reset link is dropped without any message to the user.
                if (deepLinkLocation.contains("/main/reset_password?token=")) {
                    boolean isBrowserSupported = hasCustomTabsBrowser(this);
                    if (isBrowserSupported) {
                        String url;
                        if (deepLinkLocation.contains("appscheme")) {
                            url = deepLinkLocation.replace("appscheme://link.example/","https://app-server.example/");
                        } else {
                            url = deepLinkLocation;
                        }
                        openResetLinkInTab(url);
                    }
                }
            }
            else {
                // Builds an ad request only to ask whether this device is registered as an ads
                // test device; the answer is only logged.
                boolean isFlavorTestDevice = new com.google.android.gms.ads.AdRequest.Builder()
                        .build()
                        .isTestDevice(this);
                Log.d(TAG,
                        isFlavorTestDevice ? "THIS DEVICE IS ADS TEST DEVICE" :
                                "This device is not ad test device");
            }
        }
    }

    /**
     * Start Server Connection check thread
     * @param nextIntent Intent to execute after successful connection
     */
    public void startServerCheck(Intent nextIntent)
    {
        // Shows the spinner before the thread starts; checkServerReachable hides it again in its
        // finally block.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Network calls are not allowed on the main thread, so each call starts a new thread for
        // the probe.
        new Thread(() -> checkServerReachable(nextIntent)).start();
    }
}
