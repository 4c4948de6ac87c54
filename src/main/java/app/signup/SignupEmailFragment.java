/*
 * Collects an email address during signup, checks its format locally, then posts it with the
 * locale code to the signup request endpoint on a background task. When a JSON reply carries
 * success and a validation code, the fragment adds a validation fragment on top of itself. The
 * email and code go in that fragment's arguments, and the locale is passed by setter. The next
 * button is disabled when a send starts. It is re-enabled on a format rejection, or by the task
 * when no code comes back and the view still exists. The locale is set by the caller before
 * display and kept across recreation in the saved-state bundle.
 */
package app.signup;

import android.app.Activity;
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

import app.binding.SignupEmailBinding;

import api.ApiClient;

import jp.co.akademia.missionjapanese.R;

/**
 * サインアップのメールアドレス入力
 */
public final class SignupEmailFragment extends Fragment
{
    /** ViewBinding */
    private SignupEmailBinding binding;

    /** メールアドレス */
    private String email;

    /** アプリロケール */
    public AppLocale locale;

    /**
     * ViewBinding
     */
    private SignupEmailBinding getBinding() { return binding; }

    /**
     * バリデーションフェーズ
     * @param validationCode バリデーションコード
     */
    private void showValidationPhase(final String validationCode) {
        // The validation fragment's onCreate reads the arguments under the keys "email" and
        // "validationCode", so these keys must match there.
        final SignupValidationFragment fragment = new SignupValidationFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("email", this.email);
        bundle.putString("validationCode", validationCode);
        fragment.setArguments(bundle);
        // The locale is passed by setter rather than in the bundle; the validation fragment saves
        // it itself in onSaveInstanceState for recreation.
        fragment.setLocale(this.getLocale());
        // Using add rather than replace leaves this fragment under the new one. The named
        // back-stack entry lets a pop return here with the entered email still in the view, and
        // the validation screen's back-stack listener relies on this entry name.
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.pop_enter, R.animator.pop_exit)
                .add(R.id.main, fragment, "SIGNUP_VALIDATION_PHASE")
                .addToBackStack("SIGNUP_VALIDATION_PHASE")
                .commit()
        ;
    }

    /**
     * 確認コードを送信するボタンが押されたときの処理
     * @param view View
     */
    private void onSendClick(final View view)
    {
        // Disabled first so a second tap cannot start another request. It is re-enabled on the
        // format error below, or by SendEmailTask.onPostExecute when no validation code comes
        // back.
        this.getBinding().nextButton.setEnabled(false);

        // Kept in a field because showValidationPhase reads it later, after the task completes,
        // instead of reading the text box.
        this.email = this.getBinding().emailEditText.getText().toString();

        if (AppUtils.isValidEmail(this.email)) {
            /* バリデーションコード送信 */
            final SendEmailTask task = new SendEmailTask(this);
            // The email becomes params[0] in doInBackground. The request runs off the UI thread,
            // and the outcome is handled in onPostExecute.
            task.execute(this.email);
        } else {
            /* **************************************************
             * メールアドレスの形式が違う
             ************************************************** */
            Toast.makeText(this.getContext(), "メールアドレスの形式が違います。確認してください。", Toast.LENGTH_SHORT).show();
            this.getBinding().nextButton.setEnabled(true);
        }
    }

    /**
     * 戻るボタンが押されたときの処理
     * @param view View
     */
    private void onBackClick(final View view)
    {
        // Pops the top entry of the parent manager's back stack, which is this fragment's own
        // "SIGNUP_EMAIL_PHASE" entry when it was shown by the terms screen.
        this.getParentFragmentManager().popBackStack();
    }

    /**
     * ビューが作成された
     * @param view View
     * @param savedInstanceState Bundle
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        /* **************************************************
         * 確認コードを送信
         ************************************************** */
        this.getBinding().nextButton.setOnClickListener(view1 -> onSendClick(view1));

        /* **************************************************
         * 戻る
         ************************************************** */
        this.getBinding().backButton.setOnClickListener(view1 -> onBackClick(view1));
    }

    /**
     * アプリロケール取得
     */
    public AppLocale getLocale() {
        return this.locale;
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
            // Restores the locale saved by onSaveInstanceState. On first creation the field keeps
            // whatever setLocale set before the fragment was added.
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

        // AppLocale must be Serializable for this. SendEmailTask calls getLocale().getCode(), so a
        // recreated fragment needs the locale back.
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
        this.binding = SignupEmailBinding.inflate(inflater, container, false);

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
        // From here until the next onCreateView, getBinding returns null.
        // SendEmailTask.onPostExecute checks for that before touching the button.
        super.onDestroyView();

        /* **************************************************
         * ViewBinding
         ************************************************** */
        this.binding = null;
    }

    /**
     * 確認コード送信
     */
    private static final class SendEmailTask extends AsyncTaskCoroutine<String, String>
    {
        /** フラグメント */
        private WeakReference<SignupEmailFragment> fragmentRef;

        /** 成功 */
        private boolean success;

        /** バリデーションコード */
        private String validationCode;

        /**
         * @param fragment SignupEmailFragment
         */
        public SendEmailTask(final SignupEmailFragment fragment)
        {
            // Held weakly so a fragment dropped during the request can be collected. Both
            // callbacks return early when the reference has cleared.
            this.fragmentRef = new WeakReference<>(fragment);
        }

        private static final class Companion
        {
            private Companion() {}
        }

        public static final Companion Companion = new Companion();

        /**
         * These Toast helpers must run on the UI thread; doInBackground reaches them only through
         * Activity.runOnUiThread, and skips them when the fragment has no activity.
         */
        private static void showMessage(SignupEmailFragment fragment, String message)
        {
            Toast.makeText(fragment.getContext(), message, Toast.LENGTH_LONG).show();
        }

        private static void showError(SignupEmailFragment fragment, Exception e)
        {
            Toast.makeText(fragment.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        private static void showIOError(SignupEmailFragment fragment, IOException e)
        {
            Toast.makeText(fragment.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        /**
         * Returns a status string ("", "Null", "done", "fail" or "error") that onPostExecute does
         * not read. What onPostExecute acts on is the success and validationCode fields set here,
         * which stay false and null on every path except a successful reply.
         */
        @Override protected String doInBackground(final String... params)
        {
            /* **************************************************
             * フラグメント
             ************************************************** */
            final SignupEmailFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return "";
            }

            final String url = AppUtils.apiV2Url(null, "/users/signup/request");
            final HttpUrl httpUrl = HttpUrl.parse(url);

            // HttpUrl.parse returns null for a string that is not an http or https URL. In that
            // case no request is made, and onPostExecute re-enables the button because success is
            // still false.
            if (httpUrl == null) {
                return "Null";
            }

            /* URL を再構築する（結果は使わない） */
            httpUrl.newBuilder().build();

            // The form has two fields: locale, from the fragment's locale code, and username, the
            // email passed to execute.
            final FormBody requestBody = new FormBody.Builder().add("locale", fragment.getLocale().getCode()).add("username", params[0]).build();
            final Request.Builder requestBuilder = new Request.Builder().url(httpUrl).post(requestBody);
            final Request request = requestBuilder.build();

            try {
                // execute blocks this background thread until the reply arrives, or throws
                // IOException, which is handled in the last but one catch.
                final Response response = ApiClient.getInstance().getHttpClient().newCall(request).execute();
                final ResponseBody responseBody = response.body();
                // A missing body becomes an empty string, which makes the JSONObject constructor
                // throw JSONException. That exception is handled by the outer catch, not the inner
                // one.
                final String string = (responseBody == null) ? (null) : (responseBody.string());
                String responseString = (string == null) ? ("") : (string);
                final JSONObject json = new JSONObject(responseString);

                try {
                    // getBoolean and getString throw when a key is absent or has the wrong type.
                    // Those exceptions land in the inner catch and are shown as an error Toast.
                    this.success = json.getBoolean("success");
                    if (this.success) {
                        // For a reply whose success is true and which holds a validation_code,
                        // both fields are set here, and onPostExecute moves on to the validation
                        // phase unless the code is empty.
                        this.validationCode = json.getString("validation_code");

                        return "done";
                    } else {
                        // The server's message is shown unchanged in a long Toast. An absent
                        // message key goes to the inner catch instead.
                        final String message = json.getString("message");

                        final Activity activity = fragment.getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> showMessage(fragment, message));
                        }
                        return "fail";
                    }
                } catch (final Exception e) {
                    final Activity activity = fragment.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> showError(fragment, e));
                    }
                    return "error";
                }
            } catch (final IOException e) {
                Log.e("SignupTerm::SendEmail", "IOException = " + e.getLocalizedMessage());
                final Activity activity = fragment.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showIOError(fragment, e));
                }
                return "error";
            } catch (final JSONException e) {
                /* 応答が JSON でない場合はエラーを表示する */
                final Activity activity = fragment.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showError(fragment, e));
                }
                return "error";
            }
        }

        /**
         * Runs on the UI thread after doInBackground. It advances only when success is true and a
         * non-empty code was read. Otherwise it re-enables the next button so the user can retry.
         */
        @Override protected void onPostExecute(final String result)
        {
            /* **************************************************
             * フラグメント
             ************************************************** */
            final SignupEmailFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }

            if (this.success && this.validationCode != null && !this.validationCode.equals("")) {
                fragment.showValidationPhase(this.validationCode);
            } else if (fragment.getBinding() != null) {
                fragment.getBinding().nextButton.setEnabled(true);
            }
        }
    }
}
