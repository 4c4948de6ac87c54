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
import androidx.activity.c_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import api.ApiClient;

import support.b_2;

import bc.e0_2;
import bc.h0_2;
import bc.u_2;
import bc.x_2;

import app.binding.PolicyAgreementFragmentBinding;

import cb.t_2;

import com.talnenia.android.japaneseexercise.MJApp;
import com.talnenia.android.japaneseexercise.start.MainActivity;

import app.core.AppPreferences;
import app.core.AppUtils;

import app.dialogs.ConfirmDialogFragment;

import jp.co.akademia.missionjapanese.R;

import app.functions.a_2;
import app.functions.l_2;

import nb.d_2;
import nb.g_2;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the privacy policy fetched from the server and sends back the fetched version on
 * agreement. Back presses and disagreeing open confirm dialogs whose negative button starts a
 * logout or a profile check.
 */
public final class PolicyAgreeFragment extends Fragment {

    private PolicyAgreementFragmentBinding binding;

    private String policyVersion;

    private a_2<t_2> callback;

    public PolicyAgreeFragment() {
        super();

        // Stays empty until FetchPolicyTask reads a "version" field, and SendAgreeTask posts
        // whatever this holds at the time.
        this.policyVersion = "";
    }

    /**
     * After n1 this returns null, so code running after the view is gone gets null here.
     */
    private PolicyAgreementFragmentBinding requireBinding() {

        final PolicyAgreementFragmentBinding binding = this.binding;

        return binding;
    }

    @Override
    public View k1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.binding = PolicyAgreementFragmentBinding.inflate(
            inflater,
            container,
            false
        );

        return this.binding != null ? this.binding.getRootView() : null;
    }

    private static void onAgreeClicked(PolicyAgreeFragment fragment, View anchor){

        final SendAgreeTask task = new SendAgreeTask(fragment);

        task.g(new String[0]);

        fragment.u0().V0();
    }

    private static void onDisagreeClicked(PolicyAgreeFragment fragment, View anchor){

        fragment.showDisagreeDialog();
    }

    @Override
    public void F1(View view,Bundle savedInstanceState){

        super.F1(view, savedInstanceState);

        // Disabled until FetchPolicyTask.k runs, so agreeing cannot happen before a fetch attempt
        // has finished. k enables it even when the fetch failed and the text is empty.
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

        final ConfirmDialogFragment dialog = new ConfirmDialogFragment(this.j2());

        dialog.setTitleRes(R.string.policy_agree_fragment_dialog_title_on_cancel_back);
        dialog.setMessageRes(R.string.policy_agree_fragment_dialog_message_on_cancel_back);

        final String labelPositive   = this.G0(android.R.string.ok);
        final String labelNegative = this.G0(android.R.string.cancel);

        dialog.setButtonTexts(labelPositive, labelNegative);

        dialog.V2(false);

        dialog.setListener(new ConfirmDialogFragment.ConfirmListener() {

            @Override
            public void onPositive(DialogInterface dialog, int whichButton) {

                if(dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onNegative(DialogInterface dialog, int whichButton) {

                // Stored before the request starts so that l1 runs it later; both callback
                // instances do nothing.
                PolicyAgreeFragment.this.setCallback(CancelBackCallback.INSTANCE);

                final FragmentActivity activity = PolicyAgreeFragment.this.i2();

                final LogoutTask task = new LogoutTask(activity);

                task.g(new String[0]);
            }
        });

        dialog.Z2(this.u0(), "dialog");
    }

    private void showDisagreeDialog() {

        final ConfirmDialogFragment dialog = new ConfirmDialogFragment(this.j2());

        dialog.setTitleRes(R.string.policy_agree_fragment_dialog_title_disagree);
        dialog.setMessageRes(R.string.policy_agree_fragment_dialog_message_disagree);

        final String labelPositive   = this.G0(android.R.string.ok);
        final String labelNegative = this.G0(android.R.string.cancel);

        dialog.setButtonTexts(labelPositive, labelNegative);

        dialog.V2(true);

        dialog.setListener(new ConfirmDialogFragment.ConfirmListener() {

            @Override
            public void onPositive(DialogInterface dialog, int whichButton) {

                if(dialog != null){
                    dialog.dismiss();
                }
            }

            @Override
            public void onNegative(DialogInterface dialog, int whichButton) {

                // Same pattern as the back dialog, but the negative button starts a profile check
                // instead of a logout.
                PolicyAgreeFragment.this.setCallback(DisagreeCallback.INSTANCE);

                final FragmentActivity activity = PolicyAgreeFragment.this.i2();

                final CheckProfileTask task = new CheckProfileTask(activity);

                task.g(new String[0]);
            }
        });

        dialog.Z2(this.u0(), "dialog");
    }

    public final void setCallback(a_2<t_2> callback) {

        this.callback = callback;
    }

    @Override
    public void g1(Bundle savedInstanceState) {

        super.g1(savedInstanceState);

        final OnBackPressedDispatcher dispatcher = this.i2().d();

        final boolean enabled = false;

        final PolicyAgreeFragment self = this;

        // Back presses show a toast and then the cancel dialog.
        final class BackPressedHandler extends g_2 implements l_2 {

            BackPressedHandler() {
                super(1);
            }

            public final void handleBack(OnBackPressedCallback callback) {

                final Toast toast;
                toast = Toast.makeText(
                    self.j2(),
                    R.string.policy_agree_fragment_toast_message_cannot_back,
                    Toast.LENGTH_LONG
                );

                toast.show();

                self.showCancelBackDialog();
            }

            @Override
            public Object g(Object obj) {

                this.handleBack((OnBackPressedCallback) obj);

                return t_2.a;
            }
        }

        final BackPressedHandler callback = new BackPressedHandler();

        c_2.b(
            dispatcher,
            this,
            enabled,
            callback,
            2,
            null
        );
    }

    @Override
    public void D1() {

        super.D1();

        // Runs on every D1 call, so both the policy text and policyVersion are fetched again each
        // time.
        final FetchPolicyTask task = new FetchPolicyTask(this);

        task.g(new String[0]);
    }

    @Override
    public void l1() {

        super.l1();

        // Read once into a local so the null check and the call use the same reference.
        final a_2<t_2> callback = this.callback;

        if (callback != null) {

            callback.b();
        }
    }

    @Override
    public void n1() {

        super.n1();

        // Cleared here, so tasks that finish afterwards get null from requireBinding.
        this.binding = null;
    }

    /**
     * Fetches the policy text; f returns "" when the fragment or its context is gone, the URL does
     * not parse, or the request or JSON parsing fails.
     */
    private static final class FetchPolicyTask extends b_2<String,String> {

        private WeakReference<PolicyAgreeFragment> fragmentRef;

        public static final PolicyTaskCompanion companion = new PolicyTaskCompanion(null);

        public FetchPolicyTask(PolicyAgreeFragment fragment) {
            super();

            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String f(String... params) {

            final PolicyAgreeFragment fragment = this.fragmentRef.get();

            if (fragment == null) {
                return "";
            }

            final Context context = fragment.Z();

            if (context == null) {
                return "";
            }

            String content = "";

            String url = AppUtils.apiUrl("about/privacy?locale=ja");

            final x_2.b_2 httpUrlBuilder = x_2.l;

            final x_2 httpUrl = httpUrlBuilder.f(url);

            if(httpUrl != null) {

                httpUrl.k().c();

                final ApiClient mjClient = ApiClient.getInstance();

                final e0_2 request = new e0_2.a_2()
                    .n(httpUrl)
                    .b();

                try {

                    h0_2 response = mjClient.getClient()
                        .a(request)
                        .l()
                        .c();

                    String body = response.r();
                    JSONObject jObject = new JSONObject(body);

                    content = jObject.getString("body");
                    // If "version" is missing, the JSONException comes after content was set, so
                    // the text still shows while policyVersion keeps its earlier value.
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
        protected void k(String content) {

            final PolicyAgreeFragment fragment = this.fragmentRef.get();

            if(fragment == null){
                return;
            }

            final PolicyAgreementFragmentBinding binding = fragment.requireBinding();

            binding.policyTextView.setText(content);
            binding.policyAgreeButton.setEnabled(true);
        }

        public static final class PolicyTaskCompanion      {

            private PolicyTaskCompanion()                  {}

            public PolicyTaskCompanion(d_2 marker) {
                this();
            }
        }
    }

    /**
     * f returns the HTTP status. It returns -1 when the fragment is gone or the URL does not
     * parse, and 0 when the request throws IOException.
     */
    private static final class SendAgreeTask extends b_2<String,Integer> {

        private WeakReference<PolicyAgreeFragment> fragmentRef;

        public static final SendAgreeTaskCompanion companion = new SendAgreeTaskCompanion(null);

        public SendAgreeTask(PolicyAgreeFragment fragment) {
            super();

            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Integer f(String... params) {

            final PolicyAgreeFragment fragment = this.fragmentRef.get();

            if (fragment == null) {
                return -1;
            }

            final String url    = AppUtils.getMjApiV2AppUrl(null, "/about/privacy/agree");
            final x_2.b_2 builder = x_2.l;

            final x_2 httpUrl = builder.f(url);

            if(httpUrl != null) {

                httpUrl.k().c();

                final u_2 formBody = new u_2.a_2(null, 1, null)
                    .a("version", fragment.policyVersion).c();

                final ApiClient mjClient = ApiClient.getInstance();
                final e0_2 request = new e0_2.a_2()
                    .n(httpUrl)
                    .a("apikey", AppPreferences.getAPIKey(fragment.j2())).k(formBody).b();

                // Stays 0 when the request fails.
                int code = 0;

                try {

                    code = mjClient.getClient()
                        .a(request)
                        .l()
                        .m();

                } catch (IOException e) {

                    Log.e("SignupTerm::SendAgree", "IOException = " + e.getLocalizedMessage());
                }

                return code;
            }

            return -1;
        }

        @Override
        protected void k(Integer code) {

            final PolicyAgreeFragment fragment = this.fragmentRef.get();

            if(fragment == null){
                return;
            }

            // Anything but 200 shows the server-error toast and stops here, including the -1 and 0
            // results from f.
            if(code == null || code != 200) {

                final Context context = fragment.Z();

                if(context != null) {

                    final String message = context.getString(R.string.policy_agree_fragment_toast_message_server_error);
                    final Toast toast    = Toast.makeText(fragment.g0(), message, Toast.LENGTH_SHORT);

                    toast.show();
                }

                return;
            }

            final FragmentActivity activity   = fragment.Z();

            if (activity != null) {
                activity.A().V0();
            }
        }

        public static final class SendAgreeTaskCompanion     {

            private SendAgreeTaskCompanion()                 {}

            public SendAgreeTaskCompanion(d_2 marker) {
                this();
            }
        }
    }

    /**
     * success and message are set in f and read in k. success defaults to false, so any failed
     * request or parse leaves the user on this screen.
     */
    private static final class LogoutTask extends b_2<String,String> {

        private final WeakReference<FragmentActivity> activityRef;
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
        protected String f(String... params) {

            final u_2 formBody = new u_2.a_2(null, 1, null)
                .c();

            final String url    ="https://service.example/api/v1/logout";

            final ApiClient mjClient = ApiClient.getInstance();
            final e0_2 request = new e0_2.a_2()
                .o(url)
                .a("apikey", AppPreferences.getAPIKey(this.getActivity())).d(formBody).b();

            try {

                h0_2 response = mjClient.getClient()
                    .a(request)
                    .l()
                    .c();

                if (response != null) {

                    String body = response.r();
                    JSONObject jObject = new JSONObject(body);

                    // A missing "success" field throws here, so "message_code" is never read and
                    // no toast is shown.
                    this.success = jObject.getBoolean("success");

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

            // The return value is fixed; k decides only from success and message.
            return "Done";
        }

        @Override
        protected void k(String content) {

            if (this.success) {
                MJApp.Companion.clearSession();

                Intent intent = new Intent(this.getActivity(), MainActivity.class);

                getActivity().startActivity(intent);
                getActivity().finish();
            }
            // The message code is shown as the raw text, even after a successful logout has
            // already started MainActivity.
            if (message != null && message.length() != 0) {
                Toast.makeText(getActivity(),this.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Unlike LogoutTask, it starts MainActivity and finishes the activity from inside f itself.
     */
    private static final class CheckProfileTask extends b_2<String,String> {

        private final WeakReference<FragmentActivity> activityRef;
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
        protected String f(String... params) {

            final u_2.a_2 builder = new u_2.a_2(null, 1, null);

            final String username = AppPreferences.getUsername(this.getActivity());

            // A missing username is sent as an empty field, not left out.
            final u_2 formBody = builder.a("username", username == null ? "" : username).c();
            final String url = AppUtils.getMjApiV2AppUrl(null, "/profile");
            final ApiClient mjClient = ApiClient.getInstance();

            final e0_2 request = new e0_2.a_2()
                .o(url)
                .a("apikey", AppPreferences.getAPIKey(this.getActivity())).d(formBody).b();

            try {

                h0_2 response = mjClient.getClient()
                    .a(request)
                    .l()
                    .c();

                if (response != null) {

                    String body = response.r();
                    JSONObject jObject = new JSONObject(body);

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

            return "Done";
        }
    }
}
