/*
 * Shows a live room's current auto-translation switch and target language, and reports each change
 * to a Listener as soon as the user makes it. Callers build it with newInstance and must call
 * setListener before showing it. Both are plain fields, not arguments, so an instance recreated by
 * the framework has neither and closes itself in onCreate. The Close button only dismisses; no
 * change waits for it.
 */
package settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.translate.Language;

import com.talnenia.android.japaneseexercise.translation.widget.LanguageSelectView;

import jp.co.akademia.missionjapanese.R;

/** A live room's translation settings: auto-translation on or off, and the language it translates into. */
public class TranslationSettingsDialogFragment extends DialogFragment {
    public interface Listener {
        void onAutoTranslationChanged(boolean enabled);
        void onLanguageChanged(Language language);
    }

    private boolean autoTranslationEnabled;
    private Language language;
    private Listener listener;

    /**
     * The values go into fields rather than a Bundle of arguments, so they are lost if the
     * framework recreates the fragment.
     */
    public static TranslationSettingsDialogFragment newInstance(boolean autoTranslationEnabled, Language language) {
        TranslationSettingsDialogFragment fragment = new TranslationSettingsDialogFragment();
        fragment.autoTranslationEnabled = autoTranslationEnabled;
        fragment.language = language;
        return fragment;
    }

    /**
     * Must be called before the fragment is created; a null listener at onCreate makes it dismiss
     * itself.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the framework, it has lost its settings and listener: it closes without
        // building its dialog, and the room shows a new one when the user asks again.
        if (listener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_translation_settings, null);
        Switch autoSwitch = view.findViewById(R.id.auto_translation_switch);
        autoSwitch.setChecked(autoTranslationEnabled);
        // Fires on every toggle, so the room applies the setting at once rather than on Close.
        autoSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (listener != null) {
                listener.onAutoTranslationChanged(checked);
            }
        });
        LanguageSelectView languageSelect = view.findViewById(R.id.language_select);
        languageSelect.setLang(language);
        // Each chosen language is reported immediately, the same way as the switch.
        languageSelect.setListener(selected -> {
            if (listener != null) {
                listener.onLanguageChanged(selected);
            }
        });
        // A null click listener on the positive button means Close just dismisses; all changes
        // were already reported.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.chat_room_timeline_menu_item_translation_settings)
                .setView(view)
                .setPositiveButton(R.string.button_close, null)
                .create();
    }
}
