/*
 * Lays out four fixed ApplicantIndicatorView slots and turns an array of applicant settings into
 * visible badges, hiding any slots left over. It also acts as the click receiver for all four
 * badges, turning a tapped badge into its slot index (0 to 3) and passing that to one
 * ApplicantSelectionListener. Calling setOnEventListener wires or unwires every badge at once,
 * which also shows or hides their tap buttons.
 */
package com.talnenia.android.japaneseexercise.commu_finder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import applicant.ApplicantSetting;

import jp.co.akademia.missionjapanese.R;

public class ApplicantSettingsView extends LinearLayout implements ApplicantIndicatorView.IndicatorClickListener {
    private ApplicantIndicatorView indicator0;
    private ApplicantIndicatorView indicator1;
    private ApplicantIndicatorView indicator2;
    private ApplicantIndicatorView indicator3;
    /**
     * Despite its name, this holds the selection listener, not an applicant setting; null means
     * clicks are ignored.
     */
    private ApplicantSelectionListener setting;

    public ApplicantSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View layout = layoutInflater.inflate(R.layout.applicant_settings_view, this);

        indicator0 = layout.findViewById(R.id.applicant_view_0);
        indicator1 = layout.findViewById(R.id.applicant_view_1);
        indicator2 = layout.findViewById(R.id.applicant_view_2);
        indicator3 = layout.findViewById(R.id.applicant_view_3);
    }

    @Override
    public void onIndicatorClick(ApplicantIndicatorView view) {
        if (setting == null) {
            return;
        }

        int selection = 0;

        if (view == indicator0) {
            selection = 0;
        } else if (view == indicator1) {
            selection = 1;
        } else if (view == indicator2) {
            selection = 2;
        } else if (view == indicator3) {
            selection = 3;
        } else {
            // A view that is not one of the four slots is dropped without calling the listener.
            return;
        }

        this.setting.onApplicantSelected(ApplicantSettingsView.this, selection);
    }

    /**
     * All four slots are hidden first, so a shorter array than last time leaves no stale badges;
     * for example, two settings show slots 0 and 1 and keep slots 2 and 3 GONE.
     */
    public void setApplicants(ApplicantSetting[] settings) {
        indicator0.setVisibility(GONE);
        indicator1.setVisibility(GONE);
        indicator2.setVisibility(GONE);
        indicator3.setVisibility(GONE);

        for (int i = 0; i < settings.length; ++i) {
            ApplicantSetting applicantSetting = settings[i];

            ApplicantIndicatorView selectedIndicator = null;

            switch (i) {
                case 0:
                    selectedIndicator = indicator0;
                    indicator0.setVisibility(VISIBLE);
                    break;
                case 1:
                    selectedIndicator = indicator1;
                    indicator1.setVisibility(VISIBLE);
                    break;
                case 2:
                    selectedIndicator = indicator2;
                    indicator2.setVisibility(VISIBLE);
                    break;
                case 3:
                    selectedIndicator = indicator3;
                    indicator3.setVisibility(VISIBLE);
                    break;
                // Settings past the fourth have no slot and are skipped, so at most four are ever
                // shown.
                default:
                    continue;
            }

            selectedIndicator.setSetting(applicantSetting);
        }
    }

    /**
     * Either every badge points back to this container or none does, so the per-badge buttons
     * always show or hide together.
     */
    public void setOnEventListener(ApplicantSelectionListener selectionListener) {
        this.setting = selectionListener;

        if (selectionListener == null) {
            indicator0.setOnEventListener(null);
            indicator1.setOnEventListener(null);
            indicator2.setOnEventListener(null);
            indicator3.setOnEventListener(null);
        } else {
            indicator0.setOnEventListener(ApplicantSettingsView.this);
            indicator1.setOnEventListener(ApplicantSettingsView.this);
            indicator2.setOnEventListener(ApplicantSettingsView.this);
            indicator3.setOnEventListener(ApplicantSettingsView.this);
        }
    }

    public interface ApplicantSelectionListener {
        void onApplicantSelected(ApplicantSettingsView view, int index);
    }
}
