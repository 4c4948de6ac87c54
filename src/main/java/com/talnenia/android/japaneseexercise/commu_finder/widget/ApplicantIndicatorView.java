/*
 * A tappable badge for one applicant slot: setSetting paints it either as an open slot, coloured
 * and labelled by the slot's role, or as an assigned member, showing the member's initial and name
 * in admin or learner colours. The inflated layout supplies the child views, which the constructor
 * caches once. Taps on the inner button are forwarded to whichever IndicatorClickListener was
 * registered, passing this view so the receiver can tell which badge was pressed.
 * setOnEventListener also shows or hides that button, so a badge with no listener offers nothing
 * to tap.
 */
package com.talnenia.android.japaneseexercise.commu_finder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnenia.android.japaneseexercise.widget.RoundClipFrameLayout;

import applicant.ApplicantMember;
import applicant.ApplicantSetting;

import jp.co.akademia.missionjapanese.R;

public class ApplicantIndicatorView extends FrameLayout {
    private TextView nameText;
    private ImageView avatarImage;
    private TextView nameInitialText;
    private RoundClipFrameLayout containerLayout;
    private RoundClipFrameLayout assignedMark;
    private Button button;
    /**
     * Holds the last value passed to setSetting, so a click receiver can read it back through
     * getSetting; it is null until setSetting is first called.
     */
    ApplicantSetting setting;
    IndicatorClickListener listener;

    public ApplicantIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View layout = layoutInflater.inflate(R.layout.applicant_indicator_view, this);

        nameText = layout.findViewById(R.id.name_text);
        avatarImage = layout.findViewById(R.id.avatar_image);
        nameInitialText = layout.findViewById(R.id.name_initial_text);
        containerLayout = layout.findViewById(R.id.container_layout);
        assignedMark = layout.findViewById(R.id.assigned_mark);
        button = layout.findViewById(R.id.button);

        // The click handler reads the listener field at click time, so a listener set or cleared
        // later takes effect without re-registering this handler.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }

                listener.onIndicatorClick(ApplicantIndicatorView.this);
            }
        });
    }

    public ApplicantSetting getSetting() {
        return setting;
    }

    /**
     * Passing null both clears the receiver and makes the button INVISIBLE rather than GONE, so
     * the badge keeps its size while no longer offering a tap target.
     */
    public void setOnEventListener(IndicatorClickListener listener) {
        this.listener = listener;

        button.setVisibility(listener == null ? INVISIBLE : VISIBLE);
    }

    /**
     * Each call resets the visibility of the avatar, initial and assigned mark, so a badge can
     * switch between the open-slot look and the member look when it is reused.
     */
    public void setSetting(ApplicantSetting setting) {
        this.setting = setting;

        // No member means the slot is still open: the avatar icon is shown and tinted in the role
        // colour, and the role's label stands in for a name.
        if (setting.getMember() == null) {

            avatarImage.setVisibility(VISIBLE);
            nameInitialText.setVisibility(INVISIBLE);
            assignedMark.setVisibility(INVISIBLE);

            containerLayout.setBackgroundResource(R.color.white);

            int color = 0;

            // Each role case sets the border colour, the avatar tint and the label together; a
            // role outside these four cases leaves whatever those views showed before.
            switch (setting.getRole()) {
                case LEARNER:
                    color = getResources().getColor(R.color.applicant_setting_learner_main);
                    containerLayout.setBorderColor(color);
                    avatarImage.setColorFilter(color);

                    nameText.setText(R.string.applicant_setting_role_learner);

                    break;

                case FREE:
                    color = getResources().getColor(R.color.applicant_setting_free_main);
                    containerLayout.setBorderColor(color);
                    avatarImage.setColorFilter(color);

                    nameText.setText(R.string.applicant_setting_role_free);

                    break;

                case ADMIN:
                    color = getResources().getColor(R.color.applicant_setting_admin_main);
                    containerLayout.setBorderColor(color);
                    avatarImage.setColorFilter(color);

                    nameText.setText(R.string.applicant_setting_role_admin);
                    break;

                case NOT_ACCEPT:
                    color = getResources().getColor(R.color.applicant_setting_not_accept_main);
                    containerLayout.setBorderColor(color);
                    avatarImage.setColorFilter(color);

                    nameText.setText(R.string.applicant_setting_role_not_accept);

                    break;
            }


        } else {

            // With a member assigned, the plain avatar is swapped for the member's initial and the
            // assigned mark is shown.
            ApplicantMember member = setting.getMember();

            avatarImage.setVisibility(INVISIBLE);
            nameInitialText.setVisibility(VISIBLE);
            assignedMark.setVisibility(VISIBLE);

            // Takes the first character and upper-cases it, so a name of "yuki" shows "Y"; this
            // needs a non-empty name, since substring(0, 1) throws on an empty string.
            nameInitialText.setText(member.getName().substring(0, 1).toUpperCase());
            nameText.setText(member.getName());

            int color = 0;
            // Only two colour schemes apply to members: admin colours when isAdmin is true,
            // learner colours for everyone else, whatever role the slot has.
            if (member.isAdmin()) {
                color = getResources().getColor(R.color.applicant_setting_admin_main);
                containerLayout.setBackgroundResource(R.color.applicant_setting_admin_sub);
            } else
            {
                color = getResources().getColor(R.color.applicant_setting_learner_main);
                containerLayout.setBackgroundResource(R.color.applicant_setting_learner_sub);
            }

            // One colour drives the border, the initial's text and the assigned mark, so the three
            // always match.
            containerLayout.setBorderColor(color);
            nameInitialText.setTextColor(color);
            assignedMark.setBackgroundColor(color);



        }
    }

    public interface IndicatorClickListener {
        void onIndicatorClick(ApplicantIndicatorView indicatorView);
    }
}
