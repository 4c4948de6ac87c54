/*
 * Shows a dialog for editing chatbot settings (auto speak, auto mic, match threshold and hint
 * mode) and saves each change to ChatbotSettings. onAttach creates the settings object, and
 * onCreateDialog uses it, so onAttach must run first; the fragment lifecycle guarantees this.
 * onCreateDialog builds a full-screen dialog without a title, then setupControls copies the saved
 * values into the controls. Listeners are attached only after that copy is done. Each change
 * handler writes the new value and then notifies the optional change listener. The chained setters
 * register both listeners, and the dismiss listener fires from onDismiss.
 */
package com.talnenia.android.japaneseexercise.chat

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch

import androidx.fragment.app.DialogFragment

import app.settings.ChatbotSettings

import com.talnenia.android.japaneseexercise.MJApp

import info.hoang8f.android.segmented.SegmentedGroup

import jp.co.akademia.missionjapanese.R

internal
class ChatSettingsDialogFragment : DialogFragment() {
    private val TAG = "ChatSettingDialogFrag"

    interface OnSettingChangedListener {
        fun onSettingChanged(view: View)
    }

    interface OnDismissListener {
        fun onDismiss()
    }

    /**
     * Assigned in onAttach; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: ChatbotSettings

    private fun setupControls(dialog: Dialog) {
        // Each !! throws if dialog_chat_settings lacks the view, so the ids here must match the
        // layout.
        val autoMicButton = dialog.findViewById<Switch>(R.id.autoMicToggle)!!
        val autoSpeakButton = dialog.findViewById<Switch>(R.id.autoSpeakToggle)!!

        val thresholdSelection = dialog.findViewById<SegmentedGroup>(R.id.threshold_segment)!!
        val hintModeGroup = dialog.findViewById<SegmentedGroup>(R.id.hint_mode_segments)!!

        // Each control's saved value is set before its listener is attached. Checking a button
        // after that would call the handler and save the value back.
        autoSpeakButton.isChecked = prefs.getAutoSpeak()
        autoSpeakButton.setOnCheckedChangeListener { btn, isChecked ->
            onAutoSpeakToggled(btn, isChecked)
        }

        autoMicButton.isChecked = prefs.getAutoMic()
        autoMicButton.setOnCheckedChangeListener { btn, isChecked ->
            onAutoMicToggled(btn, isChecked)
        }

        // Checking one button inside the segmented group unchecks the others, so exactly the saved
        // threshold shows as selected.
        when (prefs.getMatchThreshold()) {
            ChatbotSettings.MatchThreshold.LOOSE -> {
                val btn = thresholdSelection.findViewById<RadioButton>(R.id.threshold_loose_button)!!
                btn.isChecked = true
            }
            ChatbotSettings.MatchThreshold.NORMAL -> {
                val btn = thresholdSelection.findViewById<RadioButton>(R.id.threshold_normal_button)!!
                btn.isChecked = true
            }
            ChatbotSettings.MatchThreshold.EXACTLY -> {
                val btn = thresholdSelection.findViewById<RadioButton>(R.id.threshold_exactly_button)!!
                btn.isChecked = true
            }
        }
        thresholdSelection.setOnCheckedChangeListener { btn, checkedId ->
            onThresholdChanged(btn, checkedId)
        }

        when (prefs.getHintMode()) {
            ChatbotSettings.HintMode.OFF -> {
                val btn = hintModeGroup.findViewById<RadioButton>(R.id.hint_mode_off_button)!!
                btn.isChecked = true
            }
            ChatbotSettings.HintMode.PARTIAL -> {
                val btn = hintModeGroup.findViewById<RadioButton>(R.id.hint_mode_partial_button)!!
                btn.isChecked = true
            }
            ChatbotSettings.HintMode.ALL -> {
                val btn = hintModeGroup.findViewById<RadioButton>(R.id.hint_mode_all_button)!!
                btn.isChecked = true
            }
        }
        hintModeGroup.setOnCheckedChangeListener { btn, checkedId ->
            onHintModeChanged(btn, checkedId)
        }
    }

    private fun onAutoSpeakToggled(button: CompoundButton, isChecked: Boolean) {
        prefs.setAutoSpeak(isChecked)
        changeListener?.onSettingChanged(button)
    }

    private fun onHintModeChanged(button: RadioGroup, checkedId: Int) {
        // Maps the checked button id to a hint mode. Any other id, such as -1 when the group is
        // cleared, returns before the listener is notified, so nothing is saved or reported.
        when (checkedId) {
            R.id.hint_mode_off_button -> prefs.setHintMode(ChatbotSettings.HintMode.OFF)
            R.id.hint_mode_partial_button -> prefs.setHintMode(ChatbotSettings.HintMode.PARTIAL)
            R.id.hint_mode_all_button -> prefs.setHintMode(ChatbotSettings.HintMode.ALL)
            else -> {
                return
            }
        }
        changeListener?.onSettingChanged(button)
    }

    private fun onAutoMicToggled(button: CompoundButton, isChecked: Boolean) {
        prefs.setAutoMic(isChecked)
        changeListener?.onSettingChanged(button)
    }

    /**
     * Works like onHintModeChanged: it saves first, then notifies, and ignores unknown ids.
     */
    private fun onThresholdChanged(button: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.threshold_loose_button -> prefs.setMatchThreshold(ChatbotSettings.MatchThreshold.LOOSE)
            R.id.threshold_normal_button -> prefs.setMatchThreshold(ChatbotSettings.MatchThreshold.NORMAL)
            R.id.threshold_exactly_button -> prefs.setMatchThreshold(ChatbotSettings.MatchThreshold.EXACTLY)
            else -> return
        }
        changeListener?.onSettingChanged(button)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses the fragment's context if there is one, then the activity, then the application
        // context.
        val ctx = context ?: activity ?: MJApp.getAppContext()
        val dialog = Dialog(ctx)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // On API 30 and above the status bar is hidden through the insets controller. Older
        // versions use FLAG_FULLSCREEN instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dialog.window?.decorView?.windowInsetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            dialog.window?.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        dialog.setContentView(R.layout.dialog_chat_settings)
        // A transparent window background leaves only the layout's own drawing visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setupControls(dialog)

        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        prefs = ChatbotSettings(context)
    }

    private var dismissListener: OnDismissListener? = null
    /**
     * Returns this, so the listener setters can be chained. The listener lives only in this
     * fragment instance.
     */
    fun setOnDismissListener(listener: OnDismissListener): ChatSettingsDialogFragment {
        dismissListener = listener
        return this
    }

    private var changeListener: OnSettingChangedListener? = null
    fun setOnSettingChangedListener(listener: OnSettingChangedListener): ChatSettingsDialogFragment {
        changeListener = listener
        return this
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The listener is called before super.onDismiss, while the fragment is still attached.
        dismissListener?.onDismiss()
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismisses the fragment itself once its view is destroyed.
        dismiss()
    }
}
