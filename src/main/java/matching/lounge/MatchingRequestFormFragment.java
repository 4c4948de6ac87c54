/*
 * Builds and submits a matching request form. Each spinner, text watcher and dialog result writes
 * its choice into one shared FormState and then revalidates it, which toggles the submit button,
 * the mission section and the message counter. Picking a group or course refills the course and
 * mission spinners. onCreate must run before onCreateView, because it builds the group list and
 * the state that every init method reads. Submitting starts a background task that posts the state
 * as form fields and pops the fragment off the back stack when the server reports success.
 */
package matching.lounge;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.model.Course;
import app.model.Group;
import app.model.Mission;

import support.AsyncTaskCoroutine;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

import com.talnenia.android.japaneseexercise.commu_finder.widget.ApplicantSettingsView;

import adapter.CourseAdapter;
import adapter.GroupAdapter;
import adapter.MissionAdapter;
import adapter.PlatformAdapter;
import adapter.PurposeAdapter;

import applicant.ApplicantMember;
import applicant.ApplicantSetting;

import matching.MatchingRequest;

import api.ApiClient;

import jp.co.akademia.missionjapanese.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A [Fragment] subclass.
 * Use the [MatchingRequestFormFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
public class MatchingRequestFormFragment extends Fragment {
    /**
     * Returned by getLogTag so the anonymous listener classes can log under the same tag.
     */
    private static final String TAG = MatchingRequestFormFragment.class.getSimpleName();

    /**
     * Read from the "appId" argument in onCreate. PostRequestTask reads it through getAppId to
     * build the endpoint URL.
     */
    private int appId;

    private Spinner purposeSpinner;
    private LinearLayout missionForm;
    private Spinner missionSpinner;
    private Spinner courseSpinner;
    private LinearLayout groupForm;
    private Spinner groupSpinner;
    private EditText messageEditText;
    private TextView messageCounterText;
    private LinearLayout platformForm;
    private Spinner platformSpinner;
    private ApplicantSettingsView applicantSettingsView;
    private Button submitButton;

    /**
     * Focus sink: unfocusForms moves focus here to take it off the message field before hiding the
     * keyboard. Stays null until onCreateView runs.
     */
    private View dummyView;

    /**
     * List order is spinner order, and index 0 becomes the default purpose in initPurposeForm.
     */
    private final List<MatchingRequest.RequestPurpose> purposes = Arrays.asList(MatchingRequest.RequestPurpose.allPurposes().clone());
    /**
     * Index 0 is the default platform. When the list has exactly one entry, the platform section
     * is hidden.
     */
    private final List<MatchingRequest.Platform>  platforms = Arrays.asList(MatchingRequest.Platform.values().clone());
    /**
     * Rebuilt in onCreate from the Parcelable array that newInstance stores under "groups".
     */
    private List<Group> groups;
    /**
     * Created in onCreate and fed every touch on the forms container. A single tap dismisses the
     * keyboard.
     */
    private GestureDetector gestureDetector;

    /**
     * The one record that all listeners write into and that validation and PostRequestTask read.
     * It is created in onCreate.
     */
    FormState state;
    /**
     * Set by PostRequestTask.onPreExecute and cleared by the owning task's onPostExecute. A task
     * started while it is set marks itself duplicate and sends nothing.
     */
    boolean requestInFlight;

    public MatchingRequestFormFragment() {
        // Required empty public constructor
    }

    private void popBackStack() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Returns an empty list rather than null when no group is chosen, so the course adapter can
     * always be filled.
     */
    private List<Course> getCoursesOfSelectedGroup() {
        Group selectedGroup = state.group;
        if (selectedGroup == null) {
            return new ArrayList<>();
        }
        return selectedGroup.getCourses();
    }

    /**
     * Looks up the selected course by id among the current group's courses and returns that
     * entry's missions. Matching is by id, not identity, so a different Course instance with the
     * same id still matches. If the course is not in the current group, the result is an empty
     * list.
     */
    private List<Mission> getMissionsOfSelectedCourse() {
        Course selectedCourse = state.course;
        if (selectedCourse == null) {
            return new ArrayList<>();
        }

        List<? extends Course> courses = getCoursesOfSelectedGroup();
        for (int i = 0; i < courses.size(); i++) {
            Course course = courses.get(i);
            if (selectedCourse.getId() == course.getId()) {
                return course.getMissions();
            }
        }

        return new ArrayList<>();
    }

    /**
     * There are four slots, and slot 0 is the current user. Tapping an empty slot opens the role
     * dialog. Tapping a filled slot only shows the member's name.
     */
    private void initApplicantSettings(View view) {
        applicantSettingsView = view.findViewById(R.id.applicant_settings_view);
        applicantSettingsView.setOnEventListener(new ApplicantSettingsView.ApplicantSelectionListener() {
            @Override
            public void onApplicantSelected(ApplicantSettingsView view, int index) {
                ApplicantSetting setting = state.applicants[index];
                if (setting.getMember() == null) {
                    openApplicantSettings(MatchingRequestFormFragment.this, setting);
                } else {
                    Toast.makeText(getContext(), setting.getMember().getName(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Draws the initial four slots from state.applicants.
        refreshApplicantSettings();
    }

    /**
     * The group adapter is built once from the groups list. A selection stores the group and then
     * refreshes the dependent course and mission lists before revalidating.
     */
    private void initGroupForm(View view) {
        groupForm = view.findViewById(R.id.group_form);
        groupSpinner = (Spinner) view.findViewById(R.id.group_spinner);
        final ArrayAdapter<Group> adapter = new GroupAdapter(getContext(), groups);
        groupSpinner.setAdapter(adapter);

        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(getLogTag(), "group onItemSelected");

                // Revalidation comes after the refresh, so isValid sees the new mission, which may
                // be null.
                Group group = adapter.getItem(i);
                state.group = group;

                onGroupOrCourseChanged(MatchingRequestFormFragment.this);
                validateForm(MatchingRequestFormFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(getLogTag(), "group onNothingSelected");
            }
        });
        // The first group is written into state directly and the lists are refreshed, so courses
        // appear without waiting for a selection callback. With one group there is nothing to
        // pick, so the section is hidden. With none, state.group stays null and hasGroup keeps the
        // form invalid.
        if (!groups.isEmpty()) {
            state.group = groups.get(0);
            groupSpinner.setSelection(0);
            refreshSpinnerAdapters();
            if (groups.size() == 1) {
                // hide form container
                groupForm.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The message field feeds state.message. The counter and the info icon both explain the length
     * limit.
     */
    private void initMessageForm(View view) {
        messageEditText = (EditText) view.findViewById(R.id.messageEditText);
        // LengthFilter stops typing past MAX_MESSAGE_LENGTH, so isMessageWithinLimit normally
        // holds.
        InputFilter[] filters = {new InputFilter.LengthFilter(MatchingRequest.MAX_MESSAGE_LENGTH)};
        messageEditText.setFilters(filters);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d(getLogTag(), "message beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d(getLogTag(), "message onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(getLogTag(), "message afterTextChanged");

                // Each edit copies the full text into state. validateForm then also redraws the
                // counter through updateSubmitButton.
                String text = editable.toString();
                state.message = text;
                validateForm(MatchingRequestFormFragment.this);
            }
        });
        messageCounterText = view.findViewById(R.id.messageCounterText);
        // The counter starts at the full limit because the message starts empty.
        messageCounterText.setText(String.valueOf(MatchingRequest.MAX_MESSAGE_LENGTH));
        // The counter and the info image show the same long toast with the limit filled in.
        messageCounterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String hintMessage = getResources().getString(R.string.matching_request_form_message_hint_length, MatchingRequest.MAX_MESSAGE_LENGTH);
                Toast.makeText(MatchingRequestFormFragment.this.getContext(), hintMessage, Toast.LENGTH_LONG).show();
            }
        });
        ImageView counterInfo = view.findViewById(R.id.messageCounterInfoImage);
        counterInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String hintMessage = getResources().getString(R.string.matching_request_form_message_hint_length, MatchingRequest.MAX_MESSAGE_LENGTH);
                Toast.makeText(MatchingRequestFormFragment.this.getContext(), hintMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Listeners fetch items through the spinner's current adapter, which refreshSpinnerAdapters
     * refills in place. A course pick triggers that refresh, so the mission list follows the
     * course.
     */
    private void initMissionForm(View view) {
        missionForm = (LinearLayout) view.findViewById(R.id.mission_form);
        missionSpinner = (Spinner) view.findViewById(R.id.mission_spinner);
        courseSpinner = (Spinner) view.findViewById(R.id.course_spinner);

        missionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(getLogTag(), "mission onItemSelected");
                MissionAdapter missionAdapter = (MissionAdapter) getMissionSpinner(MatchingRequestFormFragment.this).getAdapter();
                Mission mission = missionAdapter.getItem(i);
                state.mission = mission;

                validateForm(MatchingRequestFormFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(getLogTag(), "mission onNothingSelected");
            }
        });

        courseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(getLogTag(), "course onItemSelected");
                CourseAdapter adapter = (CourseAdapter) getCourseSpinner(MatchingRequestFormFragment.this).getAdapter();
                Course selectedCourse = adapter.getItem(i);
                // refreshSpinnerAdapters then reloads this course list and re-reads state.course
                // from the spinner position.
                state.course = selectedCourse;

                onGroupOrCourseChanged(MatchingRequestFormFragment.this);
                validateForm(MatchingRequestFormFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(getLogTag(), "course onNothingSelected");
            }
        });

        // At this point state.group is still null, because initGroupForm runs later. Both adapters
        // therefore start with empty lists and course and mission start as null.
        refreshSpinnerAdapters();
    }

    /**
     * The platform spinner stores the picked platform and revalidates.
     */
    private void initPlatformForm(View view) {
        platformForm = view.findViewById(R.id.platform_form);
        platformSpinner = view.findViewById(R.id.platform_spinner);

        final ArrayAdapter<MatchingRequest.Platform> adapter = new PlatformAdapter(getActivity(), platforms);
        platformSpinner.setAdapter(adapter);
        platformSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(getLogTag(), "platform onItemSelected");
                MatchingRequest.Platform platform = adapter.getItem(i);
                state.platform = platform;

                validateForm(MatchingRequestFormFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(getLogTag(), "platform onNothingSelected");
            }
        });
        // The first platform is preset so hasPlatform passes without any user action.
        state.platform = platforms.get(0);
        platformSpinner.setSelection(0);
        if (platforms.size() == 1) {
            // hide form container
            platformForm.setVisibility(View.GONE);
        }
    }

    /**
     * The purpose decides whether a mission is required and whether the mission section is shown,
     * through updateSubmitButton.
     */
    private void initPurposeForm(View view) {
        purposeSpinner =  (Spinner) view.findViewById(R.id.purpose_spinner);

        final ArrayAdapter<MatchingRequest.RequestPurpose> adapter = new PurposeAdapter(getActivity(), purposes);
        purposeSpinner.setAdapter(adapter);
        purposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(getLogTag(), "purpose onItemSelected");
                MatchingRequest.RequestPurpose purpose = adapter.getItem(i);
                state.purpose = purpose;

                validateForm(MatchingRequestFormFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(getLogTag(), "target onNothingSelected");
            }
        });
        // The first purpose is preset so hasPurpose passes from the start.
        state.purpose = purposes.get(0);
        purposeSpinner.setSelection(0);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param appId AppId of the target application.
     * @return A new instance of fragment MatchingRequestFormFragment.
     */
    public static MatchingRequestFormFragment newInstance(int appId, List<Group> groups) {
        // Groups travel as a Parcelable array next to the app id. onCreate reads both keys back.
        Log.d(TAG, "groups argument: " + groups.size());
        MatchingRequestFormFragment fragment = new MatchingRequestFormFragment();
        Bundle args = new Bundle();
        args.putInt("appId", appId);
        args.putParcelableArray(
                "groups",  groups.toArray(new Group[groups.size()]));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The dialog gets the slot index and its role. The listener registered in onCreate expects the
     * result bundle to carry "index" and "role" under the "setting" key.
     */
    private void showApplicantSettingsDialog(ApplicantSetting setting) {
        ApplicantSettingDialog dialog = ApplicantSettingDialog.newInstance(
                setting.getIndex(), setting.getRole());
        dialog.show(getParentFragmentManager(), "applicant setting form");
    }

    /**
     * These static forwarders are the entry points the anonymous listeners and PostRequestTask use
     * to reach the fragment's private members.
     */
    static void openApplicantSettings(MatchingRequestFormFragment fragment, ApplicantSetting setting) {
        fragment.showApplicantSettingsDialog(setting);
    }

    static void finishForm(MatchingRequestFormFragment fragment) {
        fragment.popBackStack();
    }

    static void onSubmitClicked(MatchingRequestFormFragment fragment) {
        fragment.postRequest();
    }

    static void onBackgroundTapped(MatchingRequestFormFragment fragment) {
        fragment.unfocusForms();
    }

    static void onApplicantRoleChanged(MatchingRequestFormFragment fragment) {
        fragment.refreshApplicantSettings();
    }

    static void onGroupOrCourseChanged(MatchingRequestFormFragment fragment) {
        fragment.refreshSpinnerAdapters();
    }

    static boolean validateForm(MatchingRequestFormFragment fragment) {
        return fragment.validateAndRefreshSubmit();
    }

    static GestureDetector getGestureDetector(MatchingRequestFormFragment fragment) {
        return fragment.gestureDetector;
    }

    static int getAppId(MatchingRequestFormFragment fragment) {
        return fragment.appId;
    }

    static Spinner getMissionSpinner(MatchingRequestFormFragment fragment) {
        return fragment.missionSpinner;
    }

    static Spinner getCourseSpinner(MatchingRequestFormFragment fragment) {
        return fragment.courseSpinner;
    }

    static String getLogTag() {
        return TAG;
    }

    /**
     * Validity is rechecked here, so a click with an incomplete form starts no task. Each valid
     * click creates a new task, and duplicate sends are resolved inside it.
     */
    private void postRequest() {
        if (!state.isValid()) {
            return;
        }

        Log.d(TAG, "post request data to server.");
        new PostRequestTask(this).execute();
    }

    /**
     * Does nothing before onCreateView has set dummyView. Otherwise it pulls focus onto the dummy
     * view and hides the soft keyboard using that view's window token.
     */
    private void unfocusForms() {
        Log.d(TAG, "@ unfocus forms");
        if (dummyView == null) {
            return;
        }

        Log.d(TAG, "focus dummy view");
        dummyView.requestFocus();
        // getActivity is used directly; this runs on a tap or in onStop, while the fragment is
        // attached.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dummyView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Pushes the same array again after a role change so the view redraws the slots.
     */
    private void refreshApplicantSettings() {
        applicantSettingsView.setApplicants(this.state.applicants);
    }

    /**
     * The first call creates the adapters. Later calls clear and refill the existing ones, so the
     * casts to CourseAdapter and MissionAdapter in the listeners stay valid. Courses are handled
     * first because getMissionsOfSelectedCourse reads the state.course set in between.
     */
    private void refreshSpinnerAdapters() {
        if (courseSpinner.getAdapter() == null) {
            ArrayAdapter<Course> courseAdapter = new CourseAdapter(getContext(), getCoursesOfSelectedGroup());
            courseSpinner.setAdapter(courseAdapter);
        } else {
            ArrayAdapter<Course> courseAdapter = (CourseAdapter) courseSpinner.getAdapter();
            courseAdapter.clear();
            courseAdapter.addAll(getCoursesOfSelectedGroup());
            courseAdapter.notifyDataSetChanged();
        }
        // If the new list is empty or shorter than the old position, state.course becomes null.
        state.course = (Course) currentItem(courseSpinner);

        if (missionSpinner.getAdapter() == null) {
            ArrayAdapter<Mission> missionAdapter = new MissionAdapter(getContext(), getMissionsOfSelectedCourse());
            missionSpinner.setAdapter(missionAdapter);
        } else {
            ArrayAdapter<Mission> missionAdapter = (MissionAdapter) missionSpinner.getAdapter();
            missionAdapter.clear();
            missionAdapter.addAll(getMissionsOfSelectedCourse());
            missionAdapter.notifyDataSetChanged();
        }
        // A null mission fails validation only when the purpose is MISSION.
        state.mission = (Mission) currentItem(missionSpinner);
    }

    /**
     * Returns null for an empty spinner, where the position is -1, and for a stale position. For
     * example, position 3 against a refilled list of 2 items returns null.
     */
    private Object currentItem(Spinner spinner) {
        int position = spinner.getSelectedItemPosition();
        if (position < 0 || position >= spinner.getAdapter().getCount()) {
            return null;
        }
        return spinner.getAdapter().getItem(position);
    }

    /**
     * Returns early once the view is gone. A null argument refreshes only the mission section and
     * the counter. A disabled button is dimmed to 0.6 alpha.
     */
    private void updateSubmitButton(Boolean valid) {
        if (getView() == null) {
            return;
        }
        // The mission section is visible only for the MISSION purpose, which matches
        // hasMissionIfNeeded.
        if (state.purpose == MatchingRequest.RequestPurpose.MISSION) {
            missionForm.setVisibility(View.VISIBLE);
        } else {
            missionForm.setVisibility(View.GONE);
        }
        state.updateCounter(messageCounterText);

        if (valid == null) {
            return;
        }
        if (valid) {
            submitButton.setEnabled(true);
            submitButton.setAlpha(1.0f);
        } else {
            submitButton.setEnabled(false);
            submitButton.setAlpha(0.6f);
        }
    }

    /**
     * Used by every listener: it computes validity once and redraws the dependent widgets with it.
     */
    private boolean validateAndRefreshSubmit() {
        boolean valid = state.isValid();
        updateSubmitButton(valid);
        return valid;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.fragment_matching_request_form);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard when the fragment leaves the screen.
        unfocusForms();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, appId keeps its default and groups stays null.
        if (getArguments() != null) {
            appId = getArguments().getInt("appId");

            Parcelable[] list = (Parcelable[]) getArguments().getParcelableArray("groups");
            this.groups = new ArrayList<>();
            for (Parcelable p : list) {
                groups.add((Group)p);
            }
            Log.d(TAG, "groups: " + groups.size());
        }

        // The state needs a Context because its host applicant reads the user id and name from
        // preferences. It must exist before onCreateView, whose init methods write into it.
        state = new FormState(getContext());

        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.d(getLogTag(), "Single tap on view");
                onBackgroundTapped(MatchingRequestFormFragment.this);
                return true;
            }

            // Returning true on down lets the container's touch listener keep receiving the
            // gesture, which onSingleTapUp needs.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
        // Bound to this fragment's lifecycle. It sets the role of the slot named by "index" and
        // then redraws the slots. The role string is converted through ApplicantRole.fromString.
        getParentFragmentManager().setFragmentResultListener("setting", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String s, Bundle bundle) {
                int index = bundle.getInt("index");
                String roleString = bundle.getString("role");
                ApplicantSetting.ApplicantRole role = ApplicantSetting.ApplicantRole.fromString(roleString);
                state.applicants[index].setRole(role);

                onApplicantRoleChanged(MatchingRequestFormFragment.this);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_matching_request_form, container, false);

        dummyView = view.findViewById(R.id.dummy_view);
        View formsContainer = view.findViewById(R.id.forms_container);
        // The container hands every touch to the gesture detector and returns its result as
        // consumed.
        formsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return getGestureDetector(MatchingRequestFormFragment.this).onTouchEvent(motionEvent);
            }
        });

        // Set up button
        submitButton = view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "submit button on click!!");
                onSubmitClicked(MatchingRequestFormFragment.this);
            }
        });

        // Order matters. The mission form creates the course and mission spinners that
        // initGroupForm's refresh uses. The message form creates the counter that validation
        // redraws.
        initPurposeForm(view);
        initMissionForm(view);
        initMessageForm(view);
        initGroupForm(view);
        initPlatformForm(view);
        initApplicantSettings(view);

        return view;
    }

    /**
     * Holds the current choices. The fields are null until chosen, except the message, which
     * starts empty, and the applicants, which start with four slots.
     */
    class FormState {
        MatchingRequest.RequestPurpose purpose = null;
        Group group = null;
        Course course = null;
        Mission mission = null;
        MatchingRequest.Platform platform = null;
        ApplicantSetting[] applicants = new ApplicantSetting[4];
        String message = "";

        public FormState(Context context) {
            initApplicants(context);
        }

        /**
         * Slot 0 holds the current user, taken from preferences. Slots 1 to 3 start with no member
         * and the FREE role.
         */
        private void initApplicants(Context context) {
            ApplicantMember host = new ApplicantMember(
                    AppPreferences.getUserId(context),
                    AppPreferences.getUsername(context),
                    false);
            applicants = new ApplicantSetting[] {
                    new ApplicantSetting(0, host, true),
                    new ApplicantSetting(1, ApplicantSetting.ApplicantRole.FREE),
                    new ApplicantSetting(2, ApplicantSetting.ApplicantRole.FREE),
                    new ApplicantSetting(3, ApplicantSetting.ApplicantRole.FREE)
            };
        }

        private boolean hasGroup() {
            return group != null;
        }

        /**
         * A null message counts as length 0.
         */
        private boolean isMessageWithinLimit() {
            int length = message == null ? 0 : message.length();
            return length <= MatchingRequest.MAX_MESSAGE_LENGTH;
        }

        /**
         * A mission is required only for the MISSION purpose. Any other purpose passes regardless
         * of the mission.
         */
        private boolean hasMissionIfNeeded() {
            if (purpose == MatchingRequest.RequestPurpose.MISSION) {
                return mission != null;
            }
            return true;
        }

        private boolean hasPlatform() {
            return platform != null;
        }

        private boolean hasPurpose() {
            return purpose != null;
        }

        /**
         * Checks are evaluated in order and stop at the first failure. Course and applicants are
         * not checked.
         */
        boolean isValid() {
            boolean valid = hasPurpose()
                    && hasMissionIfNeeded()
                    && isMessageWithinLimit()
                    && hasPlatform()
                    && hasGroup();

            return valid;
        }

        /**
         * Shows the remaining characters and colours them by how full the message is. For a limit
         * of 200, the warning starts at ceil(180) = 180 characters and the alert at 200. With 185
         * characters the counter shows 15 in the warning colour.
         */
        void updateCounter(TextView textView) {
            int length = message == null ? 0 : message.length();
            int colorId = R.color.letter_count_normal;
            if (length >= MatchingRequest.MAX_MESSAGE_LENGTH) {
                colorId = R.color.letter_count_alert;
            } else if (length >= Math.ceil(MatchingRequest.MAX_MESSAGE_LENGTH * 0.9)) {
                colorId = R.color.letter_count_warn;
            }

            int remain = MatchingRequest.MAX_MESSAGE_LENGTH - length;
            textView.setText(String.valueOf(remain));
            textView.setTextColor(androidx.core.content.ContextCompat.getColor(textView.getContext(), colorId));
        }
    }

    /**
     * Holds the fragment only weakly. Each stage first rechecks that the fragment and its activity
     * still exist and otherwise does nothing.
     */
    private static class PostRequestTask extends AsyncTaskCoroutine<String, String> {
        WeakReference<MatchingRequestFormFragment> formRef;
        private boolean duplicate = false;

        PostRequestTask(MatchingRequestFormFragment fragment) {
            this.formRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // A task started while another is running flags itself duplicate. It still sets
            // requestInFlight, which is already true.
            MatchingRequestFormFragment fragment = formRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            // another request is already running
            if (fragment.requestInFlight) {
                duplicate = true;
            }
            fragment.requestInFlight = true;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Returns null when the fragment is gone or this is a duplicate, so onPostExecute does
            // not pop the form.
            MatchingRequestFormFragment fragment = formRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return null;
            }
            if (duplicate) {
                return null;
            }
            // create request url
            HttpUrl url = HttpUrl.get(AppUtils.apiV2Url(getAppId(fragment), "/matching_requests.json")).newBuilder().build();
            Log.d("CFForm::PostRequest", "Source URL: " + url.toString());

            // create request body
            FormBody.Builder formBuilder = new FormBody.Builder();
            // Relies on postRequest's validity check: group, purpose and platform are non-null,
            // and mission is non-null when the purpose is MISSION.
            FormState state = fragment.state;
            formBuilder.add("group_id", String.valueOf(state.group.getId()));
            formBuilder.add("request[purpose]", state.purpose.getValue());
            if (state.purpose == MatchingRequest.RequestPurpose.MISSION) {
                formBuilder.add("request[mission]", String.valueOf(state.mission.getId()));
            }
            formBuilder.add("request[message]", state.message);
            formBuilder.add("request[platform_type]", state.platform.getValue());

            // add applicants
            for (ApplicantSetting applicant : state.applicants) {
                if (applicant.getMember() == null) {
                    formBuilder.add("request[applicants][][role]", applicant.getRole().getValue());
                } else {
                    ApplicantMember member = applicant.getMember();
                    ApplicantSetting.ApplicantRole role = member.isAdmin() ? ApplicantSetting.ApplicantRole.ADMIN : ApplicantSetting.ApplicantRole.LEARNER;
                    formBuilder.add("request[applicants][][role]", role.getValue());
                    formBuilder.add("request[applicants][][uid]", String.valueOf(member.getUid()));
                }
            }

            FormBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("apikey", AppPreferences.getApiKey(fragment.getActivity()))
                    .post(body)
                    .build();
            try {
                // Runs the call synchronously on the background thread and reads the whole body as
                // a string.
                String json = ApiClient.getInstance().getClient().newCall(request).execute().body().string();
                JSONObject object = new JSONObject(json);
                Log.d("CFForm::PostRequest", "Result String: " + json);
                // A missing "success" key throws JSONException, which ends as "Error".
                boolean success = object.getBoolean("success");
                String data = "";
                if (object.has("data")) {
                    data = object.getString("data");
                }
                Log.d("CFForm::PostRequest", "Success: " + String.valueOf(success));
                Log.d("CFForm::PostRequest", "Data: " + data);

                // The data must parse as a JSON object. A success reply with unparsable data,
                // including the empty default when "data" is absent, throws and ends as "Error".
                if (success) {
                    // parse the data to check that it is valid JSON
                    new JSONObject(data);
                    return "Done";
                }

            } catch (IOException io) {
                Log.e("CFForm::PostRequest", "IOException = " + io.getLocalizedMessage());
                io.printStackTrace();
            } catch (JSONException js) {
                Log.e("CFForm::PostRequest", "JSONException = " + js.getLocalizedMessage());
                js.printStackTrace();
            }
            // Reached when success is false or when an IO or JSON exception was caught.
            return "Error";
        }

        @Override
        protected void onPostExecute(String s) {
            MatchingRequestFormFragment fragment = formRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            // A duplicate task leaves the flag alone, because the task that set it first is still
            // responsible for clearing it.
            if (!duplicate) {
                fragment.requestInFlight = false;
            }
            // Only a "Done" result pops the form. The running request clears the flag first, so
            // another submit is possible either way.
            if (s != null && s.equals("Done")) {
                finishForm(fragment);
            }
        }
    }
}
