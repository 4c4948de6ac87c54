/*
 * Shows the matching creation form by hosting its fragment in the layout's container.
 */
package com.talnenia.android.japaneseexercise.matching;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.akademia.missionjapanese.R;

/**
 * Host of MatchingCreateFragment, which finishes this activity once the matching is created.
 */
public class MatchingCreateActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matching_create);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new MatchingCreateFragment())
                    .commit();
        }
    }
}
