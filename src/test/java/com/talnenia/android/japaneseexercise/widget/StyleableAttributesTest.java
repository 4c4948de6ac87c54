/*
 * Builds BalloonView, TranslationRequestView and TranslationCertaintyMessageView from Robolectric
 * attribute sets and reads each value back through the view's getters. An attribute read at the
 * wrong index would show up as a wrong value. The last part checks that, with scoreClickable set,
 * tapping the score text shows the details view.
 */
package com.talnenia.android.japaneseexercise.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.talnenia.android.japaneseexercise.translation.widget.TranslationCertaintyMessageView;
import com.talnenia.android.japaneseexercise.translation.widget.TranslationRequestView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.akademia.missionjapanese.R;

/**
 * The views read their attributes by index: each layout attribute must reach its own field.
 */
@RunWith(RobolectricTestRunner.class)
public class StyleableAttributesTest {
    @Test
    public void layoutAttributesReachTheirFields() {
        Context context = RuntimeEnvironment.getApplication();
        // Each attribute gets a different value (7px, 9px, 3px, 0.25, a colour, two enum names),
        // so two attributes read from each other's index would fail an assertion.
        BalloonView balloon = new BalloonView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.balloonArrowDirection, "inside")
                .addAttribute(R.attr.balloonArrowHeight, "7px")
                .addAttribute(R.attr.balloonArrowOrigin, "bottom_right")
                .addAttribute(R.attr.balloonCornerRadius, "9px")
                .addAttribute(R.attr.balloonCornerRadiusWeight, "0.25")
                .addAttribute(R.attr.balloonStrokeColor, "#00ff00")
                .addAttribute(R.attr.balloonStrokeWidth, "3px")
                .build());
        assertEquals(BalloonView.ArrowDirection.INSIDE, balloon.getArrowDirection());
        assertEquals(7, balloon.getBalloonArrowHeight());
        assertEquals(BalloonView.BalloonOrigin.BOTTOM_RIGHT, balloon.getBalloonOrigin());
        assertEquals(9, balloon.getCornerRadius());
        assertEquals(0.25f, balloon.getCornerRadiusWeight(), 0f);
        // The string #00ff00 parses to opaque green, which equals Color.GREEN.
        assertEquals(Color.GREEN, balloon.getBorderColor());
        assertEquals(3f, balloon.getBorderWidth(), 0f);

        TranslationRequestView request = new TranslationRequestView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.requestMode, "simple").build());
        assertEquals(TranslationRequestView.Mode.SIMPLE, request.getMode());

        TranslationCertaintyMessageView certainty = new TranslationCertaintyMessageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.score, "0.5")
                        .addAttribute(R.attr.scoreClickable, "true").build());
        assertEquals(0.5f, certainty.getScore(), 0f);
        // The details are hidden first, so the VISIBLE seen afterwards can only come from the
        // click on the score text, which scoreClickable set to true is meant to enable.
        certainty.findViewById(R.id.translation_certainty_details).setVisibility(View.GONE);
        certainty.findViewById(R.id.score_text).performClick();
        assertEquals(View.VISIBLE,
                certainty.findViewById(R.id.translation_certainty_details).getVisibility());
    }
}
