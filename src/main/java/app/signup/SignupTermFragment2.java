/*
 * Shows the terms of use and privacy policy fetched from the server, and records the user's
 * agreement before moving on to email entry. Each time the fragment starts, a background task
 * requests both documents in the current locale. It fills the two text views and stores the
 * privacy policy version, and the agree button is enabled only when a version arrived. Agreeing
 * posts agree=true, the stored version and the locale code on a second task. A 200 reply adds the
 * email fragment on top of this one; any other result shows an error Toast. Declining shows a
 * Toast and pops the back stack. The locale must be set before display and is kept across
 * recreation in the saved-state bundle.
 */
package app.signup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import support.AsyncTaskCoroutine;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.core.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import mission.AppLocale;

import app.binding.SignupTermPhaseBinding;

import api.ApiClient;

import jp.co.akademia.missionjapanese.R;

/**
 * 利用規約同意画面
 */
public final class SignupTermFragment2 extends Fragment
{
    /** ViewBinding */
    private SignupTermPhaseBinding binding;

    /** プライバシーポリシーのバージョン情報 */
    private String privacyPolicyVersion;

    /** アプリロケール */
    public AppLocale locale;

    /**
     * ViewBinding
     */
    private SignupTermPhaseBinding getBinding() { return binding; }

    /**
     * 確認コード送信フェーズ
     */
    private void showEmailPhase()
    {
        final SignupEmailFragment fragment = new SignupEmailFragment();
        // The email fragment reads its locale from its own field when it builds its request, so
        // the locale must be handed on here.
        fragment.setLocale(this.getLocale());
        // Added on top with a named back-stack entry, so the email fragment's back button pops
        // back to this screen, which is still in place underneath.
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.pop_enter, R.animator.pop_exit)
                .add(R.id.main, fragment, "SIGNUP_EMAIL_PHASE")
                .addToBackStack("SIGNUP_EMAIL_PHASE")
                .commit()
        ;
    }

    /**
     * 同意送信 async task
     */
    private static final class SendAgreeTask extends AsyncTaskCoroutine<String, Integer>
    {
        /** フラグメント */
        private WeakReference<SignupTermFragment2> fragmentRef;

        /** 同意する */
        private final boolean agree;

        /**
         * @param agree    boolean
         * @param fragment SignupTermFragment2
         */
        public SendAgreeTask(final boolean agree, final SignupTermFragment2 fragment)
        {
            super();
            // Fixed at construction and sent as the text "true" or "false". onAgreeClick always
            // passes true.
            this.agree = agree;
            // Held weakly so the task does not keep a removed fragment alive. Both callbacks check
            // for null.
            this.fragmentRef = new WeakReference<>(fragment);
        }

        private static final class Companion
        {
            private Companion() {}
        }

        public static final Companion Companion = new Companion();

        /**
         * Returns the HTTP status code. It returns -1 when the fragment is gone or the URL cannot
         * be parsed, and 0 when the call throws IOException. onPostExecute treats only 200 as
         * success.
         */
        @Override protected Integer doInBackground(final String... params)
        {
            final SignupTermFragment2 fragment = this.fragmentRef.get();
            if (fragment == null) {
                return -1;
            }

            final String url = AppUtils.apiV2Url(null, "/users/signup/agree_term");
            final HttpUrl httpUrl = HttpUrl.parse(url);

            if (httpUrl == null) {
                return -1;
            }
            /* URL を再構築する（結果は使わない） */
            httpUrl.newBuilder().build();

            final FormBody.Builder formBodyBuilder = new FormBody.Builder();
            // FormBody.Builder.add returns the same builder, so formBodyBuilder and
            // formBodyBuilder2 are one object. The fields are agree, policy_version and locale, in
            // that order.
            final FormBody.Builder formBodyBuilder2 = formBodyBuilder.add("agree", String.valueOf(this.agree));
            // Set by GetTermTextTask.onPostExecute. The agree button stays disabled while this is
            // empty, so a tap sends the version that was last loaded with the texts.
            final String privacyPolicyVersion = fragment.privacyPolicyVersion;
            final FormBody requestBody = formBodyBuilder2.add("policy_version", privacyPolicyVersion).add("locale", fragment.getLocale().getCode()).build();
            final Request.Builder requestBuilder = new Request.Builder().url(httpUrl).post(requestBody);
            final Request request = requestBuilder.build();

            int requestCode = 0;

            try {
                final Response response = ApiClient.getInstance().getHttpClient().newCall(request).execute();
                // Only the status code is used; the response body is not read.
                requestCode = response.code();
            } catch (final IOException e) {
                Log.e("SignupTerm::SendAgree", "IOException = " + e.getLocalizedMessage());
            }

            return requestCode;
        }

        @Override protected void onPostExecute(final Integer requestCode)
        {
            /* **************************************************
             * フラグメント
             ************************************************** */
            final SignupTermFragment2 fragment = this.fragmentRef.get();
            // isAdded is checked because showEmailPhase calls getParentFragmentManager, which
            // throws when the fragment is no longer attached.
            if (fragment == null || !fragment.isAdded()) {
                return;
            }

            // The null check comes before unboxing. For example, a 403 reply, or the 0 that stands
            // for an IOException, both take the Toast branch.
            if (requestCode != null && (int) requestCode == 200) {
                fragment.showEmailPhase();
            } else {
                Toast.makeText(fragment.getContext(), R.string.toast_message_signup_unknown_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 規約データ取得 async task
     */
    private static final class GetTermTextTask extends AsyncTaskCoroutine<String, String[]>
    {
        /** フラグメント */
        private WeakReference<SignupTermFragment2> fragmentRef;

        /**
         * @param fragment SignupTermFragment2
         */
        public GetTermTextTask(final SignupTermFragment2 fragment)
        {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        private static final class Companion
        {
            private Companion() {}
        }

        public static final Companion Companion = new Companion();

        /**
         * Returns {terms text, policy text, policy version}. An early exit returns three empty
         * strings. A failure part way through the requests leaves every slot not yet filled empty;
         * for example, a bad privacy reply keeps the terms text but leaves the policy text and
         * version empty.
         */
        @Override protected String[] doInBackground(final String... params)
        {
            /* **************************************************
             * 初期化
             ************************************************** */
            final String string = "";
            final String[] strArray = new String[]{string, string, string};

            Request termRequest;
            Request policyRequest;

            /* **************************************************
             * フラグメント
             ************************************************** */
            final SignupTermFragment2 fragment = this.fragmentRef.get();
            if (fragment == null) {
                return strArray;
            }

            // Without an activity the fragment is detached, so nothing is fetched and all three
            // slots stay empty.
            if (fragment.getActivity() == null) {
                return strArray;
            }

            /* **************************************************
             * 通信1
             ************************************************** */
            {
                // The locale code is added as a query parameter by string concatenation, so it is
                // not URL-encoded by this code.
                final String termUrl = AppUtils.apiUrl("about/terms?locale=" + fragment.getLocale().getCode());
                final HttpUrl httpUrl = HttpUrl.parse(termUrl);

                if (httpUrl == null) {
                    return strArray;
                }

                /* URL を再構築する（結果は使わない） */
                httpUrl.newBuilder().build();
                final Request.Builder requestBuilder = new Request.Builder().url(httpUrl);
                termRequest = requestBuilder.build();
            }

            /* **************************************************
             * 通信2
             ************************************************** */
            {
                // Built the same way as the terms request but for the privacy endpoint. A parse
                // failure here also returns before either request is sent.
                final String policyUrl = AppUtils.apiUrl("about/privacy?locale=" + fragment.getLocale().getCode());
                final HttpUrl httpUrl = HttpUrl.parse(policyUrl);

                if (httpUrl == null) {
                    return strArray;
                }

                /* URL を再構築する（結果は使わない） */
                httpUrl.newBuilder().build();
                final Request.Builder requestBuilder = new Request.Builder().url(httpUrl);
                policyRequest = requestBuilder.build();
            }

            /* **************************************************
             * 実行
             ************************************************** */
            final String[] result = new String[]{string, string, string};
            // The two blocking calls run one after the other on this thread, terms first and then
            // privacy. An IOException in either call skips all parsing.
            try {
                final ApiClient client = ApiClient.getInstance();

                final Response termResponse = client.getHttpClient().newCall(termRequest).execute();
                final Response pricacyResponse = client.getHttpClient().newCall(policyRequest).execute();

                final ResponseBody termBody = termResponse.body();
                final String termResultString = termBody.string();
                final ResponseBody policyBody = pricacyResponse.body();
                final String priacyResultString = policyBody.string();

                // Each reply must be a JSON object with a string body. The privacy reply is parsed
                // twice: once for body and once for version.
                final String term = new JSONObject(termResultString).getString("body");
                result[0] = term;
                final String privacy = new JSONObject(priacyResultString).getString("body");
                result[1] = privacy;
                final String version = new JSONObject(priacyResultString).getString("version");
                result[2] = version;
            } catch (final IOException e) {
                Log.e("SignupTerm::GetTermText", "IOException = " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (final JSONException e) {
                Log.e("SignupTerm::GetTermText", "JSONException = " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Runs on the UI thread. It leaves the screen untouched if the fragment is gone, or if its
         * view was destroyed, since getBinding is null then.
         */
        @Override protected void onPostExecute(final String[] result)
        {
            /* **************************************************
             * フラグメント
             ************************************************** */
            final SignupTermFragment2 fragment = this.fragmentRef.get();
            if (fragment == null || fragment.getBinding() == null) {
                return;
            }

            final SignupTermPhaseBinding binding = fragment.getBinding();
            binding.termTextView.setText(result != null ? result[0] : null);
            binding.policyTextView.setText(result != null ? result[1] : null);
            // A null version becomes empty, so the isEmpty checks below never see null. For
            // example, a policy reply with no version key throws JSONException and result[2] stays
            // empty; the agree button then stays disabled and the network error Toast is shown.
            fragment.privacyPolicyVersion = (result == null || (result[2]) == null) ? ("") : (result[2]);
            /* バージョンは最後に読むため、空なら取得に失敗している */
            binding.agreeButton.setEnabled(!fragment.privacyPolicyVersion.isEmpty());
            if (fragment.privacyPolicyVersion.isEmpty()) {
                Toast.makeText(fragment.getContext(), R.string.toast_message_signup_network_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //
    // ライフサイクル
    //

    /**
     * 再表示
     */
    @Override public void onStart()
    {
        // This runs on every onStart, so each return to the foreground fetches the texts and
        // version again and overwrites the stored version.
        super.onStart();

        this.runGetTerm();
    }

    /**
     * ビューが作成された
     * @param view View
     * @param savedInstanceState Bundle
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Disabled until GetTermTextTask stores a non-empty policy version, so an agreement is not
        // sent before the texts have loaded.
        this.getBinding().agreeButton.setEnabled(false);

        /* **************************************************
         * 同意
         ************************************************** */
        this.getBinding().agreeButton.setOnClickListener(view1 -> onAgreeClick(view1));

        /* **************************************************
         * 不同意
         ************************************************** */
        this.getBinding().disagreeButton.setOnClickListener(view1 -> onCancelClick(view1));
    }

    /**
     * アプリロケール設定
     * @param locale アプリロケール
     */
    public void setLocale(final AppLocale locale) { this.locale = locale; }

    /**
     * フラグメントが作成された際に呼び出される
     * 再作成時は保存したアプリロケールを戻す
     * @param savedInstanceState Bundle
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the locale saved by onSaveInstanceState. Both tasks call
            // getLocale().getCode(), so the locale must be set by the time onStart runs.
            this.locale = (AppLocale) savedInstanceState.getSerializable("locale");
        }
    }

    /**
     * 再作成に備えてアプリロケールを保存する
     * @param outState Bundle
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putSerializable("locale", this.locale);
    }

    /**
     * ビューを作成する
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /* **************************************************
         * ViewBinding
         ************************************************** */
        this.binding = SignupTermPhaseBinding.inflate(inflater, container, false);

        /* **************************************************
         * ビュー
         ************************************************** */
        return binding.getRoot();
    }

    /**
     * ビューが破棄された
     */
    @Override public void onDestroyView()
    {
        // getBinding returns null from here until the next onCreateView.
        // GetTermTextTask.onPostExecute checks for that.
        super.onDestroyView();

        /* **************************************************
         * ViewBinding
         ************************************************** */
        this.binding = null;
    }

    /**
     * アプリロケール取得
     */
    public AppLocale getLocale() {
        return this.locale;
    }

    /**
     * 反映
     */
    private void runGetTerm()
    {
        // A new task is created for each call. It holds this fragment weakly and fills the views
        // when it finishes.
        final GetTermTextTask task = new GetTermTextTask(this);
        task.execute();
    }

    /**
     * 同意するボタンが押されたときの処理
     * @param view View
     */
    private void onAgreeClick(final View view)
    {
        SendAgreeTask task = new SendAgreeTask(true, this);
        // Always sends agree=true. Declining is handled locally in onCancelClick, with no request.
        task.execute();
    }

    /**
     * キャンセルボタンが押されたときの処理
     * @param view View
     */
    private void onCancelClick(final View view)
    {
        /* **************************************************
         * 利用規約同意画面から戻った場合
         * キャンセルで戻る
         * ************************************************** */
        Toast.makeText(this.getContext(), R.string.signup_fragment_term_phrase_cancel, Toast.LENGTH_SHORT).show();
        // Pops the top entry of the parent manager's back stack, returning to whatever came before
        // this screen.
        this.getParentFragmentManager().popBackStack();
    }
}
