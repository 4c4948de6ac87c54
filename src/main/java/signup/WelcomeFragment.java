/*
 * Entry screen with a spinning action button, a sign-up link and a banner ad.
 * SessionHelper.isLoggedIn decides the button label and whether the sign-up link is visible; it
 * treats any non-empty stored API key as logged in. Clicking the button picks LoginActivity or
 * TopActivity by the same test. When the network is available, the intent goes to
 * MainActivity.startServerCheck. The sign-up link adds SignupTermFragment over the main container
 * with a back-stack entry, and the binding lives from onCreateView to onDestroyView.
 */
package signup;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.binding.MainFragmentBinding;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import kotlin.Unit;

import com.talnenia.android.japaneseexercise.MJApp;
import com.talnenia.android.japaneseexercise.start.LoginActivity;
import com.talnenia.android.japaneseexercise.start.MainActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.UiExtensionsKt;

import jp.co.akademia.missionjapanese.R;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import app.signup.SignupTermFragment;

public final class WelcomeFragment extends Fragment {

    /**
     * Holds no state; it serves only as the shared holder for isLoggedIn.
     */
    public static final SessionHelper companion = new SessionHelper(null);

    private MainFragmentBinding binding;

    private MainFragmentBinding requireBinding() {

        final MainFragmentBinding binding = this.binding;

        return binding;
    }

    /**
     * The activity argument is used only for the login test; the label strings are read through
     * requireActivity.
     */
    private String getActionLabel(MainActivity activity) {
        final String label;

        if (WelcomeFragment.companion.isLoggedIn(activity)) {
            label = this.requireActivity().getString(R.string.action_start);
        } else {
            label = this.requireActivity().getString(R.string.action_login);
        }

        return label;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.binding = MainFragmentBinding.inflate(inflater, container, false);

        return this.binding != null ? this.binding.getRoot() : null;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        final Button actionButton = this.requireBinding().actionButton;

        final class ActionClickHandler extends Lambda implements Function1 {

            ActionClickHandler() {
                super(1);
            }

            public final void handleClick(Button button) {

                final Intent intent;

                // The cast assumes a MainActivity host; when the fragment is detached, getActivity
                // returns null and the login branch below is taken.
                final MainActivity activity = (MainActivity) WelcomeFragment.this.getActivity();

                if ((activity == null) || !WelcomeFragment.companion.isLoggedIn(activity)) {
                    intent = new Intent(activity, LoginActivity.class);
                } else {
                    intent = new Intent(activity, TopActivity.class);
                }

                // Without a network the click does nothing and shows no message; the built intent
                // is dropped.
                boolean result        = AppUtils.isNetworkAvailable(MJApp.Companion.getContext());

                if (result) {

                    final FragmentActivity host = WelcomeFragment.this.getActivity();

                    // The intent goes to the host's server check rather than straight to
                    // startActivity.
                    if (host instanceof MainActivity) {
                        ((MainActivity) host).startServerCheck(intent);
                    }
                }
            }

            @Override
            public Object invoke(Object obj) {

                this.handleClick((Button)obj);

                return Unit.INSTANCE;
            }
        }

        // Registers through the shared UI extension; invoke receives the clicked view and casts it
        // to Button.
        UiExtensionsKt.setOnSingleClickListener(actionButton, new ActionClickHandler());

        this.startSpinAnimation(actionButton);

        requireBinding().buttonText.setText(this.getActionLabel((MainActivity) getActivity()));

        final TextView signupButton = this.requireBinding().signupButton;

        // ColorStateList takes the first state set that matches, so pressed is checked first and
        // the negated attribute covers every unpressed state.
        final int[][] states = {
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_pressed}
        };

        // Colors pair with the states by index: the first (lighter red) when pressed, the second
        // (darker red) otherwise.
        final int[] colors = {
                android.graphics.Color.rgb(0xFF, 0x58, 0x50),
                android.graphics.Color.rgb(0xCC, 0x00, 0x00)
        };

        final ColorStateList stateList = new ColorStateList(states, colors);

        signupButton.setTextColor(stateList);

        final class SignupClickHandler extends Lambda implements Function1 {

            SignupClickHandler() {
                super(1);
            }

            public final void handleClick(TextView label) {

                WelcomeFragment.this.showLanguageFragment();
            }

            @Override
            public Object invoke(Object obj) {

                this.handleClick((TextView)obj);

                return Unit.INSTANCE;
            }
        }

        UiExtensionsKt.setOnSingleClickListener(signupButton, new SignupClickHandler());

        // Checked once when the view is created; a login made while this view exists does not
        // update the link or the button label.
        final boolean isLoggedIn = WelcomeFragment.companion.isLoggedIn(this.getActivity());

        // INVISIBLE rather than GONE, so the link keeps its space in the layout.
        signupButton.setVisibility(isLoggedIn ? View.INVISIBLE : View.VISIBLE);

        // The completion listener ignores its status, and the ad request below is sent without
        // waiting for initialization to finish.
        MobileAds.initialize(this.requireContext(), WelcomeFragment::doBody);

        final AdRequest adRequest = new AdRequest.Builder().build();

        this.requireBinding().adView.loadAd(adRequest);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        this.binding = null;
    }

    /**
     * Empty listener for MobileAds.initialize; the status argument is not read.
     */
    private static void doBody(InitializationStatus onInitializationCompleteCallback) {}

    private void startSpinAnimation(View view) {

        final Context context = view.getContext();

        final Animation anim = AnimationUtils.loadAnimation(context, R.anim.rotation);

        // A linear interpolator gives the rotation a constant speed instead of the default easing.
        anim.setInterpolator(new LinearInterpolator());

        view.startAnimation(anim);
    }

    private void showLanguageFragment() {

        final SignupTermFragment fragment = new SignupTermFragment();

        final String tag = "SIGNUP_LANG_PHASE";

        // The four animations are enter, exit, pop-enter and pop-exit. add keeps this fragment
        // underneath, and the back-stack entry lets Back remove the sign-up fragment again.
        this.getParentFragmentManager().beginTransaction()
            .setCustomAnimations(
                R.anim.slide_up,
                R.anim.slide_down,
                R.anim.slide_up,
                R.anim.slide_down
            )
            .add(R.id.main, fragment, tag).addToBackStack(tag).commit();
    }

    public static final class SessionHelper {

        private SessionHelper() {}

        public SessionHelper(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Calls length on the stored key with no null check. A key of length zero counts as logged
         * out and any other length as logged in.
         */
        public boolean isLoggedIn(Context ctx) {

            final String apiKey = AppPreferences.getApiKey(ctx);

            return !(apiKey.length() == 0);
        }

    }
}
