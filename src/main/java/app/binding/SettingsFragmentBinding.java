/*
 * Builds a typed holder of views for the settings screen layout, so callers can reach each child
 * through a final field instead of repeated id lookups. A caller either calls inflate, which
 * creates the view tree and passes its root on to bind, or calls bind directly with a root view it
 * already has. bind looks up every expected child by id in a fixed order, and it builds the holder
 * only if each lookup succeeds. If any lookup fails, bind throws a NullPointerException naming the
 * first missing id. The result is never partly filled in: callers get either a holder with every
 * field set, or an exception.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;

import com.talnenia.android.japaneseexercise.widget.AvatarImageButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import jp.co.akademia.missionjapanese.R;

import androidx.viewbinding.ViewBindings;

/**
 * Instances can't change after construction, and every public field points into the same view tree
 * that getRoot returns. This holder keeps no other state, so two bind calls on one root give two
 * holders that share the same views.
 */
public final class SettingsFragmentBinding {
    /**
     * This is the view that bind received, cast to FrameLayout, and getRoot exposes it. It is the
     * same object as the public root field.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button accountDeleteButton;

    @NonNull
    public final RelativeLayout accountLayout;

    @NonNull
    public final TextView adminHeader;

    @NonNull
    public final FrameLayout avatarArea;

    @NonNull
    public final AvatarImageButton avatarButton;

    @NonNull
    public final TextView chatbotSettingHeader;

    @NonNull
    public final TextView cpsLabel;

    /**
     * The three cpsValue radio buttons below are looked up on their own, by id, from the whole
     * tree. bind does not check that they sit inside this group.
     */
    @NonNull
    public final SegmentedGroup cpsSegment;

    @NonNull
    public final RadioButton cpsValueFast;

    @NonNull
    public final RadioButton cpsValueNormal;

    @NonNull
    public final RadioButton cpsValueSlow;

    @NonNull
    public final TextView deviceLanguageTitle;

    @NonNull
    public final TextView deviceLanguageValue;

    @NonNull
    public final ImageButton editProfileButton;

    @NonNull
    public final RadioButton hintModeAll;

    @NonNull
    public final RadioButton hintModeOff;

    @NonNull
    public final RadioButton hintModePartial;

    @NonNull
    public final TextView hintModeRadioLabel;

    /**
     * Paired with the hintMode radio buttons in the same way as cpsSegment: each button is looked
     * up separately, with no check of which group holds it.
     */
    @NonNull
    public final SegmentedGroup hintModeSegment;

    @NonNull
    public final TextView infoHeader;

    @NonNull
    public final ImageButton langEditButton;

    @NonNull
    public final TextView langSettingHeader;

    @NonNull
    public final TextView micOnLabel;

    @NonNull
    public final SwitchCompat micOnSwitch;

    @NonNull
    public final TextView missionSettingHeader;

    @NonNull
    public final TextView nameValue;

    @NonNull
    public final TextView nativeLanguageTitle;

    @NonNull
    public final TextView nativeLanguageValue;

    @NonNull
    public final NestedScrollView nestedScrollView;

    @NonNull
    public final TextView nicknameValue;

    @NonNull
    public final ImageButton passwordChangeButton;

    @NonNull
    public final TextView passwordLabel;

    @NonNull
    public final RelativeLayout passwordLayout;

    @NonNull
    public final LinearLayout profile;

    @NonNull
    public final TextView profileHeader;

    @NonNull
    public final TextView releaseNameLabel;

    @NonNull
    public final TextView releaseNameValue;

    @NonNull
    public final TextView releaseVersionLabel;

    @NonNull
    public final TextView releaseVersionValue;

    /**
     * This is the same object as rootView, assigned from a second cast of the view given to bind.
     * Code using either root or getRoot() works on one view.
     */
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final Button settingResetButton;

    @NonNull
    public final TextView settingResetLabel;

    @NonNull
    public final TextView speakHintLabel;

    @NonNull
    public final SwitchCompat speakHintSwitch;

    @NonNull
    public final TextView systemLanguageTitle;

    @NonNull
    public final TextView systemLanguageValue;

    @NonNull
    public final TextView thresholdLabel;

    /**
     * Holds the three thresholdValue buttons in the layout. As with the other segments, bind looks
     * up each button separately from the root.
     */
    @NonNull
    public final SegmentedGroup thresholdSegment;

    @NonNull
    public final RadioButton thresholdValueExactly;

    @NonNull
    public final RadioButton thresholdValueLoose;

    @NonNull
    public final RadioButton thresholdValueNormal;

    @NonNull
    public final TextView usernameValue;

    /**
     * Only bind calls this, and only after every reference has passed its null check, so the
     * NonNull annotations hold for every instance. The constructor stores each argument as it is
     * and does no further work.
     */
    private SettingsFragmentBinding(@NonNull FrameLayout rootView, @NonNull Button accountDeleteButton,
            @NonNull RelativeLayout accountLayout, @NonNull TextView adminHeader,
            @NonNull FrameLayout avatarArea, @NonNull AvatarImageButton avatarButton,
            @NonNull TextView chatbotSettingHeader, @NonNull TextView cpsLabel,
            @NonNull SegmentedGroup cpsSegment, @NonNull RadioButton cpsValueFast,
            @NonNull RadioButton cpsValueNormal, @NonNull RadioButton cpsValueSlow,
            @NonNull TextView deviceLanguageTitle, @NonNull TextView deviceLanguageValue,
            @NonNull ImageButton editProfileButton, @NonNull RadioButton hintModeAll,
            @NonNull RadioButton hintModeOff, @NonNull RadioButton hintModePartial,
            @NonNull TextView hintModeRadioLabel, @NonNull SegmentedGroup hintModeSegment,
            @NonNull TextView infoHeader, @NonNull ImageButton langEditButton,
            @NonNull TextView langSettingHeader, @NonNull TextView micOnLabel,
            @NonNull SwitchCompat micOnSwitch, @NonNull TextView missionSettingHeader,
            @NonNull TextView nameValue, @NonNull TextView nativeLanguageTitle,
            @NonNull TextView nativeLanguageValue, @NonNull NestedScrollView nestedScrollView,
            @NonNull TextView nicknameValue, @NonNull ImageButton passwordChangeButton,
            @NonNull TextView passwordLabel, @NonNull RelativeLayout passwordLayout,
            @NonNull LinearLayout profile, @NonNull TextView profileHeader,
            @NonNull TextView releaseNameLabel, @NonNull TextView releaseNameValue,
            @NonNull TextView releaseVersionLabel, @NonNull TextView releaseVersionValue,
            @NonNull FrameLayout root, @NonNull Button settingResetButton,
            @NonNull TextView settingResetLabel, @NonNull TextView speakHintLabel,
            @NonNull SwitchCompat speakHintSwitch, @NonNull TextView systemLanguageTitle,
            @NonNull TextView systemLanguageValue, @NonNull TextView thresholdLabel,
            @NonNull SegmentedGroup thresholdSegment, @NonNull RadioButton thresholdValueExactly,
            @NonNull RadioButton thresholdValueLoose, @NonNull RadioButton thresholdValueNormal,
            @NonNull TextView usernameValue) {
        this.rootView = rootView;
        this.accountDeleteButton = accountDeleteButton;
        this.accountLayout = accountLayout;
        this.adminHeader = adminHeader;
        this.avatarArea = avatarArea;
        this.avatarButton = avatarButton;
        this.chatbotSettingHeader = chatbotSettingHeader;
        this.cpsLabel = cpsLabel;
        this.cpsSegment = cpsSegment;
        this.cpsValueFast = cpsValueFast;
        this.cpsValueNormal = cpsValueNormal;
        this.cpsValueSlow = cpsValueSlow;
        this.deviceLanguageTitle = deviceLanguageTitle;
        this.deviceLanguageValue = deviceLanguageValue;
        this.editProfileButton = editProfileButton;
        this.hintModeAll = hintModeAll;
        this.hintModeOff = hintModeOff;
        this.hintModePartial = hintModePartial;
        this.hintModeRadioLabel = hintModeRadioLabel;
        this.hintModeSegment = hintModeSegment;
        this.infoHeader = infoHeader;
        this.langEditButton = langEditButton;
        this.langSettingHeader = langSettingHeader;
        this.micOnLabel = micOnLabel;
        this.micOnSwitch = micOnSwitch;
        this.missionSettingHeader = missionSettingHeader;
        this.nameValue = nameValue;
        this.nativeLanguageTitle = nativeLanguageTitle;
        this.nativeLanguageValue = nativeLanguageValue;
        this.nestedScrollView = nestedScrollView;
        this.nicknameValue = nicknameValue;
        this.passwordChangeButton = passwordChangeButton;
        this.passwordLabel = passwordLabel;
        this.passwordLayout = passwordLayout;
        this.profile = profile;
        this.profileHeader = profileHeader;
        this.releaseNameLabel = releaseNameLabel;
        this.releaseNameValue = releaseNameValue;
        this.releaseVersionLabel = releaseVersionLabel;
        this.releaseVersionValue = releaseVersionValue;
        this.root = root;
        this.settingResetButton = settingResetButton;
        this.settingResetLabel = settingResetLabel;
        this.speakHintLabel = speakHintLabel;
        this.speakHintSwitch = speakHintSwitch;
        this.systemLanguageTitle = systemLanguageTitle;
        this.systemLanguageValue = systemLanguageValue;
        this.thresholdLabel = thresholdLabel;
        this.thresholdSegment = thresholdSegment;
        this.thresholdValueExactly = thresholdValueExactly;
        this.thresholdValueLoose = thresholdValueLoose;
        this.thresholdValueNormal = thresholdValueNormal;
        this.usernameValue = usernameValue;
    }

    /**
     * Returns the view given to bind, typed as FrameLayout. After inflate, this is the view it
     * added to the parent, or the detached root when no parent was attached.
     */
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Both inflating and binding happen here. Views are created fresh on each call, so two calls
     * give two separate trees and holders.
     */
    @NonNull
    public static SettingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false while still passing parent lets the inflater use the
        // parent's layout parameters for the root, without adding the root to the parent yet. A
        // null parent is allowed at this step.
        View root = inflater.inflate(R.layout.fragment_setting, parent, false);
        // Attaching is done by hand after inflation. If a caller passes true with a null parent,
        // addView is called on null and throws a NullPointerException, so true requires a non-null
        // parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind checks the new tree, so a layout missing any expected id fails here, at the inflate
        // call, rather than later on first use of a field.
        return bind(root);
    }

    /**
     * The lookups form one straight chain inside a labeled block. Each found view becomes a local,
     * and only the last statement of the block builds the holder. Any miss jumps past that
     * statement to the error path, so no holder is created from a partial set of views.
     */
    @NonNull
    public static SettingsFragmentBinding bind(@NonNull View rootView) {
        // id is declared outside the block so it still holds the last id tried after a break. The
        // error path uses it to name the view that could not be found.
        int id;
        // The label and the String declared after the block share the name missingId without
        // clashing, because Java keeps labels and variables in separate namespaces.
        missingId: {
            // id is assigned before each lookup, not after it. That ordering is what makes a break
            // report the id that actually failed. If account_delete_button is absent, the chain
            // stops here with id equal to R.id.account_delete_button.
            id = R.id.account_delete_button;
            // ViewBindings.findChildViewById gives null when no matching descendant is found. If a
            // view with this id exists but isn't a Button, the cast throws ClassCastException
            // instead of reaching the missing-id path.
            Button accountDeleteButton = (Button) ViewBindings.findChildViewById(rootView, id);
            // A null here ends the chain at once, so later ids are never checked. If several views
            // are missing, only the first one in this order is reported.
            if (accountDeleteButton == null) {
                break missingId;
            }

            id = R.id.accountLayout;
            RelativeLayout accountLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (accountLayout == null) {
                break missingId;
            }

            id = R.id.admin_header;
            TextView adminHeader = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (adminHeader == null) {
                break missingId;
            }

            id = R.id.avatar_area;
            FrameLayout avatarArea = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (avatarArea == null) {
                break missingId;
            }

            id = R.id.avatar_button;
            AvatarImageButton avatarButton = (AvatarImageButton) ViewBindings.findChildViewById(rootView, id);
            if (avatarButton == null) {
                break missingId;
            }

            id = R.id.chatbot_setting_header;
            TextView chatbotSettingHeader = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (chatbotSettingHeader == null) {
                break missingId;
            }

            id = R.id.cps_label;
            TextView cpsLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (cpsLabel == null) {
                break missingId;
            }

            // Finding the segment and finding its buttons are independent steps. A layout could
            // hold this group with its buttons placed elsewhere and still pass bind.
            id = R.id.cps_segment;
            SegmentedGroup cpsSegment = (SegmentedGroup) ViewBindings.findChildViewById(rootView, id);
            if (cpsSegment == null) {
                break missingId;
            }

            id = R.id.cps_value_fast;
            RadioButton cpsValueFast = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (cpsValueFast == null) {
                break missingId;
            }

            id = R.id.cps_value_normal;
            RadioButton cpsValueNormal = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (cpsValueNormal == null) {
                break missingId;
            }

            id = R.id.cps_value_slow;
            RadioButton cpsValueSlow = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (cpsValueSlow == null) {
                break missingId;
            }

            id = R.id.device_language_title;
            TextView deviceLanguageTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (deviceLanguageTitle == null) {
                break missingId;
            }

            id = R.id.device_language_value;
            TextView deviceLanguageValue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (deviceLanguageValue == null) {
                break missingId;
            }

            id = R.id.edit_profile_button;
            ImageButton editProfileButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (editProfileButton == null) {
                break missingId;
            }

            // The hintMode lookups follow the same steps as the cps ones: three radio buttons,
            // then their label and group, each needing its own id.
            id = R.id.hint_mode_all;
            RadioButton hintModeAll = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (hintModeAll == null) {
                break missingId;
            }

            id = R.id.hint_mode_off;
            RadioButton hintModeOff = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (hintModeOff == null) {
                break missingId;
            }

            id = R.id.hint_mode_partial;
            RadioButton hintModePartial = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (hintModePartial == null) {
                break missingId;
            }

            id = R.id.hint_mode_radio_label;
            TextView hintModeRadioLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (hintModeRadioLabel == null) {
                break missingId;
            }

            id = R.id.hint_mode_segment;
            SegmentedGroup hintModeSegment = (SegmentedGroup) ViewBindings.findChildViewById(rootView, id);
            if (hintModeSegment == null) {
                break missingId;
            }

            id = R.id.info_header;
            TextView infoHeader = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (infoHeader == null) {
                break missingId;
            }

            id = R.id.lang_edit_button;
            ImageButton langEditButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (langEditButton == null) {
                break missingId;
            }

            id = R.id.lang_setting_header;
            TextView langSettingHeader = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (langSettingHeader == null) {
                break missingId;
            }

            id = R.id.mic_on_label;
            TextView micOnLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (micOnLabel == null) {
                break missingId;
            }

            id = R.id.mic_on_switch;
            SwitchCompat micOnSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
            if (micOnSwitch == null) {
                break missingId;
            }

            id = R.id.mission_setting_header;
            TextView missionSettingHeader = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (missionSettingHeader == null) {
                break missingId;
            }

            id = R.id.name_value;
            TextView nameValue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (nameValue == null) {
                break missingId;
            }

            id = R.id.native_language_title;
            TextView nativeLanguageTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (nativeLanguageTitle == null) {
                break missingId;
            }

            id = R.id.native_language_value;
            TextView nativeLanguageValue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (nativeLanguageValue == null) {
                break missingId;
            }

            // The scroll container is looked up like any other child. If the id is on the root
            // itself rather than a descendant, this lookup gives null and bind fails.
            id = R.id.nested_scroll_view;
            NestedScrollView nestedScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
            if (nestedScrollView == null) {
                break missingId;
            }

            id = R.id.nickname_value;
            TextView nicknameValue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (nicknameValue == null) {
                break missingId;
            }

            id = R.id.password_change_button;
            ImageButton passwordChangeButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (passwordChangeButton == null) {
                break missingId;
            }

            id = R.id.password_label;
            TextView passwordLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (passwordLabel == null) {
                break missingId;
            }

            id = R.id.passwordLayout;
            RelativeLayout passwordLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (passwordLayout == null) {
                break missingId;
            }

            // The profile container's own children, such as nameValue and usernameValue, are still
            // found from rootView rather than from within this layout.
            id = R.id.profile;
            LinearLayout profile = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (profile == null) {
                break missingId;
            }

            id = R.id.profile_header;
            TextView profileHeader = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (profileHeader == null) {
                break missingId;
            }

            id = R.id.release_name_label;
            TextView releaseNameLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (releaseNameLabel == null) {
                break missingId;
            }

            id = R.id.release_name_value;
            TextView releaseNameValue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (releaseNameValue == null) {
                break missingId;
            }

            id = R.id.release_version_label;
            TextView releaseVersionLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (releaseVersionLabel == null) {
                break missingId;
            }

            id = R.id.release_version_value;
            TextView releaseVersionValue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (releaseVersionValue == null) {
                break missingId;
            }

            // The root is taken from the argument itself, not found by id. If rootView isn't a
            // FrameLayout, this cast throws ClassCastException before any remaining id is checked.
            FrameLayout root = (FrameLayout) rootView;

            // Lookups continue after the root cast in the same order as the fields. Every
            // reference the constructor needs is set by the time the block reaches its last
            // statement.
            id = R.id.setting_reset_button;
            Button settingResetButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (settingResetButton == null) {
                break missingId;
            }

            id = R.id.setting_reset_label;
            TextView settingResetLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (settingResetLabel == null) {
                break missingId;
            }

            id = R.id.speak_hint_label;
            TextView speakHintLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (speakHintLabel == null) {
                break missingId;
            }

            id = R.id.speak_hint_switch;
            SwitchCompat speakHintSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
            if (speakHintSwitch == null) {
                break missingId;
            }

            id = R.id.system_language_title;
            TextView systemLanguageTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (systemLanguageTitle == null) {
                break missingId;
            }

            id = R.id.system_language_value;
            TextView systemLanguageValue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (systemLanguageValue == null) {
                break missingId;
            }

            id = R.id.threshold_label;
            TextView thresholdLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (thresholdLabel == null) {
                break missingId;
            }

            id = R.id.threshold_segment;
            SegmentedGroup thresholdSegment = (SegmentedGroup) ViewBindings.findChildViewById(rootView, id);
            if (thresholdSegment == null) {
                break missingId;
            }

            id = R.id.threshold_value_exactly;
            RadioButton thresholdValueExactly = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (thresholdValueExactly == null) {
                break missingId;
            }

            id = R.id.threshold_value_loose;
            RadioButton thresholdValueLoose = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (thresholdValueLoose == null) {
                break missingId;
            }

            id = R.id.threshold_value_normal;
            RadioButton thresholdValueNormal = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (thresholdValueNormal == null) {
                break missingId;
            }

            id = R.id.username_value;
            TextView usernameValue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (usernameValue == null) {
                break missingId;
            }

            // This is reached only when every lookup gave a non-null view. rootView is cast again
            // here for the private rootView field, and the earlier local root fills the public
            // root field, so both point at one view.
            return new SettingsFragmentBinding((FrameLayout) rootView, accountDeleteButton,
                    accountLayout, adminHeader, avatarArea, avatarButton, chatbotSettingHeader,
                    cpsLabel, cpsSegment, cpsValueFast, cpsValueNormal, cpsValueSlow,
                    deviceLanguageTitle, deviceLanguageValue, editProfileButton, hintModeAll,
                    hintModeOff, hintModePartial, hintModeRadioLabel, hintModeSegment, infoHeader,
                    langEditButton, langSettingHeader, micOnLabel, micOnSwitch, missionSettingHeader,
                    nameValue, nativeLanguageTitle, nativeLanguageValue, nestedScrollView,
                    nicknameValue, passwordChangeButton, passwordLabel, passwordLayout, profile,
                    profileHeader, releaseNameLabel, releaseNameValue, releaseVersionLabel,
                    releaseVersionValue, root, settingResetButton, settingResetLabel,
                    speakHintLabel, speakHintSwitch, systemLanguageTitle, systemLanguageValue,
                    thresholdLabel, thresholdSegment, thresholdValueExactly, thresholdValueLoose,
                    thresholdValueNormal, usernameValue);
        }
        // This is reached only through a break. getResourceName turns the stored int id into its
        // full package:type/entry resource name for the message. If the id has no resource entry,
        // that call throws Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        // The exception states which required child was absent, and callers can't catch a partial
        // result, since bind returns a holder only on full success.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
