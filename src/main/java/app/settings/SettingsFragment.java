/*
 * Shows and edits the signed-in user's settings screen. It fetches the profile from the web
 * service on each resume and fills the view binding from it. Radio groups and switches write each
 * change straight into a ChatbotSettings store, and the profile, password and language editors
 * open as fragments stacked over the settings layout. When the parent back stack empties again the
 * profile is reloaded, so edits made in those editors appear. An avatar picked from a dialog grid
 * is saved to the server. Logout and account deletion run as background tasks that reset app data
 * and restart at the main activity when the server replies with a success flag.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.gridlayout.widget.GridLayout;

import app.binding.SettingsFragmentBinding;
import app.compat.PackageInfoUtils;
import app.core.AppPreferences;
import app.core.UiExtensionsKt;
import api.ApiClient;
import app.settings.language.LanguageSettingsFragment;
import support.AsyncTaskCoroutine;
import colors.ColorFilters;
import converter.JsonConverterFactory;

import com.talnenia.android.japaneseexercise.MJApp;
import com.talnenia.android.japaneseexercise.start.MainActivity;
import com.talnenia.android.japaneseexercise.support.client.webservice.JEWebService;
import com.talnenia.android.japaneseexercise.support.client.webservice.WebServiceResponse;
import com.talnenia.android.japaneseexercise.widget.AvatarImageButton;

import jp.co.akademia.missionjapanese.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Holds the fetched profile, the view binding and the settings store between lifecycle callbacks.
 * Binding is set in onCreateView and prefs in onViewCreated, so methods that use them without a
 * null check (populatePreferences, selectAvatar and the change handlers) rely on running after
 * those two callbacks.
 */
public final class SettingsFragment extends Fragment {

    /**
     * Holds no state or methods; it is built through the marker constructor because the
     * no-argument one is private.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Last profile fetched by loadProfile. It is null until a successful response and is set back
     * to null by a failed or empty one, which makes openProfileSettings and showProfile do
     * nothing.
     */
    private WebServiceResponse.ProfileResponse.Profile profile;
    /**
     * Set in onCreateView. showProfile checks it for null because it runs from a network callback,
     * while the other uses assume it is set.
     */
    private SettingsFragmentBinding binding;
    /**
     * Created in onViewCreated. Every change handler writes through it at once, so there is no
     * separate save step.
     */
    private ChatbotSettings prefs;
    /**
     * The most recently built avatar chooser. It is kept so that the success callback from
     * selectAvatar can dismiss it, and each showAvatarChooser call replaces it.
     */
    private Dialog avatarDialog;
    /**
     * Kept as one final instance so the same object added in onResume can be removed in onPause. A new lambda
     * per call could never be removed.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = () -> onBackStackChanged(this);

    /**
     * Click target for every avatar in the chooser grid. The clicked view is the AvatarImageButton
     * itself, which selectAvatar casts back to read its name.
     */
    private static final void onAvatarButtonClicked(SettingsFragment fragment, View view) {
        fragment.selectAvatar(view);
    }

    /**
     * Positive button of the logout dialog. It starts LogoutTask with the host activity, which the
     * task holds only through a WeakReference, so a finished activity can still be collected.
     */
    private static final void onLogoutConfirmed(SettingsFragment fragment, DialogInterface dialogInterface, int which) {
        FragmentActivity activity = fragment.requireActivity();
        new LogoutTask(activity).execute(new String[0]);
    }

    /**
     * The negative button does nothing here; AlertDialog dismisses itself after any button press.
     */
    private static final void onLogoutCancelled(DialogInterface dialogInterface, int which) {
    }

    /**
     * Builds a ProfileData from the context and passes it as a Parcelable under the key
     * user_language. It then adds the language screen over setting_layout. Using add leaves
     * existing fragments in place, and addToBackStack lets back pop the screen, which leads to the
     * reload in onBackStackChanged once the stack is empty.
     */
    private final void openLanguageSettings() {
        Context context = requireContext();
        ProfileData userProfile = new ProfileData(context);

        LanguageSettingsFragment languageFragment = new LanguageSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable("user_language", userProfile);
        languageFragment.setArguments(args);

        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.enter,
                        R.animator.exit,
                        R.animator.pop_enter,
                        R.animator.pop_exit)
                .add(R.id.setting_layout, languageFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Asks for confirmation first; only the positive button starts the logout request.
     */
    private final void showLogoutDialog() {
        SettingsFragment fragment = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog.Builder builder2 = builder;
        builder2.setTitle(R.string.dialog_logout_title);
        builder2.setMessage(R.string.dialog_logout_message);
        builder2.setPositiveButton(
                R.string.dialog_logout_ok_button,
                (dialog, which) -> onLogoutConfirmed(fragment, dialog, which));
        builder2.setNegativeButton(
                R.string.dialog_logout_cancel_button,
                (dialog, which) -> onLogoutCancelled(dialog, which));
        builder2.create().show();
    }

    /**
     * Uses the same stacked add as the other editors, but names its back-stack entry
     * password_update so it can be popped by that name. No arguments are passed.
     */
    private final void openPasswordSettings() {
        PasswordUpdateFragment updateFragment = new PasswordUpdateFragment();

        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.enter,
                        R.animator.exit,
                        R.animator.pop_enter,
                        R.animator.pop_exit)
                .add(R.id.setting_layout, updateFragment)
                .addToBackStack("password_update")
                .commit();
    }

    /**
     * Does nothing until a profile has loaded, because the editor is seeded from it. Firstname,
     * lastname, username and nickname are copied into the arguments as plain strings.
     */
    private final void openProfileSettings() {
        if (profile == null) {
            return;
        }
        Fragment profileFragment = new ProfileUpdateFragment();

        Bundle args = new Bundle();
        args.putString("firstname", profile.firstname);
        args.putString("lastname", profile.lastname);
        args.putString("username", profile.username);
        args.putString("nickname", profile.nickname);

        profileFragment.setArguments(args);

        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.enter,
                        R.animator.exit,
                        R.animator.pop_enter,
                        R.animator.pop_exit)
                .add(R.id.setting_layout, profileFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Sends the chosen avatar name with the stored API key. A successful HTTP status shows a saved
     * toast and runs onSuccess. Any other status shows a retry alert, and a transport failure
     * shows a network alert, so the chooser stays open in both cases. It returns early when
     * detached, because requireActivity below would throw.
     */
    private final void saveAvatar(String avatarName, Function0<Unit> onSuccess) {
        if (getActivity() == null) {
            return;
        }

        // A new Retrofit instance is built on each call over the shared HTTP client from
        // ApiClient; loadProfile repeats the same setup.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(ApiClient.getInstance().getHttpClient());
        retrofitBuilder.baseUrl("https://lessons.example/api/v1/");
        retrofitBuilder.addConverterFactory(JsonConverterFactory.create());
        Retrofit retrofit = retrofitBuilder.build();

        JEWebService apiService = retrofit.create(JEWebService.class);
        apiService.updateAvatar(AppPreferences.getApiKey(requireActivity()), avatarName)
                .enqueue(new Callback<WebServiceResponse.RequestResponse>() {
                    @Override
                    public void onResponse(Call<WebServiceResponse.RequestResponse> call, Response<WebServiceResponse.RequestResponse> response) {
                        // Only the HTTP status is checked here; the response body is not read.
                        if (response.isSuccessful()) {
                            // The callback arrives after the request finishes, when the fragment
                            // may already be detached. For that reason the context and activity
                            // are read fresh and null-checked instead of using the require
                            // variants.
                            Context context = getContext();
                            if (context != null) {
                                Toast.makeText(context, R.string.toast_message_setting_saved, Toast.LENGTH_SHORT).show();
                            }
                            // Runs even when the context is null, so the dialog is dismissed
                            // whether or not the toast was shown.
                            onSuccess.invoke();
                        } else {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                // 4 marks the last argument as left at its default value
                                UiExtensionsKt.showAlertMessage$default(activity, "Error", "Please try again", null, 4, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<WebServiceResponse.RequestResponse> call, Throwable error) {
                        error.printStackTrace();
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            UiExtensionsKt.showAlertMessage$default(activity, "Error", "Please check your network and try again.", null, 4, null);
                        }
                    }
                });
    }

    /**
     * Copies the loaded profile into the views. The two language rows were first filled from
     * preferences by populatePreferences and are overwritten here once the profile arrives.
     */
    private final void showProfile() {
        if (profile == null) {
            return;
        }

        SettingsFragmentBinding currentBinding = binding;
        if (currentBinding == null) {
            return;
        }

        currentBinding.avatarButton.setAvatar(profile.avatar_name);

        currentBinding.usernameValue.setText(profile.username);

        currentBinding.nicknameValue.setText(profile.nickname);

        currentBinding.nameValue.setText(profile.name);

        // The profile holds a language code, and the row shows that language's name in the device
        // locale; for example, a code of ja displays as Japanese on an English device.
        String localeDisplayLanguage = new Locale(profile.locale).getDisplayLanguage();
        currentBinding.nativeLanguageValue.setText(localeDisplayLanguage);

        String languageDisplayLanguage = new Locale(profile.language).getDisplayLanguage();
        currentBinding.systemLanguageValue.setText(languageDisplayLanguage);

    }

    /**
     * Fires on every push and pop of the parent manager's back stack. Reloading only at a count of
     * zero fetches the profile again after the user has backed out of every editor, not when an
     * editor opens.
     */
    private static final void onBackStackChanged(SettingsFragment fragment) {
        if (fragment.getParentFragmentManager().getBackStackEntryCount() == 0) {
            fragment.loadProfile();
        }
    }

    /**
     * Fetches the profile with the stored API key. A non-success status, an empty body or a null
     * result all clear profile and show a retry alert. A loaded profile also writes its id and
     * username back to AppPreferences, and DeleteAccountTask later reads that username.
     */
    private final void loadProfile() {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(ApiClient.getInstance().getHttpClient());
        retrofitBuilder.baseUrl("https://lessons.example/api/v1/");
        retrofitBuilder.addConverterFactory(JsonConverterFactory.create());
        Retrofit retrofit = retrofitBuilder.build();

        JEWebService apiService = retrofit.create(JEWebService.class);
        apiService.getProfile(AppPreferences.getApiKey(requireActivity()))
                .enqueue(new Callback<WebServiceResponse.ProfileResponse>() {
                    @Override
                    public void onResponse(Call<WebServiceResponse.ProfileResponse> call, Response<WebServiceResponse.ProfileResponse> response) {
                        WebServiceResponse.ProfileResponse.Profile loaded = null;
                        if (response.isSuccessful()) {
                            WebServiceResponse.ProfileResponse body = response.body();
                            if (body != null) {
                                loaded = body.result;
                            }
                        }
                        // Assigned before the check, so a failed reload drops any previously
                        // loaded profile and disables the profile editor until the next success.
                        profile = loaded;

                        if (profile != null) {
                            Context context = getContext();
                            if (context != null) {
                                AppPreferences.setUserId(context, profile.id);
                                AppPreferences.setUsername(context, profile.username);
                            }
                            showProfile();
                        } else {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                UiExtensionsKt.showAlertMessage$default(activity, "Error", "Please try again", null, 4, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<WebServiceResponse.ProfileResponse> call, Throwable error) {
                        error.printStackTrace();
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            UiExtensionsKt.showAlertMessage$default(activity, "Error", "Please check your network and try again.", null, 4, null);
                        }
                    }
                });
    }

    /**
     * These static handlers take the fragment as an explicit argument and forward to instance
     * methods. The lambdas set up in onViewCreated capture the fragment and call them.
     */
    private static final void onAvatarFieldClicked(SettingsFragment fragment, View view) {
        fragment.showAvatarChooser();
    }

    private static final void onPasswordClicked(SettingsFragment fragment, View view) {
        fragment.openPasswordSettings();
    }

    private static final void onProfileClicked(SettingsFragment fragment, View view) {
        fragment.openProfileSettings();
    }

    private static final void onLanguageClicked(SettingsFragment fragment, View view) {
        fragment.openLanguageSettings();
    }

    /**
     * The settings view shows the pick at once, before the save completes. The chooser is closed
     * only by the success callback passed to saveAvatar.
     */
    private final void selectAvatar(View view) {
        AvatarImageButton button = (AvatarImageButton) view;

        binding.avatarButton.setAvatar(button.getAvatarName());

        String avatarName = button.getAvatarName();
        // The Function0 passed to saveAvatar as its success callback. It reads avatarDialog when
        // invoked, not when created, so it dismisses whichever chooser is current at that moment
        // and does nothing if none was built.
        final class DismissDialog extends Lambda<Unit> implements Function0<Unit> {
            DismissDialog() {
                super(0);
            }

            public final void dismissDialog() {
                Dialog dialog = avatarDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public Unit invoke() {
                dismissDialog();
                return Unit.INSTANCE;
            }
        }
        saveAvatar(avatarName, new DismissDialog());
    }

    /**
     * Sets each control from stored values first and attaches its change listener afterwards.
     * Because of that order, the initial setChecked calls do not fire the handlers or write the
     * same values back to prefs.
     */
    private final void populatePreferences() {
        // Missing stored codes fall back to en, so these rows show English until showProfile
        // replaces them with the profile's values.
        String locale = AppPreferences.getUlocale(requireContext());
        binding.nativeLanguageValue.setText(new Locale(locale == null ? "en" : locale).getDisplayLanguage());

        String language = AppPreferences.getUnlang(requireContext());
        binding.systemLanguageValue.setText(new Locale(language != null ? language : "en").getDisplayLanguage());

        switch (prefs.getSpeedMode()) {
            case SLOW:
                binding.cpsValueSlow.setChecked(true);
                break;
            case NORMAL:
                binding.cpsValueNormal.setChecked(true);
                break;
            case FAST:
                binding.cpsValueFast.setChecked(true);
                break;
        }

        SettingsFragment fragment = this;
        // Each radio id maps back to the same enum value checked above; see onSpeedChanged.
        binding.cpsSegment.setOnCheckedChangeListener((group, checkedId) -> onSpeedChanged(fragment, group, checkedId));

        switch (prefs.getMatchThreshold()) {
            case LOOSE:
                binding.thresholdValueLoose.setChecked(true);
                break;
            case NORMAL:
                binding.thresholdValueNormal.setChecked(true);
                break;
            case EXACTLY:
                binding.thresholdValueExactly.setChecked(true);
                break;
        }

        binding.thresholdSegment.setOnCheckedChangeListener((group, checkedId) -> onThresholdChanged(fragment, group, checkedId));

        // Same pattern as the groups: the stored state is set before the listener is attached.
        SwitchCompat switchCompat = binding.micOnSwitch;
        switchCompat.setChecked(prefs.isFirstToggleOn());

        binding.micOnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFirstToggleChanged(fragment, buttonView, isChecked));

        switch (prefs.getHintMode()) {
            case OFF:
                binding.hintModeOff.setChecked(true);
                break;
            case PARTIAL:
                binding.hintModePartial.setChecked(true);
                break;
            case ALL:
                binding.hintModeAll.setChecked(true);
                break;
        }

        binding.hintModeSegment.setOnCheckedChangeListener((group, checkedId) -> onHintModeChanged(fragment, group, checkedId));

        SwitchCompat switchCompat2 = binding.speakHintSwitch;
        switchCompat2.setChecked(prefs.isSecondToggleOn());

        binding.speakHintSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSecondToggleChanged(fragment, buttonView, isChecked));

        // Shows the app's version name and version code. A lookup failure is only logged, and
        // those fields keep whatever the layout set.
        try {
            if (getActivity() != null) {
                PackageManager packageManager = requireActivity().getPackageManager();

                if (packageManager != null) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(requireActivity().getPackageName(), 0);
                    binding.releaseNameValue.setText(packageInfo.versionName);
                    binding.releaseVersionValue.setText(String.valueOf(PackageInfoUtils.getVersionCode(packageInfo)));
                }
            }
        } catch (Exception e) {
            Log.d("SettingFragment", "There is no Package " + requireActivity().getPackageName());
            e.printStackTrace();
        }

        // Reset and account deletion both go through a confirmation dialog before anything
        // changes.
        binding.settingResetButton.setOnClickListener(view -> onResetClicked(fragment, view));
        binding.accountDeleteButton.setOnClickListener(view -> onCancelAccountClicked(fragment, view));
    }

    /**
     * Confirmation for resetting local data; only the positive button acts.
     */
    private static final void onResetClicked(SettingsFragment fragment, View view) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.dialog_reset_title)
                .setMessage(R.string.dialog_reset_message)
                .setPositiveButton(
                        R.string.dialog_reset_ok_button,
                        (dialog, which) -> onResetConfirmed(fragment, dialog, which))
                .setNegativeButton(
                        R.string.dialog_reset_cancel_button,
                        (dialog, which) -> onResetCancelled(dialog, which))
                .create()
                .show();
    }

    private static final void onResetCancelled(DialogInterface dialog, int which) {
    }

    /**
     * Clears app data through MJApp and starts MainActivity. It then finishes the host activity so
     * that back cannot return to this screen over the reset data.
     */
    private static final void onResetConfirmed(SettingsFragment fragment, DialogInterface dialog, int which) {
        MJApp.Companion.resetData();
        Intent launchIntent = new Intent(fragment.getActivity(), MainActivity.class);
        fragment.requireActivity().startActivity(launchIntent);
        fragment.requireActivity().finish();
    }

    /**
     * Confirmation for deleting the account, using the platform OK and Cancel labels.
     */
    private static final void onCancelAccountClicked(SettingsFragment fragment, View view) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.setting_label_cancel_account)
                .setMessage(R.string.dialog_message_cancel_account)
                .setPositiveButton(
                        android.R.string.ok,
                        (dialog, which) -> onCancelAccountConfirmed(fragment, dialog, which))
                .setNegativeButton(
                        android.R.string.cancel,
                        (dialog, which) -> onCancelAccountDismissed(dialog, which))
                .create()
                .show();
    }

    /**
     * Starts DeleteAccountTask, which reads the stored username and API key itself.
     */
    private static final void onCancelAccountConfirmed(SettingsFragment fragment, DialogInterface dialog, int which) {
        FragmentActivity activity = fragment.requireActivity();
        new DeleteAccountTask(activity).execute(new String[0]);
    }

    private static final void onCancelAccountDismissed(DialogInterface dialog, int which) {
    }

    /**
     * Maps the checked radio id to a SpeedMode and stores it. Any other id, such as the -1 a
     * RadioGroup reports when its check is cleared, changes nothing.
     */
    private static final void onSpeedChanged(SettingsFragment fragment, RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.cps_value_slow:
                fragment.prefs.setSpeedMode(ChatbotSettings.SpeedMode.SLOW);
                break;
            case R.id.cps_value_normal:
                fragment.prefs.setSpeedMode(ChatbotSettings.SpeedMode.NORMAL);
                break;
            case R.id.cps_value_fast:
                fragment.prefs.setSpeedMode(ChatbotSettings.SpeedMode.FAST);
                break;
        }
    }

    /**
     * Same mapping for the match threshold; the default branch returns without writing.
     */
    private static final void onThresholdChanged(SettingsFragment fragment, RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.threshold_value_exactly:
                fragment.prefs.setMatchThreshold(ChatbotSettings.MatchThreshold.EXACTLY);
                break;
            case R.id.threshold_value_loose:
                fragment.prefs.setMatchThreshold(ChatbotSettings.MatchThreshold.LOOSE);
                break;
            case R.id.threshold_value_normal:
                fragment.prefs.setMatchThreshold(ChatbotSettings.MatchThreshold.NORMAL);
                break;
            default:
                return;
        }
    }

    /**
     * Stores the micOnSwitch state as the first toggle in prefs.
     */
    private static final void onFirstToggleChanged(SettingsFragment fragment, CompoundButton buttonView, boolean isChecked) {
        fragment.prefs.setFirstToggleOn(isChecked);
    }

    /**
     * Same id-to-enum mapping for the hint mode; an unmatched id writes nothing.
     */
    private static final void onHintModeChanged(SettingsFragment fragment, RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.hint_mode_all:
                fragment.prefs.setHintMode(ChatbotSettings.HintMode.ALL);
                break;
            case R.id.hint_mode_off:
                fragment.prefs.setHintMode(ChatbotSettings.HintMode.OFF);
                break;
            case R.id.hint_mode_partial:
                fragment.prefs.setHintMode(ChatbotSettings.HintMode.PARTIAL);
                break;
            default:
                return;
        }
    }

    /**
     * Stores the speakHintSwitch state as the second toggle in prefs.
     */
    private static final void onSecondToggleChanged(SettingsFragment fragment, CompoundButton buttonView, boolean isChecked) {
        fragment.prefs.setSecondToggleOn(isChecked);
    }

    /**
     * Builds a new cancelable dialog on each call, fills its grid with one AvatarImageButton per
     * name, and shows it. The dialog is stored in avatarDialog before it is shown so the save
     * callback can dismiss it. Nothing happens when the fragment is detached. If the layout has no
     * gridLayout, the dialog still opens, empty.
     */
    private final void showAvatarChooser() {
        Dialog dialog;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Dialog chooser = new Dialog(activity, R.style.TransparentDialog);
            chooser.setContentView(R.layout.dialog_avatar_choice);
            chooser.setCanceledOnTouchOutside(true);
            chooser.setCancelable(true);
            avatarDialog = chooser;

            GridLayout gridLayout = (GridLayout) chooser.findViewById(R.id.gridLayout);
            if (gridLayout != null) {
                // Clears any children the layout declares, so the grid holds exactly one button
                // per name from listAvatarNames, in that order.
                gridLayout.removeAllViews();
                // The names come from AvatarImageButton.listAvatarNames. Each new button is given
                // its avatar and the shared click handler before being added, so the grid order
                // follows the array.
                String[] allAvatars = AvatarImageButton.listAvatarNames(gridLayout.getContext());
                int length = allAvatars.length;
                int i = 0;
                while (i < length) {
                    String avatarName = allAvatars[i];
                    i++;

                    AvatarImageButton avatarButton = new AvatarImageButton(gridLayout.getContext());
                    avatarButton.setAvatar(avatarName);
                    SettingsFragment fragment = this;
                    avatarButton.setOnClickListener(view -> onAvatarButtonClicked(fragment, view));
                    gridLayout.addView(avatarButton);
                }
            }
            // avatarDialog was set just above, so this shows the dialog built in this call.
            if (avatarDialog != null && (dialog = avatarDialog) != null) {
                dialog.show();
            }
        }
    }

    /**
     * Reloads the profile and registers the back-stack listener on every call. It must stay paired
     * with the removal in onPause, or the listener piles up and each back-stack change triggers several
     * loads.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen always fetches the profile again, in
        // addition to the back-stack reload.
        loadProfile();

        // The cast assumes the host is an AppCompatActivity; the title is set only when it has a
        // support action bar.
        AppCompatActivity actionBarActivity = (AppCompatActivity) getActivity();
        if (actionBarActivity != null) {
            ActionBar supportActionBar = actionBarActivity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(R.string.title_settings);
            }
        }
        // Same instance as removed in onPause; see the field.
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    /**
     * Creates prefs before populatePreferences reads and writes it; binding was already set by
     * onCreateView. The device language row names the default locale's language in the display
     * locale.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Context context = requireContext();
        prefs = new ChatbotSettings(context);

        SettingsFragment fragment = this;
        binding.avatarButton.setOnClickListener(clicked -> onAvatarFieldClicked(fragment, clicked));

        binding.passwordChangeButton.setOnClickListener(clicked -> onPasswordClicked(fragment, clicked));

        binding.editProfileButton.setOnClickListener(clicked -> onProfileClicked(fragment, clicked));

        binding.langEditButton.setOnClickListener(clicked -> onLanguageClicked(fragment, clicked));

        String defaultDisplayLanguage = Locale.getDefault().getDisplayLanguage();
        binding.deviceLanguageValue.setText(defaultDisplayLanguage);

        populatePreferences();
    }

    /**
     * Inflates the settings menu and tints the logout icon white. SRC_ATOP keeps the icon's alpha
     * shape and replaces its colour. The tint is skipped when detached, because the colour lookup
     * needs a context.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_setting, menu);
        if (getContext() != null) {
            menu.findItem(R.id.action_logout).getIcon().setColorFilter(
                    ColorFilters.create(ContextCompat.getColor(requireContext(), R.color.white), PorterDuff.Mode.SRC_ATOP));
        }
    }

    /**
     * Inflates with attachToRoot false because the fragment manager attaches the returned root.
     * setHasOptionsMenu(true) is what makes onCreateOptionsMenu and onOptionsItemSelected run for
     * this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = SettingsFragmentBinding.inflate(inflater, container, false);

        setHasOptionsMenu(true);

        SettingsFragmentBinding currentBinding = binding;
        return currentBinding != null ? currentBinding.getRoot() : null;
    }

    /**
     * Only the logout item is acted on here, by showing the confirmation dialog; other items go
     * straight to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_logout) {
            return super.onOptionsItemSelected(item);
        }
        showLogoutDialog();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the same listener instance added in onResume, so back-stack changes while paused
        // do not trigger loads.
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    /**
     * Holds no members; the public constructor only takes the marker argument and delegates to the
     * private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * doInBackground performs the blocking logout request and sets the two result fields, which
     * onPostExecute then reads to decide whether to restart and what to show.
     */
    private static final class LogoutTask extends AsyncTaskCoroutine<String, String> {
        /**
         * Stays false after any I/O or JSON error or an empty body, so onPostExecute then does not
         * restart.
         */
        private boolean success;
        /**
         * Code returned by the server and shown as a toast; it stays null when the reply lacks
         * message_code.
         */
        private String messageCode;
        private final WeakReference<FragmentActivity> activityRef;

        public LogoutTask(FragmentActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Returns null once the activity has been collected; the UI steps in onPostExecute check
         * for that before acting.
         */
        private final Activity activity() {
            Object obj = activityRef.get();
            return (Activity) obj;
        }

        /**
         * Sends an HTTP DELETE with an empty form body and the API key header, then parses the
         * JSON reply. success decides the outcome, and message_code is kept when present.
         * getBoolean throws if success is missing, which is caught like any other JSON error and
         * leaves success false.
         */
        @Override
        protected String doInBackground(String... params) {
            // empty form body; the builder keeps its default charset
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            FormBody formBody = formBodyBuilder.build();
            Request.Builder requestBuilder = new Request.Builder().url("https://lessons.example/api/v1/logout");
            String apiKey = AppPreferences.getApiKey(activity());
            Request request = requestBuilder.addHeader("apikey", apiKey).delete(formBody).build();

            try {
                okhttp3.Call call = ApiClient.getInstance().getHttpClient().newCall(request);
                // execute blocks until the response arrives, which is why the call is made in
                // doInBackground.
                okhttp3.Response response = call.execute();
                ResponseBody body = response.body();
                if (body != null) {
                    JSONObject data = new JSONObject(body.string());
                    success = data.getBoolean("success");
                    if (success) {
                        MJApp.Companion.resetData();
                    }

                    if (data.has("message_code")) {
                        String codeMessage = data.getString("message_code");
                        messageCode = codeMessage;
                        Log.d("Message Code: ", codeMessage == null ? "" : codeMessage);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            // The returned value is not read by onPostExecute; the fields carry the result.
            return "Done";
        }

        /**
         * On success it starts MainActivity and finishes the current activity so it cannot be
         * returned to. The message-code toast is shown whether or not logout succeeded, and a null
         * or empty code is skipped.
         */
        @Override
        protected void onPostExecute(String result) {
            if (success) {
                MJApp.Companion.resetData();
                Activity activity = activity();
                if (activity != null) {
                    Intent launchIntent = new Intent(activity, MainActivity.class);
                    activity.startActivity(launchIntent);
                    activity.finish();
                }
            }

            String code = messageCode;
            if (code != null && code.length() != 0 && activity() != null) {
                Toast.makeText(activity(), code, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Follows the same pattern as LogoutTask but calls the profile endpoint, sending the stored
     * username in the form body. Its onPostExecute always reports the outcome with a long toast.
     */
    private static final class DeleteAccountTask extends AsyncTaskCoroutine<String, String> {
        /**
         * False unless the server replies with success true. Request and parse errors also leave
         * it false, which leads to the failure toast.
         */
        private boolean deleted;
        private final WeakReference<FragmentActivity> activityRef;

        public DeleteAccountTask(FragmentActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        private final Activity activity() {
            Object obj = activityRef.get();
            return (Activity) obj;
        }

        @Override
        protected String doInBackground(String... params) {
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            String username = AppPreferences.getUsername(activity());
            // A missing stored username is sent as an empty username field.
            FormBody formBody = formBodyBuilder.add("username", username != null ? username : "").build();
            Request.Builder requestBuilder = new Request.Builder().url("https://lessons.example/api/v2/profile");
            String apiKey = AppPreferences.getApiKey(activity());
            Request req = requestBuilder.addHeader("apikey", apiKey).delete(formBody).build();
            try {
                okhttp3.Call called = ApiClient.getInstance().getHttpClient().newCall(req);
                okhttp3.Response response = called.execute();
                ResponseBody body = response.body();
                if (body != null) {
                    JSONObject json = new JSONObject(body.string());
                    deleted = json.getBoolean("success");
                    if (deleted) {
                        MJApp.Companion.resetData();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            // On success it shows a long confirmation toast and restarts at MainActivity.
            // Otherwise it warns that deletion may have failed, a message that also covers network
            // and parse errors. Nothing is shown if the activity is gone.
            if (deleted) {
                MJApp.Companion.resetData();
                Activity activity = activity();
                if (activity != null) {
                    Toast.makeText(activity, "You have successfully deleted your account. We look forward to seeing you again.", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(activity, MainActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            } else if (activity() != null) {
                Toast.makeText(activity(), "The account deletion may have failed. Please contact support.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
