/*
 * Main screen that swaps a course container or a quiz host fragment into one content frame from a
 * bottom navigation bar, and adds a drawer supplied by the base class. Action bar titles arrive as
 * local broadcasts, registered in onCreate and unregistered in onDestroy. Each onStart checks
 * microphone and storage permissions. Missing ones are requested together, unless a do-not-show
 * flag in preferences says to offer a dialog that opens system app settings instead. Denials come
 * back through onRequestPermissionsResult into rationale dialogs, which can set those flags.
 * preferences is assigned in onCreate and read by onStart and the permission callbacks.
 */
package com.talnenia.android.japaneseexercise.start;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.BaseDrawerActivity;
import app.courses.ContainerFragment;
import app.courses.CourseListFragment;
import app.dialogs.MessageDialogFragment;
import app.lorledex.QuizHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;

import app.core.AppPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.akademia.missionjapanese.R;

public class HomeActivity extends BaseDrawerActivity {

    private static final String TAG = "HomeActivity";

    /**
     * Value appId keeps when the launch intent has no "appId" extra.
     */
    private static final int INT_APP_ID_UNDEFINED = 0;

    private int appId = INT_APP_ID_UNDEFINED;
    private SharedPreferences preferences;
    /**
     * Set when a back press closes the drawer and cleared in onResume; the next back press then
     * moves the task to the background instead of reopening the drawer.
     */
    private boolean backPressedOnce = false;

    static void updateTitleFromResource( HomeActivity activity, int resId ) {
        activity.setActionBarTitleRes( resId );
    }

    static void updateTitleFromString( HomeActivity activity, CharSequence title ) {
        activity.setActionBarTitleText( title );
    }

    /**
     * Handles "actionBarShouldUpdateTitle" broadcasts. A non-empty string extra wins; otherwise
     * the resource id extra is used, defaulting to app_name, so a broadcast with no extras resets
     * the title to the app name.
     */
    private final BroadcastReceiver titleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getStringExtra( "actionBarTitleString" );
            int resId = intent.getIntExtra( "actionBarTitleResource",
                    R.string.app_name );

            if ( action != null && !action.isEmpty() ) {
                updateTitleFromString(HomeActivity.this, action );
            } else {
                updateTitleFromResource(HomeActivity.this, resId );
            }
        }
    };

    /**
     * Returns true for an empty array, since no element can fail the check.
     */
    private boolean allGranted( int... results ) {
        for ( int result : results ) {
            if ( result != PackageManager.PERMISSION_GRANTED ) {
                return false;
            }
        }
        return true;
    }

    private boolean hasPermission( String permission ) {
        return ContextCompat.checkSelfPermission( this, permission )
                == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Replaces the content frame with the tapped tab's fragment using fade animations, without
     * adding a back stack entry. The courses tab gets the activity's launch extras, the same way
     * the fragment built in onCreate does. Returning false for any other id leaves that item
     * unselected.
     */
    private final NavigationBarView.OnItemSelectedListener itemSelectedListener = item -> {
        Fragment fragment = null;

        switch ( item.getItemId() ) {
            case R.id.navigation_courses:
                fragment = new ContainerFragment();

                fragment.setArguments( getIntent().getExtras() );
                break;

            case R.id.navigation_statistics:
                fragment = new QuizHostFragment();
                break;
        }

        if ( fragment != null ) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations( R.anim.fade_in, R.anim.fade_out,
                            R.anim.fade_in, R.anim.fade_out )
                    .replace( R.id.realtabcontent, fragment )
                    .commit();

            return true;
        }

        return false;
    };

    private final NavigationBarView.OnItemReselectedListener itemReselectedListener =
            item -> onNavItemReselected( item );

    /**
     * On reselecting the courses tab, this walks every fragment the manager holds. A
     * CourseListFragment is scrolled to the top, and every other fragment triggers one
     * popBackStack request. For example, with a ContainerFragment and a CourseListFragment
     * present, one pop is requested and the list scrolls. Reselecting any other tab does nothing.
     */
    private void onNavItemReselected( MenuItem item ) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        Log.d( TAG, "fragments = " + fragments.toString() );

        switch ( item.getItemId() ) {
            case R.id.navigation_courses:
                for ( Fragment fragment : fragments ) {
                    if ( fragment.getClass() == CourseListFragment.class ) {
                        CourseListFragment listFragment = (CourseListFragment) fragment;
                        listFragment.scrollToTop();
                    } else {
                        getSupportFragmentManager().popBackStack();
                        Log.d( TAG, "Popped from back stack" );
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only permission[0] is examined. When the platform says a rationale should be shown, a
     * non-cancelable dialog explains it and requests again on confirm. Otherwise the matching
     * do-not-show flag is stored, so later onStart calls skip the system request, and the settings
     * dialog is shown now.
     */
    private void showPermissionRationale( final String message, final String[] permission ) {

        if ( ActivityCompat.shouldShowRequestPermissionRationale(
                this, permission[0] ) ) {

            MessageDialogFragment dialogFragment =
                    MessageDialogFragment.newInstanceWithTitle(
                            getString( R.string.dialog_permission_rationale_title ),
                            message );

            dialogFragment.setCancelable( false );
            dialogFragment.setListener( () -> requestPermissionsAndDismiss(
                    permission, dialogFragment ) );
            dialogFragment.show( getSupportFragmentManager(), "dialog" );
        } else {
            // Stays empty when the permission contains neither "RECORD_AUDIO" nor
            // "EXTERNAL_STORAGE"; then no flag is written and the settings dialog gets an empty
            // argument.
            String message2 = "";

            if ( permission[0].contains( "RECORD_AUDIO" ) ) {
                message2 = getString( R.string.permission_group_microphone );
                preferences.edit().putBoolean( "MicPermissionDoNotShowAgain",
                        true ).apply();
            } else if ( permission[0].contains( "EXTERNAL_STORAGE" ) ) {
                message2 = getString( R.string.permission_group_storage );
                preferences.edit().putBoolean( "StoragePermissionDoNotShowAgain",
                        true ).apply();
            }

            showOpenSettingsDialog( message2 );
        }
    }

    private void requestPermissionsAndDismiss(
            String[] permission, MessageDialogFragment dialogFragment ) {
        // Request code 200 matches onStart, so this result also returns through
        // onRequestPermissionsResult, where another denial can lead back to this dialog.
        ActivityCompat.requestPermissions(
                this,
                permission,
                200 );
        dialogFragment.dismiss();
    }

    private void setActionBarTitleRes(int resId) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(resId);
        }
    }

    private void setActionBarTitleText(CharSequence text) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(text);
        }
    }

    /**
     * Opens this package's details page in system settings, where permissions the app can no
     * longer request by itself can be granted by hand.
     */
    private void openAppSettings() {
        startActivity( new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse( "package:" + getPackageName() ) ) );
    }

    private void showOpenSettingsDialog( String message2 ) {
        // message2 is formatted into dialog_open_settings_message, and confirming the dialog opens
        // app settings.
        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(
                getString( R.string.dialog_open_settings_message, message2 ) );
        dialogFragment.setCancelable( false );
        dialogFragment.setListener( this::openAppSettings );
        dialogFragment.show( getSupportFragmentManager(), "dialog" );
    }

    public int getAppId() {
        return appId;
    }

    /** Opens the current app's explanation page, when the app has one. */
    public void showAppExplain() {
        Uri explainUrl = AppPreferences.getCurrentInApp( this ).getExplainUrl();
        if ( explainUrl != null ) {
            startActivity( new Intent( Intent.ACTION_VIEW, explainUrl ) );
        }
    }

    public void goBack() {
        openAboutAppPage();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // This counts every fragment the manager holds, including shown dialog fragments, not back
        // stack entries.
        int count = fragmentManager.getFragments().size();
        // With more than two fragments, the back stack is popped at once and onStart is called
        // again on whichever fragment is now last in the list. Otherwise back cycles through the
        // drawer: the first press opens it, the second closes it and arms backPressedOnce, and the
        // third moves the task to the background without finishing the activity.
        if ( count > 2 ) {
            getSupportFragmentManager().popBackStackImmediate();

            List<Fragment> fragments = fragmentManager.getFragments();
            Fragment topFragment = fragments.get( fragments.size() - 1 );
            if ( topFragment != null ) {
                topFragment.onStart();
            }
        } else {
            if ( isDrawerOpen() ) {
                closeDrawer();
                backPressedOnce = true;
            } else if ( backPressedOnce ) {
                moveTaskToBack( true );
            } else {
                openDrawer();
            }
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Intent intent = getIntent();
        // appId is read once here; getAppId returns it for the life of the activity.
        appId = intent.getIntExtra( "appId", INT_APP_ID_UNDEFINED );

        setContentView( R.layout.activity_home );

        BottomNavigationView navView = findViewById( R.id.bottom_navigation );
        navView.setOnItemSelectedListener( itemSelectedListener );

        navView.setOnItemReselectedListener( itemReselectedListener );

        // Builds the initial tab content the same way as the courses tab in itemSelectedListener.
        // There is no saved-state check, so this replace runs on every creation.
        Fragment fragment = new ContainerFragment();
        fragment.setArguments( getIntent().getExtras() );
        getSupportFragmentManager()
                .beginTransaction()
                .replace( R.id.realtabcontent, fragment )
                .commit();

        // Registered in onCreate rather than onStart, so titles keep updating while the activity
        // is stopped, until onDestroy.
        LocalBroadcastManager.getInstance( this )
                .registerReceiver( titleReceiver,
                        new IntentFilter( "actionBarShouldUpdateTitle" ) );

        // onStart runs only after onCreate returns, so preferences is set before the permission
        // checks read it.
        preferences = AppPreferences.getPreferences( this );
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance( this )
                .unregisterReceiver( titleReceiver );

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult( int reqCode, String[] permissions,
                                            int[] results ) {

        super.onRequestPermissionsResult( reqCode, permissions, results );

        // Results are checked as one set, so a single denial sends every requested mic or storage
        // permission that is still not held through the rationale path. An empty results array
        // counts as all granted and clears the do-not-show flags.
        List<String> permissionList = Arrays.asList( permissions );

        if ( allGranted( results ) ) {
            Log.d( TAG, "Permissions are granted" );

            // A grant clears the matching do-not-show flag, so after a later revocation onStart
            // goes back to the system request path. Storage keys off the write permission, which
            // onStart always requests together with read.
            if ( permissionList.contains(
                    Manifest.permission.RECORD_AUDIO ) ) {
                preferences.edit().putBoolean( "MicPermissionDoNotShowAgain",
                        false ).apply();
            }

            if ( permissionList.contains(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                preferences.edit().putBoolean( "StoragePermissionDoNotShowAgain",
                        false ).apply();
            }
        }
        // if denied
        else {
            // Re-checking the held permission skips the rationale for a permission granted in the
            // same set where another was denied. Example: microphone granted and storage denied
            // gives only the storage rationale; both denied gives two dialogs shown under the same
            // tag.
            if ( permissionList.contains(
                    Manifest.permission.RECORD_AUDIO )
                    && !hasPermission( Manifest.permission.RECORD_AUDIO ) ) {

                String message =
                        getString( R.string.dialog_mic_permission_rationale_message );

                showPermissionRationale( message,
                        new String[] { Manifest.permission.RECORD_AUDIO } );
            }

            if ( permissionList.contains(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE )
                    && !hasPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

                String message =
                        getString( R.string.dialog_storage_permission_rationale_message );

                showPermissionRationale( message,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE } );
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each return to the foreground starts the back-press sequence from the beginning.
        backPressedOnce = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Hardware volume keys adjust media volume while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Missing permissions are gathered here so a single system request covers both groups.
        List<String> permissionsToRequest = new ArrayList<>();

        // Microphone permission

        if ( !hasPermission( Manifest.permission.RECORD_AUDIO ) ) {

            // Once the flag is set, no system request is made. The settings dialog is shown
            // instead, with the permission group name as its message argument.
            if ( preferences.getBoolean( "MicPermissionDoNotShowAgain", false ) ) {
                showOpenSettingsDialog( getString( R.string.permission_group_microphone ) );
            } else {
                permissionsToRequest.add( Manifest.permission.RECORD_AUDIO );
            }
        }

        // Storage permissions

        boolean readStorage = hasPermission( Manifest.permission.READ_EXTERNAL_STORAGE );
        // Storage counts as missing if either read or write is not held, and then both are
        // requested together.
        boolean writeStorage = hasPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE );

        if ( !readStorage || !writeStorage ) {
            if ( preferences.getBoolean( "StoragePermissionDoNotShowAgain", false ) ) {
                showOpenSettingsDialog( getString( R.string.permission_group_storage ) );
            } else {
                permissionsToRequest.add( Manifest.permission.READ_EXTERNAL_STORAGE );
                permissionsToRequest.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
            }
        }

        // Same code as requestPermissionsAndDismiss; onRequestPermissionsResult does not look at
        // reqCode.
        final int REQUEST_CODE = 200;

        if ( permissionsToRequest.size() > 0 ) {
            String[] permissions = permissionsToRequest.toArray( new String[0] );

            ActivityCompat.requestPermissions( this, permissions, REQUEST_CODE );
        }

        // A non-zero result means Play services are not ready. An error dialog is shown only when
        // the library reports the problem as user-resolvable, and 9000 is the request code that
        // dialog reports back with.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable( this );
        if ( resultCode != 0 ) {
            if ( apiAvailability.isUserResolvableError( resultCode ) ) {
                Dialog dialog = apiAvailability.getErrorDialog( this, resultCode, 9000 );
                if ( dialog != null ) {
                    dialog.show();
                }
            }
        }
    }

    @Override
    public DrawerLayout createDrawerLayout() {
        // Both lookups read views from activity_home, so they return null if called before
        // setContentView.
        return findViewById( R.id.drawer_layout );
    }

    @Override
    public NavigationView createNavigationView() {
        return findViewById( R.id.navigation_view );
    }
}
