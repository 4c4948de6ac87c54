/*
 * Hosts the settings screen by inflating a layout, placing a SettingsFragment in its frame the
 * first time the activity is created, and turning the toolbar into an up-enabled action bar.
 * Tapping the home arrow finishes the activity, and every finish plays a slide-out transition.
 */
package com.talnenia.android.japaneseexercise.setting;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.core.SessionErrorActivity;

import app.settings.SettingsFragment;

import jp.co.akademia.missionjapanese.R;

public class SettingActivity extends SessionErrorActivity {

    @Override
    public void finish() {
        super.finish();
        // This runs right after super.finish(), which is when the platform picks up the exit
        // animation pair.
        overridePendingTransition( R.anim.slide2_in_left_20, R.anim.slide2_out_right );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_setting );

        // On a restore, the fragment manager re-adds the existing fragment by itself, so replacing
        // here again would build a second one.
        if ( savedInstanceState == null ) {
            FragmentManager fm = getSupportFragmentManager();

            fm.beginTransaction()
                    .replace( R.id.setting_frame, new SettingsFragment() )
                    .commit();
        }

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        ActionBar actionBar = getSupportActionBar();
        // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled( true );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected( item );
    }
}
