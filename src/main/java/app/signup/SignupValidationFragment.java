/*
 * Asks the user to type the validation code that SignupEmailFragment received from the server, and
 * compares it locally with the code passed in the arguments. On a match, it adds the profile
 * fragment on top, handing over the email as username, the code and the time of validation; on a
 * mismatch it shows a Toast. The next button is disabled on tap. A back-stack listener re-enables
 * it once the profile entry is no longer on top. The listener is registered in onViewCreated and
 * removed in onDestroyView.
 */
package app.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Date;

import mission.AppLocale;

import app.binding.SignupValidationPhaseBinding;

import jp.co.akademia.missionjapanese.R;

/**
 * バリデーションコード入力
 */
public final class SignupValidationFragment extends Fragment
{
    /** ViewBinding */
    private SignupValidationPhaseBinding binding;

    /** メールアドレス */
    private String email = "";

    /** バリデーションコード */
    private String validationCode = "";

    /** アプリロケール */
    public AppLocale locale;

    /** プロファイルフェーズから戻った際に次へボタンを有効化 */
    private final FragmentManager.OnBackStackChangedListener backStackListener = () -> {
        // Runs on every back-stack change in the parent manager, including the push of the profile
        // entry itself.
        final FragmentManager manager = this.getParentFragmentManager();
        final int count = manager.getBackStackEntryCount();
        // For example, after showProfilePhase the top entry is "SIGNUP_PROFILE_PHASE", so nothing
        // happens. After that entry is popped, the top is this fragment's
        // "SIGNUP_VALIDATION_PHASE" entry and the button is enabled again. The binding check skips
        // the update while no view exists.
        if (this.binding != null && (count == 0 || !"SIGNUP_PROFILE_PHASE".equals(manager.getBackStackEntryAt(count - 1).getName()))) {
            this.binding.nextButton.setEnabled(true);
        }
    };

    /**
     * バリデーション
     * @return boolean
     */
    private boolean isCodeMatching()
    {
        final String code = this.getBinding().codeEditText.getText().toString();
        // An exact string comparison with no trimming, so leading or trailing spaces cause a
        // mismatch.
        return this.validationCode.equals(code);
    }

    /**
     * ViewBinding
     */
    private SignupValidationPhaseBinding getBinding() { return binding; }

    /**
     * プロファイルフェーズ
     */
    private void showProfilePhase()
    {
        final String email = this.email;
        final String validationCode = this.validationCode;

        final SignupProfileFragment fragment = new SignupProfileFragment();
        final Bundle bundle = new Bundle();
        // The email is stored under the key "username", not "email".
        bundle.putString("username", email);
        bundle.putString("validationCode", validationCode);
        // Records the moment the code matched, stored as a Serializable Date.
        bundle.putSerializable("validatedAt", new Date());
        fragment.setArguments(bundle);
        fragment.setLocale(this.getLocale());
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.pop_enter, R.animator.pop_exit)
                .add(R.id.main, fragment, "SIGNUP_PROFILE_PHASE")
                .addToBackStack("SIGNUP_PROFILE_PHASE")
                .commit()
        ;
    }

    /**
     * 次へボタンが押されたときの処理
     * @param view View
     */
    private void onNextClick(final View view)
    {
        // Disabled so a double tap cannot add the profile fragment twice. On success it stays
        // disabled until the back-stack listener re-enables it.
        this.getBinding().nextButton.setEnabled(false);

        if (this.isCodeMatching()) {
            this.showProfilePhase();
        } else {
            Toast.makeText(this.getContext(), "値が一致しません", Toast.LENGTH_SHORT).show();
            this.getBinding().nextButton.setEnabled(true);
        }
    }

    /**
     * 戻るボタンが押されたときの処理
     * @param view View
     */
    private void onBackClick(final View view)
    {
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

        // email was read from the arguments in onCreate, which runs before the view exists.
        this.getBinding().emailLabel.setText(this.email);

        /* **************************************************
         * 次へ
         ************************************************** */
        this.getBinding().nextButton.setOnClickListener(view1 -> onNextClick(view1));

        /* **************************************************
         * 戻る
         ************************************************** */
        this.getBinding().backButton.setOnClickListener(view1 -> onBackClick(view1));

        // Pairs with the removal in onDestroyView, which removes the same listener instance, so a
        // recreated view does not register a second listener.
        this.getParentFragmentManager().addOnBackStackChangedListener(this.backStackListener);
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
     * 引数からメールアドレスとバリデーションコードを取得
     * 再作成時は保存したアプリロケールを戻す
     * @param savedInstanceState Bundle
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            this.locale = (AppLocale) savedInstanceState.getSerializable("locale");
        }

        // Arguments are read on every creation, including recreation, because the framework keeps
        // a fragment's arguments bundle. Missing keys fall back to empty strings.
        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            final String email = arguments.getString("email", "");

            this.email = email;

            final String validationCode = arguments.getString("validationCode", "");

            this.validationCode = validationCode;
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
        this.binding = SignupValidationPhaseBinding.inflate(inflater, container, false);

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
        // Unregistered as the view goes away, matching the registration in onViewCreated.
        this.getParentFragmentManager().removeOnBackStackChangedListener(this.backStackListener);

        super.onDestroyView();

        /* **************************************************
         * ViewBinding
         ************************************************** */
        this.binding = null;
    }
}
