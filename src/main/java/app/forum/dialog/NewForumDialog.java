/*
 * Shows a full-screen dialog where the user types a forum title and message, picks a target
 * resource from a spinner, and posts them as a form to the forum API. Text watchers and the
 * spinner write into the title, message and targetId fields and each call updateSubmitButton,
 * which refreshes both counters and enables the send button only when both lengths and the target
 * are valid. In onShow the send button's click handler is replaced, so a tap revalidates and asks
 * for confirmation instead of closing the dialog; confirming starts PostForumTask. The task reads
 * the dialog's fields through a weak reference and builds and sends the request in doInBackground.
 * On a "Done" result it dismisses the dialog and asks a ForumListFragment target to reload.
 */
package app.forum.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import support.AsyncTaskCoroutine;

import okhttp3.Request;
import okhttp3.FormBody;
import okhttp3.HttpUrl;

import app.core.AppPreferences;
import app.core.AppUtils;

import app.forum.ForumResource;
import app.forum.ui.ItemSpinnerAdapter;

import com.talnenia.android.japaneseexercise.forum.ForumListFragment;

import api.ApiClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewForumDialog extends DialogFragment {
    private final static String logTag = NewForumDialog.class.getSimpleName();
    /**
     * Both limits are enforced twice: by the LengthFilter on each EditText and by the counter
     * checks that decide validity.
     */
    private final static int MAX_TITLE_LETTERS = 50;
    private final static int MAX_MESSAGE_LETTERS = 500;
    /**
     * Stays 0 when the fragment has no arguments; it selects the API endpoint through
     * AppUtils.apiV2Url.
     */
    private int appId = 0;
    /**
     * Set in onCreateDialog; unfocusForms returns early while it is still null.
     */
    private View dialogView;
    private EditText titleEdit;
    /**
     * Mirrors the title field's text after each edit; onCreate sets it to "" so the counters can
     * read its length before any typing.
     */
    private String title;
    private TextView titleCounter;
    private EditText messageEdit;
    private String message;
    private TextView messageCounter;
    private Spinner targetSpinner;
    /**
     * onCreate sets -1 to mean no target; only a value above 0 counts as selected.
     */
    private int targetId;
    /**
     * Replaced in onCreate by the list passed to newInstance, and used as the spinner adapter's
     * data.
     */
    private ArrayList<ForumResource> resources = new ArrayList<>();
    /**
     * Turns single taps on the dialog background into unfocusForms calls.
     */
    private GestureDetector gestureDetector;

    /**
     * The counters change their views only when this is true; off the main thread, as when
     * doInBackground revalidates, they only compute validity.
     */
    private boolean isOnMainThread() {
        return Thread.currentThread().equals
                (getActivity().getMainLooper().getThread());
    }
    /**
     * Both counter updates run before the && so both counters refresh even when the title is
     * already invalid. The result is returned so the send click and PostForumTask can reuse this
     * as their validation. getDialog is null during the call at the end of onCreateDialog, so then
     * only the counters refresh.
     */
    private boolean updateSubmitButton() {
        boolean validTitle = updateTitleCounter();
        boolean validMessage = updateMessageCounter();
        boolean allValid = validTitle && validMessage && isTargetSelected();
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(allValid);
        }
        return allValid;
    }

    private boolean isTargetSelected() {
        return (targetId > 0);
    }

    /**
     * appId and the resources list travel in a Bundle under "appId" and "resources", which onCreate
     * reads back.
     */
    public static NewForumDialog newInstance(int appId, ArrayList<ForumResource> fromResources) {
        NewForumDialog dialog = new NewForumDialog();
        Bundle args = new Bundle();
        args.putInt("appId", appId);
        args.putParcelableArrayList("resources", fromResources);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Valid lengths are 4 to 50. With ZERO_THRESHOLD = ceil(50 * 0.9) = 45, lengths 0 to 3 show
     * the alert color and are invalid, 4 to 44 are normal and valid, and 45 to 50 show the warn
     * color but stay valid. The counter shows the remaining letters, e.g. 12 typed shows 38.
     */
    private boolean updateTitleCounter() {
        boolean valid = false;
        int I = title.length();
        // Same minimum of 4 that the hint toasts pass to their format strings.
        int warnThreshold = 4;
        int maxToDisplay = MAX_TITLE_LETTERS - I;
        int ZERO_THRESHOLD = (int)Math.ceil(MAX_TITLE_LETTERS * 0.9);
        int colorResId = jp.co.akademia.missionjapanese.R.color.letter_count_alert;
        if (I < warnThreshold || I > MAX_TITLE_LETTERS) {
            colorResId = jp.co.akademia.missionjapanese.R.color.letter_count_alert;
        } else if (I < ZERO_THRESHOLD) {
            valid = true;
            colorResId = jp.co.akademia.missionjapanese.R.color.letter_count_normal;
        } else if (I >= ZERO_THRESHOLD) {
            colorResId = jp.co.akademia.missionjapanese.R.color.letter_count_warn;
            valid = true;
        }
        // Color resources are resolved through ContextCompat before being applied, since
        // setTextColor takes a color value, not a resource id.
        if (isOnMainThread()) {
            titleCounter.setText(String.valueOf(maxToDisplay));
            int realColor = androidx.core.content.ContextCompat.getColor(getContext(), colorResId);
            titleCounter.setTextColor(realColor);
        }
        return valid;
    }

    /**
     * Same rules as the title with a 500 limit: ZERO_THRESHOLD = ceil(450.0) = 450, so 4 to 449
     * letters are normal, 450 to 500 warn, and under 4 invalid; 100 typed shows 400.
     */
    private boolean updateMessageCounter() {
        boolean valid = false;
        int I = message.length();
        int warnThreshold = 4;
        int maxToDisplay = MAX_MESSAGE_LETTERS - I;
        int ZERO_THRESHOLD = (int)Math.ceil(MAX_MESSAGE_LETTERS * 0.9);
        int colorResId = jp.co.akademia.missionjapanese.R.color.letter_count_alert;
        if (I < warnThreshold || I > MAX_MESSAGE_LETTERS) {
            colorResId = jp.co.akademia.missionjapanese.R.color.letter_count_alert;
        } else if (I < ZERO_THRESHOLD) {
            valid = true;
            colorResId = jp.co.akademia.missionjapanese.R.color.letter_count_normal;
        } else if (I >= ZERO_THRESHOLD) {
            colorResId = jp.co.akademia.missionjapanese.R.color.letter_count_warn;
            valid = true;
        }
        if (isOnMainThread()) {
            messageCounter.setText(String.valueOf(maxToDisplay));
            int realColor = androidx.core.content.ContextCompat.getColor(getContext(), colorResId);
            messageCounter.setTextColor(realColor);
        }
        return valid;
    }

    private void setupTitleField(final View dialogView) {
        titleEdit = (EditText) dialogView.findViewById(jp.co.akademia.missionjapanese.R.id.titleEditText);
        // The LengthFilter truncates input past 50 letters, including pasted text.
        InputFilter[] filterArray = new InputFilter[1];
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(MAX_TITLE_LETTERS);
        filterArray[0] = lengthFilter;
        titleEdit.setFilters(filterArray);

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                Log.d(logTag, "title beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                Log.d(logTag, "title onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(logTag, "title afterTextChanged");
                title = editable.toString();
                updateSubmitButton();
            }
        });

        titleCounter = (TextView) dialogView.findViewById(jp.co.akademia.missionjapanese.R.id.titleCounterText);
        // Shows the full allowance before any typing; updateSubmitButton overwrites it with the
        // remaining count.
        titleCounter.setText(String.valueOf(MAX_TITLE_LETTERS));
        // The counter and the info icon show the same toast with the minimum 4 and the maximum.
        titleCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String toastMsg = getResources().getString(jp.co.akademia.missionjapanese.R.string.new_forum_title_hint_length,
                        4, MAX_TITLE_LETTERS);
                Toast.makeText(getContext(), toastMsg, Toast.LENGTH_LONG).show();
            }
        });

        ImageView titleCounterHelp = (ImageView) dialogView.findViewById(jp.co.akademia.missionjapanese.R.id.titleCounterInfoImage);
        titleCounterHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String toastMsg = getResources().getString(jp.co.akademia.missionjapanese.R.string.new_forum_title_hint_length,
                        4, MAX_TITLE_LETTERS);
                Toast.makeText(getContext(), toastMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setupMessageField(final View dialogView) {
        // Set up the same way as the title field, with the 500-letter limit and its own counter
        // and hint.
        messageEdit = (EditText) dialogView.findViewById(jp.co.akademia.missionjapanese.R.id.messageEditText);
        InputFilter[] filterArray = new InputFilter[1];
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(MAX_MESSAGE_LETTERS);
        filterArray[0] = lengthFilter;
        messageEdit.setFilters(filterArray);

        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                Log.d(logTag, "forumMessage beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                Log.d(logTag, "forumMessage onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(logTag, "forumMessage afterTextChanged");
                message = editable.toString();
                updateSubmitButton();
            }
        });

        messageCounter = (TextView) dialogView.findViewById(jp.co.akademia.missionjapanese.R.id.messageCounterText);
        messageCounter.setText(String.valueOf(MAX_MESSAGE_LETTERS));
        messageCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String toastMsg = getResources().getString(jp.co.akademia.missionjapanese.R.string.new_forum_message_hint_length,
                        4, MAX_MESSAGE_LETTERS);
                Toast.makeText(getContext(), toastMsg, Toast.LENGTH_LONG).show();
            }
        });

        ImageView messageCounterHelp = (ImageView) dialogView.findViewById(jp.co.akademia.missionjapanese.R.id.messageCounterInfoImage);
        messageCounterHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String toastMsg = getResources().getString(jp.co.akademia.missionjapanese.R.string.new_forum_message_hint_length,
                        4, MAX_MESSAGE_LETTERS);
                Toast.makeText(getContext(), toastMsg, Toast.LENGTH_LONG).show();
            }
        });
    }
    private void setupTargetSpinner(final View dialogView) {
        targetSpinner = dialogView.findViewById(jp.co.akademia.missionjapanese.R.id.targetSpinner);
        // The adapter is built over the resources list as read in onCreate.
        final ItemSpinnerAdapter adapter = new ItemSpinnerAdapter(getActivity(), resources);

        targetSpinner.setAdapter(adapter);
        targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d(logTag, "target onItemSelected");
                // The chosen item's resource id becomes targetId; an item whose id is not above 0
                // leaves the send button disabled.
                ForumResource f = (ForumResource) adapter.getItem(position);
                targetId = f.getResourceId();
                updateSubmitButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(logTag, "target onNothingSelected");
                // do nothing
            }
        });
    }

    /**
     * Moves focus from the text fields to the root view and hides the soft keyboard. It is called
     * on single taps and from onStop.
     */
    private void unfocusForms() {
        Log.d(logTag, "@ unfocus forms");
        if (dialogView == null) {
            return;
        }
        Log.d(logTag, "do unfocus forms");
        dialogView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dialogView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first argument, 0, is the plain style constant; the theme gives the full-screen
        // look.
        setStyle(0, jp.co.akademia.missionjapanese.R.style.FullScreenDialogStyle);
        // Arguments come from newInstance; without them appId stays 0 and resources stays the
        // empty list.
        if (getArguments() != null) {
            appId = getArguments().getInt("appId");
            resources = getArguments().getParcelableArrayList("resources");
        }
        title = "";
        message = "";
        targetId = -1;
        // The back key and outside touches do not close the dialog; only its buttons or a
        // successful post do.
        setCancelable(false);
        // onDown returns true so the detector keeps following the gesture and can report
        // onSingleTapUp.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                Log.d(logTag, "Single tap on view");
                unfocusForms();
                return true;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(jp.co.akademia.missionjapanese.R.layout.dialog_new_forum, null);
        // Touches reaching the root view go to the gesture detector, so a tap on empty space
        // unfocuses the fields.
        dialogView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if ((view instanceof EditText) || (view instanceof Spinner)) {
                    return false;
                }
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        Toolbar toolbar = (Toolbar) dialogView.findViewById(jp.co.akademia.missionjapanese.R.id.toolbar);
        toolbar.setTitle(jp.co.akademia.missionjapanese.R.string.new_forum_dialog_title);

        // These must run before updateSubmitButton below, because they assign the counter views
        // and EditTexts that it uses.
        setupTitleField(dialogView);
        setupMessageField(dialogView);
        setupTargetSpinner(dialogView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // The positive listener is null here because onShow installs the real handler. The
        // negative button keeps the default behavior, which closes the dialog.
        builder.setPositiveButton(jp.co.akademia.missionjapanese.R.string.new_forum_action_send, null);
        builder.setNegativeButton(jp.co.akademia.missionjapanese.R.string.cancel, null);

        AlertDialog dialog = builder.create();
        // 重写点击按钮事件,达到输入信息有效性判断后再自动dismiss的效果
        final Dialog dialog1 = dialog;
        // getButton gives the button only once the dialog is shown. Setting its OnClickListener
        // replaces the default handler that always closes the dialog, so invalid input keeps it
        // open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positive = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE);
                Log.d(logTag, "re-set on click listener on positive");
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Revalidates at click time and stops silently on invalid input.
                        boolean valid = updateSubmitButton();
                        if (!valid) {
                            return;
                        }
                        // Only the confirmation's positive button posts; cancelling it closes just
                        // the confirmation and leaves the form filled in.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(jp.co.akademia.missionjapanese.R.string.new_forum_confirm_title)
                                .setMessage(jp.co.akademia.missionjapanese.R.string.new_forum_confirm_message)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(jp.co.akademia.missionjapanese.R.string.new_forum_confirm_action_create, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        postForum();
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).show();
                    }
                });

            }
        });
        // Sets the first state: with empty title and message both counters show their full limits
        // in the alert color.
        updateSubmitButton();
        return dialog;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard when the dialog stops being visible.
        unfocusForms();
    }

    private void postForum() {
        // Each confirmation starts a new task; the empty String array is the task's unused
        // parameter list.
        new PostForumTask(this).execute(new String[0]);
    }

    private static class PostForumTask extends AsyncTaskCoroutine<String, String> {
        /**
         * Weak, so a running task does not keep the dialog alive; each callback gets it again
         * before use.
         */
        WeakReference<NewForumDialog> activityRef;

        PostForumTask(NewForumDialog context) { activityRef = new WeakReference<>(context);}

        @Override
        protected void onPreExecute() {
            if (activityRef.get().getActivity() == null) return;


        }

        @Override
        protected String doInBackground(String... strings) {
            NewForumDialog dialog = activityRef.get();
            // A null result leaves the dialog open, since onPostExecute acts only on "Done".
            if (dialog.getActivity() == null) return null;

            // Revalidates with the current field values; off the main thread this only computes
            // validity and leaves the views alone.
            boolean valid = dialog.updateSubmitButton();
            if (!valid) return null;

            // make post request
            String finalUrl = AppUtils.apiV2Url(dialog.appId, "/group_forums.json");
            HttpUrl url = HttpUrl.get(finalUrl).newBuilder().build();

            Log.d("NewForum::PostForum", "Source URL: " + url.toString());

            FormBody.Builder formBuilder = new FormBody.Builder();
            // The server receives the target as resource_id and the text as the forum[title] and
            // forum[message] form fields.
            formBuilder.add("resource_id", String.valueOf(dialog.targetId));
            formBuilder.add("forum[title]", dialog.title);
            formBuilder.add("forum[message]", dialog.message);
            FormBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("apikey", AppPreferences.getApiKey(dialog.getActivity()))
                    .post(formBody)
                    .build();

            try {
                // The whole response body is read as a string and parsed as a JSON object; text
                // that is not JSON throws JSONException and ends in "Error".
                String resultStr = ApiClient.getInstance().getHttpClient().newCall(request).execute().body().string();
                JSONObject responseJsonObject = new JSONObject(resultStr);
                Log.d("NewForum::PostForum", "Result String: " + resultStr);
                // getBoolean throws JSONException when "success" is missing or not a boolean,
                // which also gives "Error".
                boolean success = responseJsonObject.getBoolean("success");
                // Stays empty when the response has no data key, so the JSON check below is
                // skipped.
                String data = "";
                if (responseJsonObject.has("data")) {
                    data = responseJsonObject.getString("data");
                }
                Log.d("NewForum::PostForum", "Success: " + String.valueOf(success));
                Log.d("NewForum::PostForum", "Data: " + data);

                // A false success skips the return and falls through to "Error".
                if (success) {
                    // only checks that the returned data, when present, is valid JSON
                    if (!data.isEmpty()) {
                        new JSONObject(data);
                    }

                    return "Done";
                }

            } catch (IOException ex) {
                Log.e("NewForum::PostForum", "IOException = " + ex.getLocalizedMessage());
                ex.printStackTrace();
            } catch (JSONException ex) {
                Log.e("NewForum::PostForum", "JSONException = " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }

            // Reached on a false success or either exception; the dialog stays open so the user
            // can retry.
            return "Error";
        }

        @Override
        protected void onPostExecute(String result) {
            NewForumDialog dialog = activityRef.get();
            // The weak reference may be cleared, or the fragment detached, by the time the request
            // finishes.
            if (dialog == null || dialog.getActivity() == null) return;

            if ("Done".equals(result)) {
                // Dismisses the dialog, then reloads the list only when the target fragment is a
                // ForumListFragment.
                dialog.getDialog().dismiss();
                // 立即刷新列表界面
                if (dialog.getTargetFragment() instanceof ForumListFragment) {
                    ForumListFragment fragment = (ForumListFragment) dialog.getTargetFragment();
                    fragment.reloadForums();
                }

            }
        }

    }
}
