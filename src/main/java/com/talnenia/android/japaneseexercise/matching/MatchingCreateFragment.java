/*
 * Collects a date, start time, duration and mission through pickers and posts them to the server
 * as a new matching. Each picker's listener writes into the shared fields calendar,
 * durationMinutes or missionId and echoes the choice into its EditText, and the create button
 * reads those fields only at click time. onCreateClick derives the end time and createMatching
 * formats both times as UTC strings. CreateMatchingTask then sends the form off the main thread
 * and finishes the host activity only when the result is "Done".
 */
package com.talnenia.android.japaneseexercise.matching;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import support.AsyncTaskCoroutine;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

import app.core.AppPreferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

import app.dialogs.ListDialogFragment;
import dialogs.NumberPickerDialog;

import jp.co.akademia.missionjapanese.R;

public class MatchingCreateFragment extends Fragment {

    /**
     * Holds the chosen date and start time. The date and time listeners each set only their own
     * fields, so seconds and milliseconds keep the values from when the fragment was constructed.
     */
    private Calendar calendar;
    /**
     * Defaults to 30 and is later limited to the picker's range of 0 to 59.
     */
    private int durationMinutes;
    /**
     * Stays 0 until a mission is picked, and that 0 is sent as is if the user never picks one.
     */
    private int missionId;

    public MatchingCreateFragment() {
        missionId = 0;
        calendar = Calendar.getInstance();
        durationMinutes = 30;
    }

    private void onCreateClick(View view) {
        // The end time is computed on a separate calendar so that calendar keeps the start.
        // Repeated clicks therefore do not shift it. For example, a start of 10:45 plus 30 minutes
        // gives 11:15.
        Date startTime = calendar.getTime();

        Calendar endTimeCalendar = Calendar.getInstance();
        endTimeCalendar.setTime(startTime);
        endTimeCalendar.add(Calendar.MINUTE, durationMinutes);
        Date endTime = endTimeCalendar.getTime();

        createMatching(startTime, endTime, missionId);
    }

    private static void logCreateClick(View view) {
        Log.d("MatchingCreateActivityF", "Create button clicked!!");
    }

    private void createMatching(Date startTime, Date endTime, int mission_id) {
        Log.d("MatchingCreateAct", "start=" + startTime.toString() +
                                         ", end=" + endTime.toString() +
                                         ", mission=" + String.valueOf(mission_id));

        // The 'Z' is a literal, so the time zone is set to UTC to make the text really be UTC. For
        // example, 19:00 local time in UTC+9 is formatted as T10:00:00Z.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String startAt = dateFormat.format(startTime);
        String endAt = dateFormat.format(endTime);

        // The mission id is passed as text because form fields are strings.
        new CreateMatchingTask(startAt, endAt, String.valueOf(mission_id)).execute();
    }

    /**
     * Sends the form in the background. The result is "Failure" when the server answers
     * success false or the request or its JSON fails.
     */
    private class CreateMatchingTask extends AsyncTaskCoroutine<String, String> {
        String startAt;
        String endAt;
        String missionId;

        public CreateMatchingTask(String startAt, String endAt, String missionId) {
            super();
            this.startAt = startAt;
            this.endAt = endAt;
            this.missionId = missionId;
        }

        @Override
        protected String doInBackground(String... param) {
            HttpUrl url = HttpUrl.get("https://app-server.example/api/v1/matching")
                                                .newBuilder()
                                                .build();
            Log.d("MatchCreate::CreateTask", "Source URL: " + url.toString());
            FormBody formBody = new FormBody.Builder()
                    .add("matching[start_at]", this.startAt)
                    .add("matching[end_at]", this.endAt)
                    .add("matching[mission_id]", this.missionId)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .addHeader("apikey", AppPreferences.getApiKey(getActivity()))
                    .build();
            // Becomes "Failure" when an IOException or JSONException is caught below.
            String result = "Done";
            try {
                // execute blocks until the response arrives, which is why this runs in
                // doInBackground. The body is read fully into a string before parsing.
                String       json_text = ApiClient.getInstance().getHttpClient().newCall(request).execute().body().string();
                JSONObject   json = new JSONObject(json_text);
                // getBoolean throws a JSONException when "success" is missing or not a boolean, so
                // that case also ends as "Failure".
                boolean      success = json.getBoolean("success");
                if (!success) {
                    return "Failure";
                }
                // getJSONObject throws if "result" is missing. That is caught below and ends
                // as "Failure".
                JSONObject jsonResult = json.getJSONObject("result");
                // The result object is only logged, and nothing from it is returned.
                Log.d("MatchCreate::CreateTask", jsonResult.toString());
            } catch (IOException e) {
                Log.e("MatchCreate::CreateTask", "IOException = " + e.getLocalizedMessage());
                result = "Failure";
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("MatchCreate::CreateTask", "JSONException = " + e.getLocalizedMessage());
                result = "Failure";
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // finish is called only for "Done".
            if (result.equals("Done")) {
                // On "Failure" the form stays open with its values, and no message is shown by
                // this code.
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // attachToRoot is false because the fragment manager adds the view; the container only
        // supplies layout parameters.
        View view = inflater.inflate(R.layout.fragment_matching_create, container, false);

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The month arrives zero-based like Calendar.MONTH, so it is stored unchanged.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                // The field shows the date in the device's locale date format.
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                EditText edittext = getView().findViewById(R.id.date);
                edittext.setText(dateFormat.format(calendar.getTime()));
            }
        };

        EditText editDate = view.findViewById(R.id.date);
        editDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the calendar's current values, so reopening it shows the
                // last choice.
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog picker = new DatePickerDialog(getActivity(), dateListener, year, month, day);
                picker.show();
            }
        });

        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // HOUR_OF_DAY takes 0 to 23, which matches the 24-hour picker opened below.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
                EditText edittext = getView().findViewById(R.id.start_time);
                edittext.setText(timeFormat.format(calendar.getTime()));
            }
        };

        EditText editStartTime = view.findViewById(R.id.start_time);
        editStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                // The last argument makes the picker show 24-hour time.
                TimePickerDialog picker = new TimePickerDialog(getActivity(), timeListener, hour, minute, true);
                picker.show();
            }
        });

        NumberPickerDialog.NumberSelectedListener durationListener = new NumberPickerDialog.NumberSelectedListener() {
            @Override
            public void onSelected(int value) {
                // The new duration is used at the next create click, when the end time is derived.
                durationMinutes = value;
                EditText   editDuration = getView().findViewById(R.id.duration);
                editDuration.setText(String.valueOf(durationMinutes));
            }
        };

        EditText editDuration = view.findViewById(R.id.duration);
        editDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Duration can be 0 to 59 minutes, with the current value preselected. A value of
                // 0 makes the end equal to the start.
                NumberPickerDialog picker = new NumberPickerDialog(getActivity(), durationListener, durationMinutes,
                                                                   0, 59, R.string.matching_duration_title);
                picker.show();
            }
        });
        ListDialogFragment.SelectionListener selectionListener = new ListDialogFragment.SelectionListener() {
            @Override
            public void onSelected(int id, String title) {
                // The list item's id becomes the mission id that is sent with the form.
                missionId = id;
                EditText editText = getView().findViewById(R.id.mission);
                editText.setText(title);
            }
        };
        EditText editMission = view.findViewById(R.id.mission);
        editMission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialogFragment fragment = new ListDialogFragment();
                fragment.setListener(selectionListener);
                // The mission list is shown through the parent fragment manager under the tag
                // "mission_picker".
                fragment.show(getParentFragmentManager(), "mission_picker");
            }
        });

        Button create_button = (Button) view.findViewById(R.id.create_button);
        create_button.setOnClickListener(MatchingCreateFragment::logCreateClick);
        // The create handler reads the current calendar, duration and mission at the moment of the
        // click.
        create_button.setOnClickListener(this::onCreateClick);
        return view;
    }
}
