/*
 * Main screen with a bottom tab bar that switches the content between an apps list, a groups list
 * and settings. On creation it inflates the layout, wires the tab listeners, selects the apps tab,
 * registers a receiver that closes the screen on its finish broadcast, and requests the user's
 * profile. The tab fragments stay null until the profile result arrives, so tab selections show
 * nothing before then. A missing language first opens the language screen. Unless the profile
 * records policy agreement, the policy screen is shown and the fragments are created only after
 * the user agrees.
 */
package com.talnenia.android.japaneseexercise.top;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.apps.AppListFragment;
import app.binding.ActivityTopBinding;
import app.core.AppPreferences;
import app.core.SessionErrorActivity;
import app.core.UiExtensionsKt;
import app.group.GroupListFragment;
import api.ApiClient;
import app.settings.ProfileData;
import app.settings.SettingsFragment;
import app.settings.UserProfile;
import app.settings.language.LanguageSettingsFragment;

import com.talnenia.android.japaneseexercise.support.client.webservice.JEWebService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import converter.JsonConverterFactory;

import jp.co.akademia.missionjapanese.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import retrofit2.Retrofit;

import signup.PolicyAgreeFragment;

public final class TopActivity extends SessionErrorActivity {

    /**
     * Exposes the finish action name so other code can build the broadcast that closes this
     * screen.
     */
    public static final Companion Companion = new Companion(null);
    private static final String FINISH_ACTION = "finish_top_activity";
    private ActivityTopBinding binding;
    /**
     * The three tab fragments are null until initFragments runs, which happens only after the
     * profile result; showTabFragment shows nothing for a tab whose field is still null.
     */
    private AppListFragment appsFragment;
    private GroupListFragment groupsFragment;
    private SettingsFragment settingFragment;
    /**
     * Set from the profile result; false until then, and false whenever the profile could not be
     * read.
     */
    private boolean policyAccepted;

    /**
     * Finishes this activity when a broadcast with FINISH_ACTION arrives; intents with another
     * action or with no action are ignored. It is registered as not exported to other apps.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            String action = intent.getAction();
            if (action != null) {
                TopActivity activity = TopActivity.this;
                if (Intrinsics.areEqual(action, TopActivity.Companion.getFinishAction())) {
                    activity.finish();
                }
            }
        }
    };

    public static final class Companion {
        private Companion() {
        }


        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String getFinishAction() {
            return FINISH_ACTION;
        }
    }

    /**
     * Static bridges that let PolicyContinueAction and the local profile handler reach this
     * activity's private methods and field.
     */
    public static final void syncTabSelection(TopActivity activity) {
        activity.syncSelectedTab();
    }

    public static final void runInitFragments(TopActivity activity) {
        activity.initFragments();
    }

    public static final boolean isPolicyAccepted(TopActivity activity) {
        return activity.policyAccepted;
    }

    public static final void setPolicyAccepted(TopActivity activity,
            boolean value) {
        activity.policyAccepted = value;
    }

    public static final void showPolicyAgreement(TopActivity activity,
            Function0<Unit> callback) {
        activity.showPolicyAgreementFragment(callback);
    }

    public static final void showLanguageSetting(TopActivity activity,
            ProfileData language) {
        activity.showLanguageSettingFragment(language);
    }

    /**
     * Builds a Retrofit client on every call and requests the profile with the stored API key. The
     * result arrives asynchronously through ProfileCallback, which passes (null, null) on a
     * failure.
     */
    private final void fetchProfile(Function2<? super UserProfile, ? super ProfileData, Unit> callback) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(ApiClient.getInstance().getClient());
        builder.baseUrl("https://api.example/api/v1/");
        builder.addConverterFactory(JsonConverterFactory.create());
        builder.build().create(JEWebService.class).getProfile(
                AppPreferences.getApiKey(this)).enqueue(new ProfileCallback(callback));
    }

    /**
     * Each call makes fresh fragment instances. The profile handler in onCreate calls it once,
     * either directly or through PolicyContinueAction after agreement, and then calls
     * syncSelectedTab to show one of them.
     */
    private final void initFragments() {
        appsFragment = new AppListFragment();
        groupsFragment = new GroupListFragment();
        settingFragment = new SettingsFragment();
    }

    /**
     * Returning false while no fragment exists for the item tells the navigation view not to show
     * it as selected. Once the fragments exist, each of the three tab ids returns true.
     */
    private static final boolean onTabSelected(TopActivity this$0, MenuItem item) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(item, "item");
        return this$0.showTabFragment(item) != null;
    }

    /**
     * Reselecting a tab replaces the content with the same fragment again; the commit id is
     * ignored.
     */
    private static final void onTabReselected(TopActivity this$0, MenuItem item) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(item, "item");
        this$0.showTabFragment(item);
    }

    // Returns the commit id, or null when the item has no tab fragment yet
    private final Integer showTabFragment(MenuItem item) {
        Fragment fragment;
        switch (item.getItemId()) {
            case R.id.navigation_apps:
                fragment = appsFragment;
                break;
            case R.id.navigation_groups:
                fragment = groupsFragment;
                break;
            case R.id.navigation_setting:
                fragment = settingFragment;
                break;
            default:
                fragment = null;
                break;
        }
        Fragment fragment2 = fragment;
        if (fragment2 != null) {
            // The replace is not added to the back stack, so Back does not step between tabs. The
            // policy screen's callback can call this while the activity is being torn down.
            return Integer.valueOf(getSupportFragmentManager().beginTransaction().replace(
                    R.id.content, fragment2).commitAllowingStateLoss());
        }
        return null;
    }

    /**
     * The language may be null, for example after a failed profile fetch. The fragment is added on
     * top of the content (in its parent, so that the tab shown next does not replace it) and on the
     * back stack, so Back removes it.
     */
    private final void showLanguageSettingFragment(ProfileData language) {
        Fragment f = new LanguageSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable("user_language", language);
        f.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.top_container, f).addToBackStack(
                "LanguageSetting").commitAllowingStateLoss();
    }

    /**
     * Adds the policy screen over the content in the parent container, with slide animations both
     * in and out, under the tag POLICY_AGREEMENT and on the back stack. The callback is handed to
     * the fragment, which decides when to run it.
     */
    private final void showPolicyAgreementFragment(Function0<Unit> callback) {
        PolicyAgreeFragment policyFragment = new PolicyAgreeFragment();
        policyFragment.setCallback(callback);
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.slide_up,          //enter
                R.anim.slide_down,        //exit (for Fragment)
                R.anim.slide_up,          //popEnter
                R.anim.slide_down         //popExit (for Fragment)
        ).add(R.id.top_container, policyFragment,
                "POLICY_AGREEMENT").addToBackStack("POLICY_AGREEMENT").commitAllowingStateLoss();
    }

    /**
     * Shows the fragment of whichever tab the bar marks as checked. It runs on every resume and
     * after the fragments are created, and does nothing when no item is checked or the fragments
     * do not exist yet.
     */
    private final void syncSelectedTab() {
        ActivityTopBinding currentBinding = binding;
        if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }
        BottomNavigationView bottomNavigationView = currentBinding.tabNavigation;
        Intrinsics.checkNotNullExpressionValue(bottomNavigationView, "binding.tabNavigation");
        MenuItem selectedItem = UiExtensionsKt.getCheckedItem(bottomNavigationView);
        if (selectedItem != null) {
            showTabFragment(selectedItem);
        }
    }

    /**
     * Changing the selected id goes through the same item listeners as a tap, so the fragment
     * switch follows from them. Throws if called before onCreate has set the binding.
     */
    public final void selectTab(int tabId) {
        ActivityTopBinding currentBinding = binding;
        if (currentBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }
        currentBinding.tabNavigation.setSelectedItemId(tabId);
    }

    /**
     * Like selectTab, this throws if called before onCreate has set the binding.
     */
    public final BottomNavigationView getTabNavigation() {
        ActivityTopBinding activityTopBinding = binding;
        if (activityTopBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            activityTopBinding = null;
        }
        BottomNavigationView bottomNavigationView = activityTopBinding.tabNavigation;
        Intrinsics.checkNotNullExpressionValue(bottomNavigationView, "binding.tabNavigation");
        return bottomNavigationView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTopBinding inflate = ActivityTopBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(layoutInflater)");
        binding = inflate;
        if (inflate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            inflate = null;
        }
        setContentView(inflate.getRoot());
        ActivityTopBinding activityTopBinding2 = binding;
        if (activityTopBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            activityTopBinding2 = null;
        }
        setSupportActionBar(activityTopBinding2.toolbar);
        ActivityTopBinding activityTopBinding3 = binding;
        if (activityTopBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            activityTopBinding3 = null;
        }
        TopActivity activity = this;
        // Both listeners receive this activity explicitly and route the item to showTabFragment.
        activityTopBinding3.tabNavigation.setOnItemSelectedListener(item -> onTabSelected(activity, item));
        ActivityTopBinding activityTopBinding4 = binding;
        if (activityTopBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            activityTopBinding4 = null;
        }
        activityTopBinding4.tabNavigation.setOnItemReselectedListener(item -> onTabReselected(activity, item));
        ActivityTopBinding activityTopBinding5 = binding;
        if (activityTopBinding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            activityTopBinding5 = null;
        }
        // The tab fragments do not exist yet at this point, so no content is shown; the fragment
        // appears only when the profile result calls syncSelectedTab.
        activityTopBinding5.tabNavigation.setSelectedItemId(R.id.navigation_apps);
        // Registered here, to match the unregister in onDestroy.
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter(FINISH_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Sends the finish_main_activity action. This activity's own receiver listens only for
        // finish_top_activity, so the signal is meant for other receivers.
        sendBroadcast(new Intent("finish_main_activity"));

        // Handles the profile result in the order language, then policy, then fragments. Example:
        // after a failed fetch both arguments are null, so the language screen is added, the
        // policy counts as not accepted, and the policy screen is added above the language screen.
        // The tabs get content only once the user agrees.
        final class ProfileResultHandler extends Lambda implements Function2 {
            ProfileResultHandler() {
                super(2);
            }

            public final void onProfileLoaded(UserProfile profile, ProfileData language) {
                // The language is passed on even when it is null.
                AppPreferences.setUserLanguage(TopActivity.this.getApplicationContext(), language);
                // The user id is stored as the settings tab stores it, for the screens that read
                // it (the partner finder's request form and lounge) before that tab is opened.
                if (profile != null) {
                    AppPreferences.setUserId(TopActivity.this.getApplicationContext(), profile.getId());
                }
                CharSequence languageCode;
                if (language != null) {
                    languageCode = language.getLanguageCode();
                } else {
                    languageCode = null;
                }
                // No language chosen yet: ask for it first
                if (languageCode == null || languageCode.length() == 0) {
                    TopActivity.showLanguageSetting(TopActivity.this, language);
                }
                // A null profile counts as no agreement.
                TopActivity.setPolicyAccepted(TopActivity.this, profile != null ? profile.isPolicyAgreed() : false);
                if (!TopActivity.isPolicyAccepted(TopActivity.this)) {
                    // Fragment creation and tab display are deferred into PolicyContinueAction,
                    // which runs the same two steps as the other branch.
                    TopActivity.showPolicyAgreement(TopActivity.this, new PolicyContinueAction(TopActivity.this));
                } else {
                    TopActivity.runInitFragments(TopActivity.this);
                    TopActivity.syncTabSelection(TopActivity.this);
                }
            }

            @Override
            public Object invoke(Object profile, Object language) {
                onProfileLoaded((UserProfile) profile, (ProfileData) language);
                return Unit.INSTANCE;
            }
        }
        fetchProfile(new ProfileResultHandler());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on the registration in onCreate having run.
        unregisterReceiver(finishReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-shows the checked tab's fragment each time the screen returns to the foreground, once
        // the fragments exist.
        syncSelectedTab();
    }

}
