/*
 * Shows up to four SmallApplicantIndicatorView marks for a list of applicant settings, one per
 * slot in list order. Every slot is hidden first and only the ones with a setting are shown again,
 * so the row shrinks and grows with the list. Unlike ApplicantSettingsView it takes a List and
 * handles no clicks.
 */
package com.talnenia.android.japaneseexercise.commu_finder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import applicant.ApplicantSetting;

import java.util.List;

import jp.co.akademia.missionjapanese.R;

public class SmallApplicantSettingsView extends LinearLayout {
    private SmallApplicantIndicatorView indicator0;
    private SmallApplicantIndicatorView indicator1;
    private SmallApplicantIndicatorView indicator2;
    private SmallApplicantIndicatorView indicator3;

    public SmallApplicantSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View layout = layoutInflater.inflate(R.layout.small_applicant_settings_view, this);

        indicator0 = layout.findViewById(R.id.applicant_view_0);
        indicator1 = layout.findViewById(R.id.applicant_view_1);
        indicator2 = layout.findViewById(R.id.applicant_view_2);
        indicator3 = layout.findViewById(R.id.applicant_view_3);
    }

    /**
     * An empty list leaves all four marks GONE; a list of six fills slots 0 to 3 and skips the
     * last two.
     */
    public void setApplicantSettings(List<ApplicantSetting> settings) {
        indicator0.setVisibility(GONE);
        indicator1.setVisibility(GONE);
        indicator2.setVisibility(GONE);
        indicator3.setVisibility(GONE);

        for (int i = 0; i < settings.size(); ++i) {
            ApplicantSetting applicantSetting = settings.get(i);

            SmallApplicantIndicatorView selectedIndicator = null;

            switch (i) {
                case 0:
                    selectedIndicator = indicator0;
                    break;
                case 1:
                    selectedIndicator = indicator1;
                    break;
                case 2:
                    selectedIndicator = indicator2;
                    break;
                case 3:
                    selectedIndicator = indicator3;
                    break;
                default:
                    continue;
            }

            // The mark is styled before it is made visible, so it never appears with its previous
            // setting.
            selectedIndicator.setApplicantSetting(applicantSetting);
            selectedIndicator.setVisibility(VISIBLE);
        }
    }
}
