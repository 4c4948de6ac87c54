/*
 * A compact, non-interactive mark for one applicant slot: an open slot is a small dark square on
 * white with a light grey border, and an assigned member is a check mark in admin or learner
 * colours. All of it is decided in setApplicantSetting, which restyles the same two child views
 * each time it is called.
 */
package com.talnenia.android.japaneseexercise.commu_finder.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnenia.android.japaneseexercise.widget.RoundClipFrameLayout;

import applicant.ApplicantMember;
import applicant.ApplicantSetting;

import jp.co.akademia.missionjapanese.R;

public class SmallApplicantIndicatorView extends FrameLayout {
    private TextView markText;
    private RoundClipFrameLayout containerLayout;

    private ApplicantSetting setting;

    public SmallApplicantIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View layout = layoutInflater.inflate(R.layout.small_applicant_indicator_view, this);

        markText = layout.findViewById(R.id.mark_text);
        containerLayout = layout.findViewById(R.id.container_layout);
    }

    /**
     * Sets text, size, background, border and text colour in both branches, so a reused mark never
     * keeps styling from its earlier state.
     */
    public void setApplicantSetting(ApplicantSetting setting) {
        this.setting = setting;

        if (setting.getMember() == null) {
            markText.setText("▪");
            // TextView.setTextSize(float) takes scaled pixels, so the open-slot square is 4sp and
            // the check mark below is 10sp.
            markText.setTextSize(4);
            containerLayout.setBackgroundResource(R.color.white);
            containerLayout.setBorderColor(getResources().getColor(R.color.light_grey));
            markText.setTextColor(Color.BLACK);
        } else {

            ApplicantMember member = setting.getMember();

            markText.setText("✓");
            markText.setTextSize(10);

            // Starts as black, but both branches below overwrite it with a theme colour.
            int color = Color.BLACK;

            if (member.isAdmin()) {
                // Context.getColor exists only from API 23 (M); older devices read the colour
                // through Resources.getColor.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    color = getResources().getColor(R.color.applicant_setting_admin_main);
                } else {
                    color = getContext().getColor(R.color.applicant_setting_admin_main);
                }
                containerLayout.setBackgroundResource(R.color.applicant_setting_admin_sub);
            } else
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    color = getResources().getColor(R.color.applicant_setting_learner_main);
                } else {
                    color = getContext().getColor(R.color.applicant_setting_learner_main);
                }

                containerLayout.setBackgroundResource(R.color.applicant_setting_learner_sub);
            }

            // The same colour is used for the border and the check mark, so they always match.
            containerLayout.setBorderColor(color);
            markText.setTextColor(color);
        }
    }
}
