/*
 * Lets the user join a group by typing a group name and a pass phrase, or by scanning a QR code,
 * and asks the server whether that group exists before opening it. The join button starts
 * GroupExistenceTask. The task copies both fields, queries the existence endpoint off the UI
 * thread and hands the reply message to onPostExecute. Only the reply "Next" leads to
 * showGroupTerm, and any other reply becomes a toast. QR results arrive through the listener,
 * which either fills the form and presses join or keeps the values for onResume. onStart may offer
 * or open the scanner, and onResume and onPause swap the host TopActivity's title and tab bar
 * while the form is showing.
 */
package app.group;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import api.ApiClient;
import app.binding.GroupJoinFragmentBinding;
import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.UiExtensionsKt;
import app.dialogs.ConfirmDialogFragment;

import com.talnenia.android.japaneseexercise.top.TopActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import org.json.JSONException;
import org.json.JSONObject;

import support.AsyncTaskCoroutine;

import jp.co.akademia.missionjapanese.R;

public final class GroupJoinFragment extends Fragment {
    private String pendingName;
    private String pendingPhrase;
    private GroupJoinFragmentBinding binding;
    /**
     * Snackbar from the latest join press. The task reaches it through getSnackbar when its result
     * arrives, so a later press replaces the reference the task will dismiss.
     */
    private Snackbar snackbar;
    /**
     * When isAdded() is true, a QR result fills the form and presses join at once. Otherwise it waits
     * in pendingName and pendingPhrase until onResume.
     */
    private QrResultListener listener = new QrResultListener() {
        @Override
        public void onResult(String name, String phrase) {
            if (GroupJoinFragment.this.isAdded()) {
                Activity activity = GroupJoinFragment.this.getActivity();
                if (activity != null) {
                    GroupJoinFragment fragment = GroupJoinFragment.this;
                    // setText and performClick are posted to the UI thread because onResult may be
                    // called from another thread; performClick runs onJoinClicked, whose task
                    // copies these new texts.
                    activity.runOnUiThread(() -> {
                        fragment.requireBinding().groupNameEditText.setText(UiExtensionsKt.toEditable(name));
                        fragment.requireBinding().phraseEditText.setText(UiExtensionsKt.toEditable(phrase));
                        // A scanned code starts the existence check with no further tap, even
                        // while the button is disabled because the name field was empty.
                        fragment.requireBinding().joinButton.performClick();
                    });
                }
            } else {
                // Kept until onResume fills in the form.
                GroupJoinFragment.this.pendingName = name;
                GroupJoinFragment.this.pendingPhrase = phrase;
            }
        }
    };
    /**
     * Both flags are false until a caller uses the setters, and only onStart reads them.
     */
    private boolean qrSuggestionShown;
    private boolean showQrOnResume;

    public final Snackbar getSnackbar() {
        return this.snackbar;
    }

    public final QrResultListener getListener() {
        return this.listener;
    }

    public final void setShowQrOnResume(boolean showQrOnResume2) {
        this.showQrOnResume = showQrOnResume2;
    }

    public final void setQrSuggestionShown(boolean qrSuggestionShown2) {
        this.qrSuggestionShown = qrSuggestionShown2;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items that the activity or other fragments added, so the bar shows only this
        // menu's QR action.
        menu.clear();
        inflater.inflate(R.menu.menu_group_join, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = GroupJoinFragmentBinding.inflate(inflater, container, false);
        return requireBinding().getRootView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.binding = null;
    }

    private final GroupJoinFragmentBinding requireBinding() {
        return this.binding;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The scanner opens only on a device reporting some camera; without one a toast is shown
        // and nothing opens. Either way the item is passed on to super.
        if (item.getItemId() == R.id.action_qr_read) {
            if (requireContext().getPackageManager().hasSystemFeature("android.hardware.camera.any")) {
                showQrScanner();
            } else {
                Toast.makeText(getContext(), R.string.toast_message_group_join_no_camera, Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked and the QR action never appears.
        setHasOptionsMenu(true);
        GroupJoinFragmentBinding binding2 = requireBinding();
        // The button starts disabled and is enabled by GroupNameChangeHandler once the name has
        // text; the phrase is never checked, so an empty phrase can be sent.
        binding2.joinButton.setEnabled(false);
        binding2.joinButton.setOnClickListener(clicked -> onJoinClicked(this, view, clicked));
        EditText editText = binding2.groupNameEditText;
        // setOnTextChanged calls the handler's invoke with the new text after each edit.
        UiExtensionsKt.setOnTextChanged(editText, new GroupNameChangeHandler(binding2));
        requireActivity().setTitle(getString(R.string.title_group_join));
    }

    private static final void onJoinClicked(GroupJoinFragment fragment, View view, View clicked) {
        // Name and phrase are copied when the task is built, so edits made during the search don't
        // change the request. The searching snackbar stays up until the task's result handler
        // dismisses it. The button stays disabled until the search returns.
        fragment.requireBinding().joinButton.setEnabled(false);
        // The task is built before the snackbar is made, so its constructor reads the fields
        // first; it keeps only a weak reference to this fragment.
        new GroupExistenceTask(fragment).execute(new String[0]);
        fragment.snackbar = Snackbar.make(view, R.string.snackbar_message_group_join_searching, -2);
        Snackbar snackbar2 = fragment.snackbar;
        snackbar2.show();
    }

    private final void showGroupTerm(Group group) {
        Fragment fragment = new GroupFragment();
        Bundle args = new Bundle();
        // GroupFragment receives the group parsed by the task, as a Serializable under the key
        // "group".
        args.putSerializable("group", group);
        fragment.setArguments(args);
        // The form is replaced and the change is put on the back stack as "GROUP_TERM", so going
        // back returns to the join form. It also goes ahead after the state was saved.
        getParentFragmentManager().beginTransaction().setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.pop_enter, R.animator.pop_exit).replace(R.id.content, fragment).addToBackStack("GROUP_TERM").commitAllowingStateLoss();
    }

    private final boolean hasQrScanner() {
        // Searches only the parent manager, which is where showQrScanner adds the scanner.
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            if (fragment instanceof GroupQrJoinFragment) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there is no activity and Unit otherwise; the caller in onStart ignores the
     * value.
     */
    private final Unit showQrSuggestDialog() {
        FragmentActivity it = getActivity();
        if (it == null) {
            return null;
        }
        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment(it);
        confirmDialogFragment.setTitleRes(R.string.dialog_group_join_qr_suggest_title);
        confirmDialogFragment.setMessageRes(R.string.dialog_group_join_qr_suggest_message);
        confirmDialogFragment.setListener(new ConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onNegative(DialogInterface dialog, int which) {
            }

            @Override
            public void onPositive(DialogInterface dialog, int which) {
                showQrScanner();
            }
        });
        confirmDialogFragment.setButtonTexts(it.getString(R.string.dialog_group_join_qr_action_use), it.getString(android.R.string.cancel));
        // Not cancelable, so the user must pick: the use button opens the scanner and cancel does
        // nothing.
        confirmDialogFragment.setCancelable(false);
        confirmDialogFragment.show(getChildFragmentManager(), "dialog");
        return Unit.INSTANCE;
    }

    private final void showQrScanner() {
        if (!hasQrScanner()) {
            // The scanner is added over the form rather than replacing it, so the typed values
            // stay underneath, and back removes it through "GROUP_QR". The hasQrScanner check
            // stops a repeated tap from stacking a second scanner.
            getParentFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down).add(R.id.content, new GroupQrJoinFragment()).addToBackStack("GROUP_QR").commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity host = getActivity();
        TopActivity topActivity;
        if (host instanceof TopActivity) {
            topActivity = (TopActivity) host;
        } else {
            topActivity = null;
        }
        // Only a TopActivity host gets the title and tab-bar changes; any other host is left
        // untouched.
        ActionBar supportActionBar = topActivity != null ? topActivity.getSupportActionBar() : null;
        if (supportActionBar != null) {
            supportActionBar.setTitle(getString(R.string.title_group_join));
        }
        if (topActivity != null) {
            // onResume hides the tab navigation and sets the join title. onPause restores both.
            topActivity.getTabNavigation().setVisibility(View.INVISIBLE);
        }
        // Replays a QR result that arrived while isAdded() was false. It runs only when both a name and
        // a phrase were kept.
        if (UiExtensionsKt.isNotEmpty(this.pendingName) && this.pendingPhrase != null) {
            requireBinding().groupNameEditText.setText(UiExtensionsKt.toEditable(this.pendingName));
            requireBinding().phraseEditText.setText(UiExtensionsKt.toEditable(this.pendingPhrase));
            // performClick takes the same path as a tap: it disables the button, starts the task
            // and shows the searching snackbar.
            requireBinding().joinButton.performClick();
            this.pendingName = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // qrSuggestionShown changes only through its setter, so the suggestion dialog appears on
        // every onStart until a caller sets it.
        if (!this.qrSuggestionShown && requireContext().getPackageManager().hasSystemFeature("android.hardware.camera.any") && !hasQrScanner()) {
            showQrSuggestDialog();
        }
        // showQrOnResume is read here in onStart, not in onResume. It stays set until a caller
        // clears it, so each later onStart opens the scanner again if none is present. If both
        // flags allow it, the dialog and the scanner can appear in the same onStart.
        if (this.showQrOnResume && requireContext().getPackageManager().hasSystemFeature("android.hardware.camera.any") && !hasQrScanner()) {
            showQrScanner();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity host = getActivity();
        TopActivity topActivity = null;
        if (host instanceof TopActivity) {
            topActivity = (TopActivity) host;
        }
        if (topActivity != null) {
            // Sets the groups title rather than whatever title was there before onResume.
            topActivity.getTabNavigation().setVisibility(View.VISIBLE);
            ActionBar actionBar = topActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(topActivity.getString(R.string.title_groups));
            }
        }
    }

    private static final class GroupExistenceTask extends AsyncTaskCoroutine<String, String> {
        public static final Companion Companion = new Companion(null);
        /**
         * Set in doInBackground. onPostExecute uses it only when the result is "Next", although it
         * can also be filled when status is false.
         */
        private Group group;
        /**
         * Weak, so a running request does not keep a closed fragment alive; both background and
         * result steps check it for null.
         */
        private WeakReference<GroupJoinFragment> fragmentRef;
        private String groupName;
        private String groupPhrase;

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }

        public GroupExistenceTask(GroupJoinFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
            // The constructor runs on the thread that builds the task, the UI thread in
            // onJoinClicked, so the fields are read there and never from the background.
            this.groupName = fragment.requireBinding().groupNameEditText.getText().toString();
            this.groupPhrase = fragment.requireBinding().phraseEditText.getText().toString();
        }

        private static final void dismissSnackbar(GroupJoinFragment fragment) {
            Snackbar snackbar = fragment.getSnackbar();
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            GroupJoinFragment fragment = this.fragmentRef.get();
            // A context is needed for the API key, so without a fragment or an activity no request
            // is made and "" is returned.
            if (fragment == null) {
                return "";
            }
            if (fragment.getActivity() == null) {
                return "";
            }
            String apiUrl = AppUtils.apiV2Url(null, "/groups/exists");
            okhttp3.HttpUrl parsedUrl = okhttp3.HttpUrl.parse(apiUrl);
            if (parsedUrl == null) {
                return "";
            }
            // OkHttp percent-encodes both values, so a name or phrase with spaces or & is sent
            // intact.
            okhttp3.HttpUrl httpUrl = parsedUrl.newBuilder().addQueryParameter("name", this.groupName).addQueryParameter("phrase", this.groupPhrase).build();
            if (httpUrl == null) {
                return "";
            }
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(httpUrl);
            String apiKey = AppPreferences.getApiKey(fragment.requireContext());
            okhttp3.Request request = builder.addHeader("apikey", apiKey).build();
            // Returned when the body has no "message" key, and also after an IOException or
            // JSONException, because both catch blocks fall through to the return.
            String message = "Server error occurred!";
            try {
                okhttp3.ResponseBody body = ApiClient.getInstance().getClient().newCall(request).execute().body();
                JSONObject jObject = new JSONObject(body.string());
                if (jObject.has("message")) {
                    String string = jObject.getString("message");
                    message = string;
                }
                // Example: {"success":true,"result":{"group":{...}},"status":true} gives "Next".
                // With success true and status false the group is still parsed, but the server's
                // message, or the default, is returned and shown as a toast.
                if (jObject.has("success") && jObject.getBoolean("success") && jObject.has("result")) {
                    JSONObject jGroup = jObject.getJSONObject("result").getJSONObject("group");
                    this.group = new Group(jGroup);
                    if (jObject.has("status") && jObject.getBoolean("status")) {
                        message = "Next";
                    }
                }
            } catch (IOException ex) {
                Log.e("Group::GetGrpExistence", "IOException = " + ex.getLocalizedMessage());
                ex.printStackTrace();
            } catch (JSONException ex2) {
                Log.e("Group::GetGrpExistence", "JSONException = " + ex2.getLocalizedMessage());
                ex2.printStackTrace();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            GroupJoinFragment it = this.fragmentRef.get();
            if (it != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                // The dismissal is posted to the main looper half a second later, even when the
                // fragment is no longer added.
                handler.postDelayed(() -> dismissSnackbar(it), 500L);
                if (!it.isAdded()) {
                    return;
                }
                // While the fragment is added, any result other than "Next" is shown as a toast,
                // word for word, including "" when there was no activity.
                if (!"Next".equals(result)) {
                    // After a failed check the button comes back only if the name still has text,
                    // the same rule GroupNameChangeHandler applies.
                    it.requireBinding().joinButton.setEnabled(it.requireBinding().groupNameEditText.length() > 0);
                    Toast.makeText(it.getContext(), result, Toast.LENGTH_LONG).show();
                    return;
                }
                // On "Next" the button stays disabled while GroupFragment replaces the form.
                it.showGroupTerm(this.group);
            }
        }
    }

    /**
     * Kotlin Function1 given to setOnTextChanged. invoke casts its argument to String and enables
     * the join button exactly when the name is non-empty.
     */
    static final class GroupNameChangeHandler extends Lambda implements Function1 {
        final GroupJoinFragmentBinding binding;

        GroupNameChangeHandler(GroupJoinFragmentBinding groupJoinFragmentBinding) {
            super(1);
            this.binding = groupJoinFragmentBinding;
        }

        public final void onNameChanged(String it) {
            this.binding.joinButton.setEnabled(it.length() > 0);
        }

        @Override
        public Object invoke(Object p1) {
            onNameChanged((String) p1);
            return Unit.INSTANCE;
        }
    }
}
