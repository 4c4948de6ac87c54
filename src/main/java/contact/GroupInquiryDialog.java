/*
 * Shows a full-screen dialog where the user writes an optional subject and a required message and
 * posts them as an inquiry to a group chosen from a spinner. On creation the dialog inflates its
 * form and wires text watchers and the spinner to copy input into a shared FormData, then starts
 * LoadGroupsTask, which fetches the groups for appId and keeps only those with inquiry enabled.
 * Each input change and each task step calls validateAndRefresh, which checks FormData and redraws
 * the counters, the loading view and the submit button on the main thread. Submitting asks for
 * confirmation, then PostInquiryTask posts the form and shows a done dialog whose OK closes this
 * dialog. The loading flag is shared by both tasks and keeps submit disabled while either runs.
 */
package contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.group.Group;
import app.group.GroupListItem;

import support.AsyncTaskCoroutine;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import adapter.GroupAdapter;

import api.ApiClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInquiryDialog extends DialogFragment {
    private static final String TAG = GroupInquiryDialog.class.getSimpleName();

    private GestureDetector gestureDetector;

    /**
     * Read from the "appId" argument in onCreate and used by both tasks to build their API URLs;
     * stays 0 when no arguments were given.
     */
    private int appId = 0;
    private int[] groupIds;
    /**
     * Created in onCreate and handed to the spinner adapter in initGroupSpinner, so the adapter
     * and this field share one list; setGroups therefore changes it in place rather than replacing
     * it.
     */
    private List<Group> groups;
    private FormData form;
    /**
     * Set by either task's onPreExecute and cleared in its onPostExecute; while true, updateView
     * shows loadingView and disables the submit button.
     */
    private boolean loading;
    /**
     * Focus target used by clearFocus to pull focus out of the text fields.
     */
    private View dummyView;
    private View loadingView;
    private EditText subjectInput;
    private EditText messageInput;
    private TextView subjectCounter;
    private TextView messageCounter;
    private View targetGroupForm;
    private Spinner groupSpinner;

    /**
     * Factory that stores appId and the group id array in the fragment arguments, which onCreate
     * reads back under the same "appId" and "groups" keys.
     */
    public static GroupInquiryDialog newInstance(int appId, int[] groupIds) {
        GroupInquiryDialog fragment = new GroupInquiryDialog();
        Bundle args = new Bundle();
        args.putInt("appId", appId);
        args.putIntArray("groups", groupIds);

        fragment.setArguments(args);
        return fragment;
    }

    private void startLoadGroups() {
        new LoadGroupsTask(this).execute();
    }

    /**
     * Gives focus to dummyView so that no EditText keeps it, then hides the soft keyboard for that
     * window. Does nothing before onCreateDialog has found dummyView.
     */
    private void clearFocus() {
        Log.d(TAG, "@ unfocus forms");
        if (dummyView == null) {
            return;
        }

        Log.d(TAG, "focus dummy view");
        dummyView.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dummyView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Called from LoadGroupsTask.onPostExecute on success. The list is cleared and refilled in
     * place and the adapter notified, because the spinner's adapter holds this same list.
     */
    private void setGroups(List<Group> groups) {
        this.groups.clear();
        this.groups.addAll(groups);
        ArrayAdapter<Group> adapter = (ArrayAdapter) groupSpinner.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // If the current selection is still in the new list it is kept and no revalidation happens
        // here; the caller revalidates afterwards anyway.
        if (this.groups.contains(this.form.group)) {
            return;
        }
        // Otherwise the selection falls back to the first group, or to null when no group allows
        // inquiries, which makes FormData invalid and keeps submit disabled.
        if (this.groups.isEmpty()) {
            this.form.group = null;
        } else {
            this.form.group = this.groups.get(0);
            this.groupSpinner.setSelection(0);
        }
        validateAndRefresh();
    }

    /**
     * Passes null so counters and visibility are redrawn while the submit button's enabled state
     * is left as it was.
     */
    private void refreshUi() {
        updateView(null);
    }

    /**
     * Runs FormData.isValid and redraws with that result, so the button state always follows the
     * latest form contents. Callers such as the submit click and PostInquiryTask also use the
     * return value to decide whether to go on.
     */
    private boolean validateAndRefresh() {
        boolean valid = form.isValid();
        updateView(valid);
        return valid;
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void updateUiOnMainThread(Boolean enabled) {
        updateView(enabled);
    }

    /**
     * Redraws all view state. A null enabled leaves the submit button untouched; TRUE or FALSE
     * sets it, but loading forces it disabled either way.
     */
    private void updateView(Boolean enabled) {
        // Tasks call this from a background thread, so such calls are reposted to the main looper,
        // and only the main thread touches views.
        if (!isMainThread()) {
            new Handler(Looper.getMainLooper()).post(() -> updateUiOnMainThread(enabled));
            return;
        }

        AlertDialog dialog = (AlertDialog) getDialog();
        // No dialog is attached yet, for example while onCreateDialog is still building it, so
        // there is nothing to redraw.
        if (dialog == null) {
            return;
        }

        if (this.loading) {
            this.loadingView.setVisibility(View.VISIBLE);
        } else {
            this.loadingView.setVisibility(View.INVISIBLE);
        }

        this.form.updateSubjectCounter(this.subjectCounter);
        this.form.updateMessageCounter(this.messageCounter);

        // The target group row is hidden when exactly one group is available, because the spinner
        // then offers no choice; with zero groups it stays visible.
        if (this.groups.size() == 1) {
            this.targetGroupForm.setVisibility(View.GONE);
        } else {
            this.targetGroupForm.setVisibility(View.VISIBLE);
        }

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (enabled != null) {
            // A disabled button is also dimmed to 0.4 alpha so its state is visible; re-enabling
            // restores full alpha.
            if (this.loading || !enabled.booleanValue()) {
                button.setEnabled(false);
                button.setAlpha(0.4f);
            } else {
                button.setEnabled(true);
                button.setAlpha(1.0f);
            }
        }
    }

    /**
     * Stretches the window to fill the screen, then revalidates. This runs after super.onStart(),
     * which shows the dialog, so the positive button exists and its enabled state can be set.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            validateAndRefresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // NOTE: Avoid to input from keyboard automatically
        clearFocus();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the form view, the buttons and the confirm flow, revalidates, and then starts
        // loading groups. The groups list and form must already exist, which onCreate guarantees.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_contact_to_group_admin, null);
        // Touches that reach the root view go to gestureDetector, whose single-tap handler clears
        // focus and hides the keyboard.
        dialogView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v instanceof EditText || v instanceof Spinner) {
                    return false;
                }
                return gestureDetector.onTouchEvent(event);
            }
        });

        Toolbar toolbar = (Toolbar) dialogView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.contact_to_group_admin_dialog_title);

        dummyView = dialogView.findViewById(R.id.dummy_view);
        loadingView = dialogView.findViewById(R.id.loading_view);

        initSubjectField(dialogView);
        initMessageField(dialogView);
        initGroupSpinner(dialogView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // A null listener here is replaced in onShow with one that does not close the dialog, so
        // an invalid form or a cancelled confirmation leaves the dialog open.
        builder.setPositiveButton(R.string.contact_to_group_admin_dialog_action_submit, null);
        builder.setNegativeButton(R.string.cancel, null);
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                Log.d(TAG, "re-set on click listener on positive");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Validates again before asking, so a click that arrives while the form is
                        // invalid does nothing.
                        if (!GroupInquiryDialog.this.validateAndRefresh()) {
                            return;
                        }

                        new AlertDialog.Builder(GroupInquiryDialog.this.getActivity())
                            .setTitle(R.string.contact_to_group_admin_dialog_confirm_title)
                            .setMessage(R.string.contact_to_group_admin_dialog_confirm_message)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.contact_to_group_admin_dialog_confirm_action_create, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.d(TAG, "touch positive button!!");
                                    startPostInquiry();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
                    }
                });
            }
        });


        // Counters are set up here, but getDialog is still null at this point, so updateView
        // returns early; onStart sets the button state later.
        validateAndRefresh();

        startLoadGroups();

        return dialog;
    }

    /**
     * Shown after a successful post; its OK button dismisses this inquiry dialog as well.
     */
    private void showDoneDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contact_to_group_admin_dialog_done_title)
                .setMessage(R.string.contact_to_group_admin_dialog_done_message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getDialog().dismiss();
                    }
                }).show();
    }

    /**
     * Sets up the message field with a 500-character input filter, so typed text can never pass
     * the upper bound that FormData.isMessageValid checks. The counter starts at 500, and tapping
     * the counter or its info icon shows the limit as a toast.
     */
    private void initMessageField(View dialogView) {
        messageInput = dialogView.findViewById(R.id.message_text);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(500);
        messageInput.setFilters(filterArray);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "message beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "message onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "message afterTextChanged");
                GroupInquiryDialog.this.form.message = s.toString();
                GroupInquiryDialog.this.validateAndRefresh();
            }
        });
        messageCounter = dialogView.findViewById(R.id.message_counter_text);
        messageCounter.setText(String.valueOf(500));
        messageCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getResources().
                        getString(R.string.contact_to_group_admin_dialog_message_hint_length, 500);

                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });

        ImageView infoIcon = dialogView.findViewById(R.id.message_counter_info_icon);
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getResources().
                        getString(R.string.contact_to_group_admin_dialog_message_hint_length, 500);

                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same setup as the message field but with a 50-character limit; an empty subject is allowed
     * by FormData and then left out of the request.
     */
    private void initSubjectField(View dialogView) {
        subjectInput = dialogView.findViewById(R.id.subject_text);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(50);
        subjectInput.setFilters(filterArray);

        subjectInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "subject beforeTextChanged");
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "subject onTextChanged");
            }

            public void afterTextChanged(Editable s) {
                Log.d(TAG, "subject afterTextChanged");
                GroupInquiryDialog.this.form.subject = s.toString();
                GroupInquiryDialog.this.validateAndRefresh();
            }
        });
        subjectCounter = dialogView.findViewById(R.id.subject_counter_text);
        subjectCounter.setText(String.valueOf(50));
        subjectCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getResources().
                        getString(R.string.contact_to_group_admin_dialog_subject_hint_length, 50);

                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });

        ImageView infoIcon = dialogView.findViewById(R.id.subject_counter_info_icon);
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getResources().
                        getString(R.string.contact_to_group_admin_dialog_subject_hint_length, 50);

                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The adapter wraps this.groups, so group lists later passed to setGroups appear in the
     * spinner once notifyDataSetChanged runs.
     */
    private void initGroupSpinner(View dialogView) {
        targetGroupForm = dialogView.findViewById(R.id.target_group_form);
        groupSpinner = dialogView.findViewById(R.id.group_spinner);

        final ArrayAdapter<Group> adapter = new GroupAdapter(getActivity(), this.groups);
        groupSpinner.setAdapter(adapter);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "target group onItemSelected");
                Group group = adapter.getItem(position);
                GroupInquiryDialog.this.form.group = group;
                GroupInquiryDialog.this.validateAndRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d(TAG, "target onNothingSelected");
            }
        });
    }

    /**
     * Prepares the state that onCreateDialog needs: arguments, the empty groups list, the gesture
     * detector and FormData. The dialog is made non-cancelable, so it closes only through Cancel
     * or the done dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);

        if (getArguments() != null)   {
            this.appId = getArguments().getInt("appId");
            this.groupIds = getArguments().getIntArray("groups");
        }

        this.groups = new ArrayList<>();
        this.loading = false;

        setCancelable(false);

        this.gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                Log.d(TAG, "Single tap on view");
                clearFocus();
                return true;
            }
        });

        this.form = new FormData(getContext());
    }

    private void startPostInquiry() {
        new PostInquiryTask(this).execute();
    }

    /**
     * Holds the values typed and selected in the dialog and decides validity and counter colors
     * from them. Subject and message start as empty strings and group as null, so a new form is
     * invalid until a message is typed and a group is set.
     */
    public static class FormData {
        Context context;
        String subject;
        String message;
        Group group;

        public FormData(Context context) {
            this.context = context;
            this.subject = "";
            this.message = "";
        }

        private boolean isSubjectValid() {
            return subject.length() <= 50;
        }

        /**
         * The message must hold 1 to 500 characters; an empty or null message is invalid.
         */
        private boolean isMessageValid() {
            int messageLength = message == null ? 0 : message.length();
            return messageLength != 0 && messageLength <= 500;
        }

        private boolean hasGroup() {
            return group != null;
        }

        boolean isValid() {
            return isSubjectValid() && isMessageValid() && hasGroup();
        }

        /**
         * Shows the characters left and colors them. Warning starts at ceil(50 × 0.9) = 45
         * characters, so at 47 the counter shows 3 in the warn color, and at 50 it shows 0 in the
         * alert color.
         */
        void updateSubjectCounter(TextView counterView) {
            int subjectLength = subject == null ? 0 : subject.length();

            int bg = R.color.letter_count_normal;
            if (subjectLength >= (int) Math.ceil(50 * 0.9)) {
                bg = R.color.letter_count_warn;
            }
            if (subjectLength >= 50) {
                bg = R.color.letter_count_alert;
            }
            counterView.setText(String.valueOf(50 - subjectLength));
            counterView.setTextColor(ContextCompat.getColor(context, bg));
        }

        /**
         * Same rule with a limit of 500: warning from ceil(500 × 0.9) = 450 characters, alert at
         * 500. For example, 460 characters shows 40 in the warn color. Here the color is resolved
         * with the counter view's own context rather than the stored one.
         */
        void updateMessageCounter(TextView counterView) {
            int messageLength = message == null ? 0 : message.length();

            int bg = R.color.letter_count_normal;
            if (messageLength >= (int) Math.ceil(500 * 0.9)) {
                bg = R.color.letter_count_warn;
            }
            if (messageLength >= 500) {
                bg = R.color.letter_count_alert;
            }
            counterView.setText(String.valueOf(500 - messageLength));
            counterView.setTextColor(ContextCompat.getColor(counterView.getContext(), bg));
        }
    }

    /**
     * Fetches the group list. It holds the dialog only through a weak reference, so the running
     * task does not keep the fragment alive, and each step checks that the dialog still exists.
     */
    private static class LoadGroupsTask extends AsyncTaskCoroutine<String, String> {
        WeakReference<GroupInquiryDialog> activityRef;

        /**
         * Filled on the background thread and handed to setGroups only in onPostExecute, so the
         * adapter-backed list is changed only on the main thread.
         */
        List<Group> groups;

        LoadGroupsTask(GroupInquiryDialog activity) {
            this.activityRef = new WeakReference<>(activity);
            this.groups = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            GroupInquiryDialog activity = this.activityRef.get();
            if (activity.getActivity() == null) {
                return;
            }

            // A load already in progress (loading already true) makes this call leave the flag and
            // the UI alone.
            if (activity.loading) {
                return;
            }

            activity.loading = true;
            activity.refreshUi();
        }

        /**
         * Sends a GET for groups.json with the stored API key in an "apikey" header. It returns
         * "Success" after collecting the groups, "Error" when the server reports success false,
         * and "Fatal" when the dialog is gone or the request or JSON parsing fails.
         */
        @Override
        protected String doInBackground(String... args) {
            GroupInquiryDialog activity = this.activityRef.get();
            if (activity == null) {
                return "Fatal";
            }

            String apiUrl = AppUtils.apiV2Url(activity.appId, "/groups.json");
            String apiKey = AppPreferences.getApiKey(activity.getActivity());

            HttpUrl url = HttpUrl.get(apiUrl).newBuilder().build();
            Request request = (new Request.Builder())
                    .url(url)
                    .addHeader("apikey", apiKey)
                    .build();

            try {
                Response response = ApiClient.getInstance().getClient().newCall(request).execute();
                String resultString = response.body().string();
                JSONObject result = new JSONObject(resultString);
                if (result.getBoolean("success")) {
                    JSONArray items = result.getJSONArray("result");
                    for (int i = 0; i < items.length(); i++) {
                        GroupListItem item = new GroupListItem(items.getJSONObject(i));
                        Group group = item.getSource();
                        // Groups whose functions do not allow inquiries are dropped, so the
                        // spinner offers only groups that can receive one.
                        if (!group.getFunctions().isInquiry()) {
                            continue;
                        }

                        this.groups.add(group);
                    }
                    return "Success";
                }
                return "Error";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return "Fatal";
        }

        @Override
        protected void onPostExecute(String result) {
            GroupInquiryDialog activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            // Only a successful load replaces the groups. On "Error" or "Fatal" the current list,
            // empty at first, stays, and submit remains disabled because no group is set.
            if (result.equals("Success")) {
                activity.setGroups(this.groups);
            }

            // loading is cleared whatever the result, and the button state is then recomputed from
            // the form.
            activity.loading = false;
            activity.validateAndRefresh();
        }
    }

    private static class PostInquiryTask extends AsyncTaskCoroutine<String, String> {
        WeakReference<GroupInquiryDialog> activityRef;

        PostInquiryTask(GroupInquiryDialog activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Sets loading before the request starts so the submit button is disabled during the post,
         * which stops a second submission from the same dialog.
         */
        @Override
        protected void onPreExecute() {
            GroupInquiryDialog activity = this.activityRef.get();
            Context context = activity.getActivity();
            activity.loading = true;
            activity.validateAndRefresh();
        }

        /**
         * Builds a form-encoded POST to inquiries/group.json. It returns null if the dialog is
         * gone or the form has become invalid, "Done" when the server reports success, and "Error"
         * otherwise, including on IO or JSON failures.
         */
        @Override
        protected String doInBackground(String... args) {
            GroupInquiryDialog self = this.activityRef.get();
            if (self == null || self.getActivity() == null) {
                return null;
            }

            if (!self.validateAndRefresh()) {
                return null;
            }

            String url = AppUtils.apiV2Url(self.appId, "/inquiries/group.json");

            HttpUrl requestUrl = HttpUrl.get(url).newBuilder().build();

            FormBody.Builder builder = new FormBody.Builder();

            FormData form = self.form;

            builder.add("group_id", String.valueOf(form.group.getId()));
            // The subject is sent only when non-empty, while group_id and the message are always
            // sent; validation above guarantees a group and a message of 1 to 500 characters.
            if (!TextUtils.isEmpty(form.subject)) {
                builder.add("inquiry[subject]", form.subject);
            }
            builder.add("inquiry[message]", form.message);
            FormBody body = builder.build();

            Request request = (new Request.Builder())
                    .url(requestUrl)
                    .addHeader("apikey", AppPreferences.getApiKey(self.getActivity()))
                    .post(body)
                    .build();

            try {
                Response response = ApiClient.getInstance().getClient().newCall(request).execute();
                String resultString = response.body().string();
                JSONObject result = new JSONObject(resultString);
                Log.d("Contact::PostInquiry", "Result String: " + resultString);
                boolean success = result.getBoolean("success");
                String dataString = "";
                if (result.has("data")) {
                    dataString = result.getString("data");
                }
                Log.d("Contact::PostInquiry", "Success: " + String.valueOf(success));
                Log.d("Contact::PostInquiry", "Data: " + dataString);
                if (!success) {
                    return "Error";
                }
                // data must parse as a JSON object: a response with success true but a missing or
                // non-object data value throws JSONException here and ends as "Error".
                JSONObject data = new JSONObject(dataString);

                return "Done";
            } catch (IOException e) {
                Log.e("Contact::PostInquiry", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                Log.e("Contact::PostInquiry", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            return "Error";
        }

        /**
         * Clears loading before checking that the dialog still has an activity, so the flag is
         * reset even when the UI cannot be updated. The done dialog appears only for "Done"; null
         * or "Error" just re-enables the form for another try.
         */
        @Override
        protected void onPostExecute(String result) {
            GroupInquiryDialog activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.loading = false;
            if (activity.getActivity() == null) {
                return;
            }
            activity.validateAndRefresh();

            if ("Done".equals(result)) {
                activity.showDoneDialog();
            }
        }
    }
}
