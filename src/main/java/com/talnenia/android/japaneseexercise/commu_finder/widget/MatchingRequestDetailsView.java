/*
 * Shows the details of one matching request: owner, optional message, purpose, platform, an
 * open-slot status line and the applicant badges, plus a countdown line refreshed once a second.
 * setRequest drives everything: null clears the fields, anything else fills them from the request.
 * A java.util.Timer fires on its own thread every second and posts the countdown update to the
 * main thread, where it reads the current request through getRequest, so the countdown follows
 * whatever request is set at the time. The timer starts in the constructor, is cancelled on detach
 * and restarted on reattach. Tapping an applicant badge shows a short toast with that slot's
 * member name or role label.
 */
package com.talnenia.android.japaneseexercise.commu_finder.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import applicant.ApplicantMember;
import applicant.ApplicantSetting;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.akademia.missionjapanese.R;

import matching.MatchingRequest;

public class MatchingRequestDetailsView extends FrameLayout implements ApplicantSettingsView.ApplicantSelectionListener {
    private TextView ownerName;
    private TextView messageText;
    private TextView purposeText;
    private TextView platformText;
    private TextView periodText;
    private TextView statusText;
    private LinearLayout statusBlock;
    private ApplicantSettingsView applicantSettingsView;

    private MatchingRequest request;
    /**
     * Non-null while a countdown timer is running; onAttachedToWindow and onDetachedFromWindow use
     * it to avoid starting a second timer and to stop the current one.
     */
    private Timer refreshTimer;

    /**
     * The timer is started here, before the view is attached, so the first onAttachedToWindow
     * finds refreshTimer already set and does not start a second one.
     */
    public MatchingRequestDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View layout = layoutInflater.inflate(R.layout.matching_request_details_view, this);

        ownerName = layout.findViewById(R.id.owner_name);
        messageText = layout.findViewById(R.id.message_text);
        purposeText = layout.findViewById(R.id.purpose_text);
        platformText = layout.findViewById(R.id.platform_text);
        periodText = layout.findViewById(R.id.period_text);
        statusBlock = layout.findViewById(R.id.status_block);
        statusText = layout.findViewById(R.id.status_text);
        applicantSettingsView = layout.findViewById(R.id.applicant_settings_view);

        applicantSettingsView.setOnEventListener(this);

        // Starts the view out blank, with no message and all applicant slots hidden, until
        // setRequest is called.
        clearDetails();

        startPeriodTimer();
    }

    static MatchingRequest getRequest(MatchingRequestDetailsView view) {
        return view.request;
    }

    private void clearDetails() {
        ownerName.setText("");
        messageText.setVisibility(GONE);
        purposeText.setText("");
        platformText.setText("");
        periodText.setText("");
        statusText.setText("");

        // An empty array makes setApplicants hide all four badges.
        ApplicantSetting[] settings = new ApplicantSetting[0];
        applicantSettingsView.setApplicants(settings);
    }

    /**
     * Timer tasks run on a background thread, so each tick is posted to a main-looper Handler, and
     * only that posted code touches the views.
     */
    private void startPeriodTimer() {
        final Handler handler = new Handler(Looper.getMainLooper());

        final TextView periodView = periodText;

        TimerTask timerTask = new TimerTask() {
            int tickCount = 0;

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The request is read through getRequest at every tick, not captured once,
                        // so a later setRequest, including one with null, shows up on the next
                        // tick.
                        if (getRequest(MatchingRequestDetailsView.this) == null) {
                            periodView.setText("");
                            return;
                        }

                        Date endTime = getRequest(MatchingRequestDetailsView.this).getEndTime();
                        // An inactive request keeps this at 0, which falls through to the "ended"
                        // text and colour whatever its end time is.
                        long timeLefSeconds = 0;

                        if (getRequest(MatchingRequestDetailsView.this).isActive()) {

                            Date currentTime = new Date();
                            // Whole seconds left, truncated; an end time 150,900 ms away gives
                            // 150, and a past end time gives a negative value that the next check
                            // clamps to 0.
                            timeLefSeconds = (endTime.getTime() - currentTime.getTime()) / 1000;
                        }

                        if (timeLefSeconds < 0) {
                            timeLefSeconds = 0;
                        }

                        double timeLeftMinutes = timeLefSeconds / 60.0;

                        // Over 60 seconds shows whole minutes rounded down: 150 seconds is 2.5
                        // minutes and is shown as 2; 1 to 60 seconds shows the end-soon text and 0
                        // shows the ended text.
                        if (timeLefSeconds > 60) {
                            String message = getResources().getString(R.string.matching_request_details_view_period_message, (int)Math.floor(timeLeftMinutes));
                            periodView.setText(message);
                        } else if (timeLefSeconds  > 0){
                            periodView.setText(R.string.matching_request_details_view_period_message_end_soon);
                        }  else {
                            periodView.setText(R.string.matching_request_details_view_period_message_ended);
                        }

                        int color = 0;

                        // The colour thresholds differ from the text ones: up to 300 seconds
                        // already uses the end-soon colour, so 150 seconds shows "2" minutes in
                        // that colour.
                        if (timeLefSeconds > 300) {
                            color = ContextCompat.getColor(getContext(), R.color.matching_request_details_period_text);
                        } else if (timeLefSeconds > 0) {
                            color = ContextCompat.getColor(getContext(), R.color.matching_request_details_period_text_end_soon);
                        }
                        else {
                            color = ContextCompat.getColor(getContext(), R.color.matching_request_details_period_text_ended);
                        }

                        periodView.setTextColor(color);

                        tickCount += 1;
                    }
                });
            }
        };

        final Timer newTimer = new Timer();
        // The first run has no delay, then one runs every 1000 ms, so the countdown is filled in
        // almost as soon as the timer starts.
        newTimer.scheduleAtFixedRate(timerTask, 0, 1000);

        refreshTimer = newTimer;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (refreshTimer == null) {
            startPeriodTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Fills every field from the current request; it does nothing when the request is null, so
     * setRequest calls clearDetails for that case.
     */
    private void updateDetails() {
        if (request == null) {
            return;
        }

        ownerName.setText(request.getOwner().getName());

        if (TextUtils.isEmpty(request.getMessage())) {
            messageText.setVisibility(GONE);
        } else {
            messageText.setVisibility(VISIBLE);
            messageText.setText(request.getMessage());
        }

        request.bindPurpose(purposeText);

        platformText.setText(request.getPlatform().getDisplayName(getContext()));

        // Blanked here and filled by the next timer tick, at most about a second later while the
        // timer runs.
        periodText.setText("");

        if (request.isClosed()) {
            statusBlock.setVisibility(GONE);
        } else {
            statusBlock.setVisibility(VISIBLE);
            // Open places are the applicant slots minus the assigned members; for example, four
            // slots with one assigned member gives 3, and exactly 0 shows the full message.
            int applicantCount = request.getApplicants().size() - request.getAssignedMembers().size();
            String message;

            if (applicantCount == 0) {
                statusText.setText(R.string.matching_request_details_view_status_message_full);
            } else {
                message = getContext().getString(R.string.matching_request_details_view_status_message, applicantCount);
                statusText.setText(message);
            }
        }

        List<ApplicantSetting> settingsList;

        // A closed request shows only its accepted applicants and hides the status block; an open
        // one shows every slot.
        if (request.isClosed()) {
            settingsList = request.getAcceptedApplicants();
        } else {
            settingsList = request.getApplicants();
        }
        ApplicantSetting[] settings = settingsList.toArray(new ApplicantSetting[settingsList.size()]);

        applicantSettingsView.setApplicants(settings);
    }

    @Override
    public void onApplicantSelected(ApplicantSettingsView view, int index) {
        if (request == null) {
            return;
        }

        // Uses the same list choice as updateDetails, so the index from a badge maps to the
        // setting that badge shows.
        ApplicantSetting setting = (request.isClosed() ? request.getAcceptedApplicants() : request.getApplicants()).get(index);

        if (setting == null) {
            return;
        }

        String message = "";

        // An open slot is described by its role's display name, an assigned one by the member's
        // name.
        if (setting.getMember() == null) {
            message = setting.getRole().getDisplayName(getContext());
        } else {
            ApplicantMember member = setting.getMember();
            message = member.getName();
        }

        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void setRequest(MatchingRequest request) {
        this.request = request;

        if (request == null) {
            clearDetails();
        } else {
            updateDetails();
        }
    }
}
