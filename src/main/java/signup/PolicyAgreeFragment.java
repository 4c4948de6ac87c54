/*
 * Shows the privacy policy fetched from the server and lets the user agree to it or decline it.
 * onStart runs FetchPolicyTask, which fills the text, stores the policy version and enables the
 * agree button. Agreeing runs SendAgreeTask, which posts that version and pops the back stack on
 * HTTP 200. Declining opens a dialog whose negative button runs CheckProfileTask, and Back shows a
 * toast and a dialog whose negative button runs LogoutTask. Both of those tasks open MainActivity
 * when the server reports success. All four tasks hold weak references, and callbacks check for
 * null before touching views.
 */
package signup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.OnBackPressedDispatcherKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import api.ApiClient;

import support.AsyncTaskCoroutine;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.binding.PolicyAgreementFragmentBinding;

import kotlin.Unit;

import com.talnenia.android.japaneseexercise.MJApp;
import com.talnenia.android.japaneseexercise.start.MainActivity;

import app.core.AppPreferences;
import app.core.AppUtils;

import app.dialogs.ConfirmDialogFragment;

import jp.co.akademia.missionjapanese.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class PolicyAgreeFragment extends Fragment {

    /**
     * Set in onCreateView and set back to null in onDestroyView.
     */
    private PolicyAgreementFragmentBinding binding;

    /**
     * Starts as "" and is overwritten by FetchPolicyTask on its worker; SendAgreeTask sends it as
     * the "version" form field, so a failed fetch leaves the previous or empty value.
     */
    private String policyVersion;

    /**
     * Set by the dialogs' negative buttons or by outside callers of setCallback; only the most
     * recent value is run, in onDestroy.
     */
    private Function0<Unit> callback;

    public PolicyAgreeFragment() {
        super();

        this.policyVersion = "";
    }

    /**
     * After onDestroyView this returns null, so code running after the view is gone gets null here.
     */
    private PolicyAgreementFragmentBinding requireBinding() {

        final PolicyAgreementFragmentBinding binding = this.binding;

        return binding;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.binding = PolicyAgreementFragmentBinding.inflate(
            inflater,
            container,
            false
        );

        return this.binding != null ? this.binding.getRoot() : null;
    }

    /**
     * Each click starts its own SendAgreeTask; the anchor view is not used.
     */
    private static void onAgreeClicked(PolicyAgreeFragment fragment, View anchor){

        final SendAgreeTask task = new SendAgreeTask(fragment);

        // The empty array is passed only to satisfy the varargs signature; doInBackground ignores
        // its parameters.
        task.execute(new String[0]);
    }

    private static void onDisagreeClicked(PolicyAgreeFragment fragment, View anchor){

        fragment.showDisagreeDialog();
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState){

        super.onViewCreated(view, savedInstanceState);

        // Disabled until FetchPolicyTask.onPostExecute runs, so agreeing cannot happen before a fetch attempt
        // has finished. onPostExecute enables it even when the fetch failed and the text is empty.
        this.requireBinding().policyAgreeButton.setEnabled(false);

        final PolicyAgreeFragment self = this;

        this.requireBinding().policyAgreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View anchor) {

                onAgreeClicked(self, anchor);
            }
        });

        this.requireBinding().policyDisagreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View anchor) {

                onDisagreeClicked(self, anchor);
            }
        });
    }

    private void showCancelBackDialog() {

        final ConfirmDialogFragment dialog = new ConfirmDialogFragment(this.requireContext());

        dialog.setTitleRes(R.string.policy_agree_fragment_dialog_title_on_cancel_back);
        dialog.setMessageRes(R.string.policy_agree_fragment_dialog_message_on_cancel_back);

        final String labelPositive   = this.getString(android.R.string.ok);
        final String labelNegative = this.getString(android.R.string.cancel);

        dialog.setButtonTexts(labelPositive, labelNegative);

        // Back presses and outside touches cannot dismiss this dialog, unlike the disagree dialog,
        // so the user must pick one of the two buttons.
        dialog.setCancelable(false);

        dialog.setListener(new ConfirmDialogFragment.ConfirmListener() {

            @Override
            public void onPositive(DialogInterface dialog, int whichButton) {

                if(dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onNegative(DialogInterface dialog, int whichButton) {

                // Stored before the request starts so that onDestroy runs it later; both callback
                // instances do nothing.
                PolicyAgreeFragment.this.setCallback(CancelBackCallback.INSTANCE);

                // requireActivity throws IllegalStateException if the fragment is no longer
                // attached when the button is pressed.
                final FragmentActivity activity = PolicyAgreeFragment.this.requireActivity();

                // The task gets the activity rather than the fragment, so it can start
                // MainActivity and finish the activity after this fragment is gone.
                final LogoutTask task = new LogoutTask(activity);

                task.execute(new String[0]);
            }
        });

        dialog.show(this.getParentFragmentManager(), "dialog");
    }

    private void showDisagreeDialog() {

        final ConfirmDialogFragment dialog = new ConfirmDialogFragment(this.requireContext());

        dialog.setTitleRes(R.string.policy_agree_fragment_dialog_title_disagree);
        dialog.setMessageRes(R.string.policy_agree_fragment_dialog_message_disagree);

        final String labelPositive   = this.getString(android.R.string.ok);
        final String labelNegative = this.getString(android.R.string.cancel);

        dialog.setButtonTexts(labelPositive, labelNegative);

        // Cancelable, so Back or an outside touch closes it without running either listener.
        dialog.setCancelable(true);

        dialog.setListener(new ConfirmDialogFragment.ConfirmListener() {

            @Override
            public void onPositive(DialogInterface dialog, int whichButton) {

                if(dialog != null){
                    dialog.dismiss();
                }
            }

            @Override
            public void onNegative(DialogInterface dialog, int whichButton) {

                PolicyAgreeFragment.this.setCallback(DisagreeCallback.INSTANCE);

                final FragmentActivity activity = PolicyAgreeFragment.this.requireActivity();

                // Sends the stored username to the profile endpoint as a DELETE; a success
                // response clears the session and returns to MainActivity.
                final CheckProfileTask task = new CheckProfileTask(activity);

                task.execute(new String[0]);
            }
        });

        dialog.show(this.getParentFragmentManager(), "dialog");
    }

    public final void setCallback(Function0<Unit> callback) {

        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final OnBackPressedDispatcher dispatcher = this.requireActivity().getOnBackPressedDispatcher();

        // Passing this fragment as the lifecycle owner makes the dispatcher use the callback only
        // while the fragment is started and drop it on destroy. Being enabled, it takes every Back
        // press during that time, so the default back action does not run.
        final boolean enabled = true;

        final PolicyAgreeFragment self = this;

        // Back presses show a toast and then the cancel dialog.
        final class BackPressedHandler extends Lambda implements Function1 {

            BackPressedHandler() {
                super(1);
            }

            /**
             * The callback argument is ignored and never disabled, so each Back press repeats the
             * toast and opens another dialog.
             */
            public final void handleBack(OnBackPressedCallback callback) {

                final Toast toast;
                toast = Toast.makeText(
                    self.requireContext(),
                    R.string.policy_agree_fragment_toast_message_cannot_back,
                    Toast.LENGTH_LONG
                );

                toast.show();

                self.showCancelBackDialog();
            }

            @Override
            public Object invoke(Object obj) {

                this.handleBack((OnBackPressedCallback) obj);

                return Unit.INSTANCE;
            }
        }

        final BackPressedHandler callback = new BackPressedHandler();

        // Kotlin extension from androidx activity that wraps the lambda in an
        // OnBackPressedCallback bound to the given lifecycle owner.
        OnBackPressedDispatcherKt.addCallback(
            dispatcher,
            this,
            enabled,
            callback
        );
    }

    @Override
    public void onStart() {

        super.onStart();

        // Runs on every onStart call, so both the policy text and policyVersion are fetched again each
        // time.
        final FetchPolicyTask task = new FetchPolicyTask(this);

        task.execute(new String[0]);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Runs after super.onDestroy; if no negative dialog button was pressed and nobody called
        // setCallback, nothing runs.
        final Function0<Unit> callback = this.callback;

        if (callback != null) {

            callback.invoke();
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Cleared so that late task callbacks see null from requireBinding and skip their view
        // updates.
        this.binding = null;
    }

    /**
     * Fetches the policy text; doInBackground returns "" when the fragment or its context is gone, the URL does
     * not parse, or the request or JSON parsing fails.
     */
    private static final class FetchPolicyTask extends AsyncTaskCoroutine<String,String> {

        /**
         * Does not keep the fragment reachable; get returns null after it is collected, and both
         * methods then stop early.
         */
        private WeakReference<PolicyAgreeFragment> fragmentRef;

        public static final PolicyTaskCompanion companion = new PolicyTaskCompanion(null);

        public FetchPolicyTask(PolicyAgreeFragment fragment) {
            super();

            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... params) {

            final PolicyAgreeFragment fragment = this.fragmentRef.get();

            if (fragment == null) {
                return "";
            }

            // getActivity is null once the fragment is detached, which also ends the task with an
            // empty result.
            final Context context = fragment.getActivity();

            if (context == null) {
                return "";
            }

            String content = "";

            // The locale query parameter is fixed to ja, whatever the device language.
            String url = AppUtils.apiUrl("about/privacy?locale=ja");

            final HttpUrl.Companion httpUrlBuilder = HttpUrl.Companion;

            final HttpUrl httpUrl = httpUrlBuilder.parse(url);

            if(httpUrl != null) {

                httpUrl.newBuilder().build();

                final ApiClient mjClient = ApiClient.getInstance();

                final Request request = new Request.Builder()
                    .url(httpUrl)
                    .build();

                try {

                    // execute blocks this thread until the response arrives or an IOException is
                    // thrown.
                    ResponseBody response = mjClient.getClient()
                        .newCall(request)
                        .execute()
                        .body();

                    String body = response.string();
                    JSONObject jObject = new JSONObject(body);

                    // The text is assigned before the version is read. If "body" is present but
                    // "version" is missing, getString throws after content is set, so the text is
                    // still shown while policyVersion keeps its old value.
                    content = jObject.getString("body");
                    fragment.policyVersion = jObject.getString("version");

                } catch (IOException e) {

                    Log.e("SignupTerm::GetPolicy", "IOException = " + e.getLocalizedMessage());

                    e.printStackTrace();
                } catch (JSONException e) {

                    Log.e("SignupTerm::GetPolicy", "JSONException = " + e.getLocalizedMessage());

                    e.printStackTrace();
                }
            }

            return content;
        }

        @Override
        protected void onPostExecute(String content) {

            final PolicyAgreeFragment fragment = this.fragmentRef.get();

            if(fragment == null){
                return;
            }

            // Null when the view was destroyed while the request ran; the text and button are then
            // left alone.
            final PolicyAgreementFragmentBinding binding = fragment.requireBinding();

            if (binding == null) {
                return;
            }

            binding.policyTextView.setText(content);
            // Enabled after every completed fetch, so a later click can send whatever
            // policyVersion holds at that time.
            binding.policyAgreeButton.setEnabled(true);
        }

        public static final class PolicyTaskCompanion      {

            private PolicyTaskCompanion()                  {}

            public PolicyTaskCompanion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    /**
     * doInBackground returns the HTTP status. It returns -1 when the fragment is gone or the URL does not
     * parse, and 0 when the request throws IOException.
     */
    private static final class SendAgreeTask extends AsyncTaskCoroutine<String,Integer> {

        private WeakReference<PolicyAgreeFragment> fragmentRef;

        public static final SendAgreeTaskCompanion companion = new SendAgreeTaskCompanion(null);

        public SendAgreeTask(PolicyAgreeFragment fragment) {
            super();

            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Integer doInBackground(String... params) {

            final PolicyAgreeFragment fragment = this.fragmentRef.get();

            if (fragment == null) {
                return -1;
            }

            // The null first argument is passed through to AppUtils.apiV2Url as is.
            final String url    = AppUtils.apiV2Url(null, "/about/privacy/agree");
            final HttpUrl.Companion builder = HttpUrl.Companion;

            final HttpUrl httpUrl = builder.parse(url);

            if(httpUrl != null) {

                httpUrl.newBuilder().build();

                // Form field "version" comes from the last fetch; the agree button stays disabled
                // until a fetch has finished.
                final FormBody formBody = new FormBody.Builder()
                    .add("version", fragment.policyVersion).build();

                final ApiClient mjClient = ApiClient.getInstance();
                // The API key is read with the application context, so it does not depend on the
                // fragment still being attached.
                final Request request = new Request.Builder()
                    .url(httpUrl)
                    .addHeader("apikey", AppPreferences.getApiKey(MJApp.getAppContext())).post(formBody).build();

                // Stays 0 when the request fails.
                int code = 0;

                // Try-with-resources closes the response after the status code is read; the body
                // is never read.
                try (Response response = mjClient.getClient()
                        .newCall(request)
                        .execute()) {

                    // Any HTTP status is returned unchanged. For example, 401 comes back as 401
                    // and onPostExecute shows the error toast.
                    code = response.code();

                } catch (IOException e) {

                    Log.e("SignupTerm::SendAgree", "IOException = " + e.getLocalizedMessage());
                }

                return code;
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer code) {

            final PolicyAgreeFragment fragment = this.fragmentRef.get();

            if(fragment == null){
                return;
            }

            // Anything but 200 shows the server-error toast and stops here, including the -1 and 0
            // results from doInBackground.
            if(code == null || code != 200) {

                final Context context = fragment.getActivity();

                if(context != null) {

                    final String message = context.getString(R.string.policy_agree_fragment_toast_message_server_error);
                    final Toast toast    = Toast.makeText(fragment.getContext(), message, Toast.LENGTH_SHORT);

                    toast.show();
                }

                return;
            }

            final FragmentActivity activity   = fragment.getActivity();

            if (activity != null) {
                // Only a 200 reaches this line; popping the activity's back stack takes the user
                // away from the policy screen.
                activity.getSupportFragmentManager().popBackStack();
            }
        }

        public static final class SendAgreeTaskCompanion     {

            private SendAgreeTaskCompanion()                 {}

            public SendAgreeTaskCompanion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    /**
     * success and message are set in doInBackground and read in onPostExecute. success defaults to false, so any failed
     * request or parse leaves the user on this screen.
     */
    private static final class LogoutTask extends AsyncTaskCoroutine<String,String> {

        /**
         * A weak reference, so getActivity returns null once the activity has been collected.
         */
        private final WeakReference<FragmentActivity> activityRef;
        /**
         * Written on the worker in doInBackground and read in onPostExecute; it stays false unless
         * the JSON says otherwise.
         */
        private boolean success;
        private String message;

        public LogoutTask(FragmentActivity  activity ) {
            super();

            this.activityRef = new WeakReference<>(activity);
        }

        private Activity getActivity() {

            final FragmentActivity acitvity = this.activityRef.get();

            return ((Activity) acitvity);
        }

        @Override
        protected String doInBackground(String... params) {

            final FormBody formBody = new FormBody.Builder()
                .build();

            // Unlike the other requests here, the endpoint is a fixed absolute URL rather than one
            // built by AppUtils.
            final String url    ="https://service.example/api/v1/logout";

            final ApiClient mjClient = ApiClient.getInstance();
            // Sends a DELETE with an empty form body, authenticated by the stored API key.
            final Request request = new Request.Builder()
                .url(url)
                .addHeader("apikey", AppPreferences.getApiKey(this.getActivity())).delete(formBody).build();

            try {

                ResponseBody response = mjClient.getClient()
                    .newCall(request)
                    .execute()
                    .body();

                if (response != null) {

                    String body = response.string();
                    JSONObject jObject = new JSONObject(body);

                    // getBoolean throws JSONException when "success" is missing or not boolean, so
                    // success stays false in that case.
                    this.success = jObject.getBoolean("success");

                    // message_code is optional and is stored only when present, whatever the
                    // success flag says.
                    if (jObject.has("message_code")) {
                        this.message = jObject.getString("message_code");
                        Log.d("Message Code: ",  message != null?this.message:"");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The return value is fixed; onPostExecute decides only from success and message.
            return "Done";
        }

        @Override
        protected void onPostExecute(String content) {

            if (this.success) {
                // On success the session is cleared before MainActivity starts and the current
                // activity finishes.
                MJApp.Companion.clearSession();

                Intent intent = new Intent(this.getActivity(), MainActivity.class);

                getActivity().startActivity(intent);
                getActivity().finish();
            }
            // The toast shows the raw message_code and is independent of success. For example,
            // success false with message_code "x" shows only the toast and stays on screen.
            if (message != null && message.length() != 0) {
                Toast.makeText(getActivity(),this.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Unlike LogoutTask, it starts MainActivity and finishes the activity from inside doInBackground itself.
     */
    private static final class CheckProfileTask extends AsyncTaskCoroutine<String,String> {

        private final WeakReference<FragmentActivity> activityRef;
        /**
         * Set and checked inside doInBackground only; no onPostExecute reads it.
         */
        private boolean success;

        public CheckProfileTask(FragmentActivity activity) {
            super();

            this.activityRef = new WeakReference<>(activity);
        }

        private Activity getActivity() {

            final FragmentActivity acitvity = this.activityRef.get();

            return ((Activity) acitvity);
        }

        @Override
        protected String doInBackground(String... params) {

            final FormBody.Builder builder = new FormBody.Builder();

            final String username = AppPreferences.getUsername(this.getActivity());

            // A missing username is sent as an empty "username" field instead of leaving the field
            // out.
            final FormBody formBody = builder.add("username", username == null ? "" : username).build();
            final String url = AppUtils.apiV2Url(null, "/profile");
            final ApiClient mjClient = ApiClient.getInstance();

            // Sent as a DELETE carrying the username form and the stored API key.
            final Request request = new Request.Builder()
                .url(url)
                .addHeader("apikey", AppPreferences.getApiKey(this.getActivity())).delete(formBody).build();

            try {

                ResponseBody response = mjClient.getClient()
                    .newCall(request)
                    .execute()
                    .body();

                if (response != null) {

                    String body = response.string();
                    JSONObject jObject = new JSONObject(body);

                    // A missing or non-boolean "success" throws JSONException, which is caught
                    // below, so nothing is cleared or started.
                    this.success = jObject.getBoolean("success");

                    if (this.success) {

                        MJApp.Companion.clearSession();

                        Intent intent;
                        intent = new Intent(this.getActivity(), MainActivity.class);

                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The result string is fixed, and no onPostExecute is declared to use it.
            return "Done";
        }
    }
}
