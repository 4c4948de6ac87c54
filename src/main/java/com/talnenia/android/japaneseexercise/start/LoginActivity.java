/*
 * Login screen that posts the typed email and password, a login mode label and device details as a
 * form to a login endpoint on a background task, then acts on the JSON reply. On success it stores
 * the API key and username, swaps the background, hides the form and, after half a second, shows a
 * welcome dialog that opens TopActivity. On failure it maps the server message code to a toast, a
 * hint button, or a mode selection dialog that can retry with another LoginMode or open a login
 * status page in a custom tab, then brings the buttons back after one second. The static task
 * reaches the activity only through package-level static helpers that forward to private methods.
 */
package com.talnenia.android.japaneseexercise.start;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import androidx.browser.customtabs.CustomTabsIntent;

import okhttp3.FormBody;
import okhttp3.Request;

import com.talnenia.android.japaneseexercise.top.TopActivity;

import app.core.AppPreferences;
import app.core.AppUtils;

import customtabs.CustomTabsHelper;

import app.dialogs.MessageDialogFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.co.akademia.missionjapanese.R;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import support.AsyncTaskCoroutine;

public class LoginActivity extends AppCompatActivity {

    /**
     * This task runs the login request and holds the activity only through a WeakReference. The
     * outcome travels in success, apiKey and errorCode and is acted on in onPostExecute.
     */
    private static class LoginTask extends AsyncTaskCoroutine<String, String> {
        private final WeakReference<LoginActivity> activityRef;
        private final String email;
        private final String password;
        private final LoginMode mode;
        private final String deviceName;
        private final String osVersion;
        private final String localeId;
        /**
         * Stays false unless the reply parsed, both inputs were non-empty and the server reported
         * success.
         */
        private boolean success;
        private String apiKey;
        private String errorCode;
        private final String loginUrl = "https://app.example/api/v1/login";

        LoginTask( LoginActivity activity, String email,
                   String password, LoginMode mode ) {

            activityRef = new WeakReference<>( activity );

            this.email      = email;
            this.password   = password;
            this.mode       = mode;

            // Device and locale strings are captured here, while the activity is held strongly, so
            // doInBackground never needs the activity.
            deviceName      = Build.MANUFACTURER + " " + Build.MODEL;
            osVersion       = "Android " + Build.VERSION.RELEASE;
            localeId        = AppUtils.currentLocale( activity ).toString();
        }

        /**
         * Finishing right after starting TopActivity takes the login screen out of the task, so
         * back from the top screen does not return here.
         */
        private static void navigateToTop( LoginActivity loginActivity ) {
            Intent intent = new Intent(
                    loginActivity, TopActivity.class );

            loginActivity.startActivity( intent );
            loginActivity.finish();
        }

        /**
         * Non-cancelable, so back and outside taps do not dismiss it; its confirm listener is the
         * path to TopActivity.
         */
        private static void showWelcomeDialog( LoginActivity loginActivity ) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                    loginActivity.getString( R.string.dialog_login_success_message ) );

            dialog.setCancelable( false );
            dialog.setListener( () ->
                    navigateToTop( loginActivity ));

            dialog.show( loginActivity.getSupportFragmentManager(), "welcome" );
        }

        /**
         * Called from a main-looper Handler, so runOnUiThread runs the action at once instead of
         * posting it again.
         */
        private static void showWelcomeOnUiThread( LoginActivity loginActivity ) {
            loginActivity.runOnUiThread( () ->
                    showWelcomeDialog( loginActivity ));
        }

        /**
         * Inherit and Replace retry the login with that mode, using whatever is in the fields at
         * that moment. Alternative opens the login status page. Default and Cancel do nothing,
         * leaving the buttons as the one-second handler restored them.
         */
        private static void handleSelectedMode( LoginActivity activity, LoginMode mode ) {
            switch ( mode ) {
                case Inherit:
                    mode = LoginMode.Inherit;
                    startLogin( activity, mode );
                    break;
                case Replace:
                    mode = LoginMode.Replace;
                    startLogin( activity, mode );
                    break;
                case Alternative:
                    openLoginStatus( activity );
                    break;
            }
        }

        /**
         * Brings back the two buttons onLoginClicked hid and made unclickable; the hint button is
         * handled separately.
         */
        private static void showLoginButtons( LoginActivity loginActivity ) {
            getLoginButton( loginActivity ).setVisibility( View.VISIBLE );
            getLoginButton( loginActivity ).setClickable( true );

            getPasswordResetButton( loginActivity ).setVisibility( View.VISIBLE );
            getPasswordResetButton( loginActivity ).setClickable( true );
        }

        private static void showLoginButtonsOnUiThread( LoginActivity loginActivity ) {
            loginActivity.runOnUiThread( () ->
                    showLoginButtons( loginActivity ));
        }

        @Override
        protected void onPostExecute( String s ) {
            LoginActivity loginActivity = activityRef.get();
            // If the activity has already been collected, the result is dropped without any UI
            // work.
            if ( loginActivity == null ) {
                return;
            }

            if ( success ) {
                AppPreferences.setApiKey( loginActivity, apiKey );
                AppPreferences.setUsername( loginActivity, email );
                setLoginBackground( loginActivity, ContextCompat.getDrawable(
                        loginActivity, R.drawable.bg_welcome ) );
                hideLoginForm( loginActivity );

                // Delay the appearance of the welcome message.

                new Handler( Looper.getMainLooper() ).postDelayed(
                        () -> showWelcomeOnUiThread( loginActivity ), 500 );
            } else {
                String message = "";

                // errorCode is never null here, because doInBackground's finally block replaces
                // null or empty with "Unknown Error". Any code not listed, including that
                // fallback, becomes the toast text as is. e_login_3 leaves message empty, so only
                // the mode dialog appears.
                switch ( errorCode ) {
                    case "e_login_1":
                        message = loginActivity.getString( R.string.toast_message_login_server_error );
                        break;
                    case "e_login_2":
                        message = loginActivity.getString( R.string.toast_message_login_input_error );
                        getHintButton( loginActivity ).setVisibility( View.VISIBLE );
                        break;
                    case "e_login_3":
                        LoginModeDialogFragment dialog = new LoginModeDialogFragment();

                        dialog.setListener( mode -> handleSelectedMode(
                                loginActivity, mode ));

                        dialog.show( loginActivity.getSupportFragmentManager(),
                                "selection_dialog" );

                        getHintButton( loginActivity ).setVisibility( View.VISIBLE );
                        break;
                    default:
                        message = errorCode;
                        break;
                }

                if ( !message.isEmpty() ) {
                    Toast.makeText(loginActivity, message, Toast.LENGTH_LONG).show();
                }

                // Show login buttons.

                new Handler( Looper.getMainLooper() ).postDelayed(
                        () -> showLoginButtonsOnUiThread( loginActivity ), 1000 );
            }
        }

        @Override
        protected void onPreExecute() {
            hideKeyboardFromTask( activityRef.get() );
        }

        @Override
        protected String doInBackground( String... strings ) {
            Log.d( "LoginActivity:LoginTask", "API KEY = <redacted>" );

            Log.d( "LoginActivity:LoginTask", "Connecting to " + loginUrl );

            // Build request
            FormBody formBody = new FormBody.Builder()
                    .add( "email", email )
                    .add( "password", password )
                    .add( "device_type", "android" )
                    .add( "mode", mode.getLabel() )
                    .add( "device_name", deviceName )
                    .add( "os_version", osVersion )
                    .add( "locale_id", localeId )
                    .build();

            Request request = new Request.Builder()
                    .url( loginUrl )
                    .post( formBody )
                    .build();

            // execute() blocks this background thread, and body().string() reads the whole reply.
            // An IOException or JSONException is logged and leaves success false.
            try {
                // Run a request
                String responseString = ApiClient.getInstance()
                        .getClient()
                        .newCall( request )
                        .execute()
                        .body()
                        .string();

                JSONObject json = new JSONObject( responseString );

                // Empty email or password is still sent. The reply's "message" field then becomes
                // errorCode instead of "message_code", and success stays false. For example, a
                // blank password shows that message as the toast through the default case.
                if ( !email.isEmpty() && !password.isEmpty() ) {
                    success = json.getBoolean( "success" );
                    if ( success ) {
                        apiKey = json.getString( "apikey" );
                    } else {
                        errorCode = json.getString( "message_code" );
                    }
                } else {
                    errorCode = json.getString( "message" );
                }
            } catch ( IOException e ) {
                Log.e( "LoginActivity:LoginTask", "IOException = " + e.getLocalizedMessage() );
                e.printStackTrace();
            } catch ( JSONException e ) {
                Log.e( "LoginActivity:LoginTask", "JSONException = " + e.getLocalizedMessage() );
                e.printStackTrace();
            } finally {
                // This guarantees onPostExecute's switch always gets a non-null code. On success
                // errorCode also becomes "Unknown Error", but that path never reads it.
                if ( errorCode == null || errorCode.isEmpty() ) {
                    errorCode = "Unknown Error";
                }
            }

            // onPostExecute ignores this value and works only from the fields set above.
            return "";
        }
    }

    /**
     * Each label is the wire value sent as the "mode" form field.
     */
    public enum LoginMode { Default("normal"), Inherit("sharing"),
        Replace("overwrite"), Alternative("other"), Cancel("cancel");

        private final String label;

        LoginMode( String label ) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private EditText usernameEdit;
    private EditText passwordEdit;

    private ImageButton loginButton;
    private ImageButton hintButton;
    private Button passwordResetButton;

    /**
     * These package-level static forwarders let the static LoginTask reach the private views and
     * methods of a given activity.
     */
    static ImageButton getHintButton( LoginActivity loginActivity ) {
        return loginActivity.hintButton;
    }

    static ImageButton getLoginButton( LoginActivity loginActivity ) {
        return loginActivity.loginButton;
    }

    static Button getPasswordResetButton( LoginActivity loginActivity ) {
        return loginActivity.passwordResetButton;
    }

    static void setLoginBackground( LoginActivity loginActivity, Drawable background ) {
        loginActivity.applyLoginBackground(background);
    }

    static void startLogin( LoginActivity loginActivity, LoginMode mode ) {
        loginActivity.startLoginRequest(mode);
    }

    static void hideKeyboardFromTask( LoginActivity loginActivity ) {
        loginActivity.hideSoftKeyboard();
    }

    static void hideLoginForm( LoginActivity loginActivity ) {
        loginActivity.hideLoginDialog();
    }

    static void openLoginStatus( LoginActivity loginActivity ) {
        loginActivity.openLoginStatusPage();
    }

    private void applyLoginBackground( Drawable background ) {
        RelativeLayout loginLayout = findViewById( R.id.loginActivity );
        loginLayout.setBackground( background );
    }

    private void startLoginRequest( LoginMode mode ) {
        // Both fields are read at call time, so a retry started from the mode dialog sends the
        // current text.
        String name = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        new LoginTask( LoginActivity.this, name, password, mode).execute();
    }

    private void hideSoftKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );

        // If nothing has focus or the service is unavailable, the window's soft input mode is set
        // to always hidden instead.
        if ( getCurrentFocus() != null && manager != null ) {
            manager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(),
                    0
            );
        } else {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Hides the form plus the login and hint buttons. The password reset button is not touched
     * here.
     */
    private void hideLoginDialog() {
        LinearLayout layout = findViewById( R.id.login_dialog );
        layout.setVisibility( View.INVISIBLE );

        loginButton.setVisibility( View.INVISIBLE );
        hintButton.setVisibility( View.INVISIBLE );
    }

    private void onLoginClicked( View view ) {
        // Both buttons are hidden and made unclickable before the request, so a second tap cannot
        // start another login. Only the failure path's delayed showLoginButtons brings them back.
        loginButton.setClickable( false );
        loginButton.setVisibility(View.INVISIBLE);

        passwordResetButton.setClickable( false );
        passwordResetButton.setVisibility( View.INVISIBLE );

        startLoginRequest( LoginMode.Default );
    }

    private void onHintClicked( View view ) {
        openLoginStatusPage();
    }

    private void onPasswordResetClicked( View view ) {
        openPasswordReset();
    }

    private void openPasswordReset() {
        Intent intent = new Intent( LoginActivity.this, PasswordResetActivity.class );
        startActivity( intent );
    }

    private void openLoginStatusPage() {
        Uri uri = Uri.parse( "https://app.example/main/settings/login_status" );

        // If the helper yields null, setPackage(null) below places no package limit and leaves the
        // choice of app to the system.
        String customtabPackageName = CustomTabsHelper.getPackageNameToUse( this );

        CustomTabsIntent customTabsIntent =
                new CustomTabsIntent.Builder()
                .setShowTitle( true )
                .setToolbarColor( ContextCompat.getColor( this, R.color.sky_blue ))
                .setStartAnimations( this, R.anim.pop_slide_in_left, R.anim.pop_slide_out_left )
                .setExitAnimations( this, android.R.anim.slide_in_left, android.R.anim.slide_out_right )
                .build();

        customTabsIntent.intent.setPackage( customtabPackageName );
        customTabsIntent.launchUrl( this, uri );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_login );

        // The login layout is shown without an action bar.
        getSupportActionBar().hide();

        usernameEdit = findViewById( R.id.login_username_edit );
        passwordEdit = findViewById( R.id.login_password_edit );
        loginButton  = findViewById( R.id.login_button );

        loginButton.setOnClickListener( this::onLoginClicked );

        hintButton = findViewById( R.id.hintButton );
        // Hidden until an e_login_2 or e_login_3 reply makes it visible.
        hintButton.setVisibility( View.INVISIBLE );
        hintButton.setOnClickListener( this::onHintClicked );

        passwordResetButton = findViewById( R.id.passwordResetButton );
        passwordResetButton.setOnClickListener( this::onPasswordResetClicked );
    }

}
