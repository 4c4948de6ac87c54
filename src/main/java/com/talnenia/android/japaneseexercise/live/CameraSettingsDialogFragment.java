/*
 * Shows a dialog with two switches, one for the camera view mode (cover or contain) and one for
 * the camera to use (rear or front), and reports each toggle to a listener at once. newInstance
 * stores the starting values in the arguments, and onCreateDialog reads them back, builds the
 * views and wires the switches. Each switch change goes through a private setter that stores the
 * value, refreshes the labels and then notifies the listener given to setListener. The close
 * button only cancels the dialog, because every change has already been reported.
 */
package com.talnenia.android.japaneseexercise.live;

import camera.CameraToUse;
import member.ViewMode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.akademia.missionjapanese.R;

public class CameraSettingsDialogFragment extends DialogFragment {
    private ViewMode cameraMode;
    private CameraToUse cameraToUse;
    /**
     * Set only through setListener and not kept in the arguments, so it stays null until the host
     * sets it.
     */
    CameraSettingsListener listener;
    private Switch cameraModeSwitch;
    private TextView cameraModeLabel;
    private Switch cameraToUseSwitch;
    private TextView cameraToUseLabel;

    /**
     * Called from the mode switch. The labels are refreshed before the listener hears of the
     * change, and with no listener only the labels change.
     */
    private void setCameraMode(ViewMode mode) {
        this.cameraMode = mode;
        updateLabels();
        if (listener == null) {
            return;
        }
        listener.onCameraModeChanged(mode);
    }

    private void setCameraToUse(CameraToUse cameraToUse) {
        this.cameraToUse = cameraToUse;
        updateLabels();
        if (listener == null) {
            return;
        }
        listener.onCameraToUseChanged(cameraToUse);
    }

    public static CameraSettingsDialogFragment newInstance(ViewMode currentMode, CameraToUse cameraToUse) {
        CameraSettingsDialogFragment fragment = new CameraSettingsDialogFragment();
        Bundle args = new Bundle();
        // Enums are stored as their string values and turned back with fromValue in
        // onCreateDialog; a null currentMode or cameraToUse throws a NullPointerException here.
        args.putString("camera_mode", currentMode.getValue());
        args.putString("camera_to_use", cameraToUse.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses both label views, so it can only run after onCreateDialog has found them. Any mode
     * other than COVER shows the contain text, and any camera other than REAR shows the front
     * text.
     */
    private void updateLabels() {
        cameraModeLabel.setText(cameraMode == ViewMode.COVER ?
                R.string.chat_room_camera_settings_item_camera_mode_switch_label_cover :
                R.string.chat_room_camera_settings_item_camera_mode_switch_label_contain);

        cameraToUseLabel.setText(cameraToUse == CameraToUse.REAR ?
                R.string.chat_room_camera_settings_item_camera_to_use_switch_label_rear :
                R.string.chat_room_camera_settings_item_camera_to_use_switch_label_front);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            cameraMode = ViewMode.fromValue(getArguments().getString("camera_mode"));
            cameraToUse = CameraToUse.fromValue(getArguments().getString("camera_to_use"));
        }
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = inflater.inflate(R.layout.dialog_chat_room_camera_settings, null);
        cameraModeSwitch = (Switch)view.findViewById(R.id.camera_mode_switch);
        // Checked means CONTAIN. The state is set before the listener is attached, so the starting
        // value does not call setCameraMode, which would reach updateLabels while the label views
        // are still unset.
        cameraModeSwitch.setChecked(cameraMode == ViewMode.CONTAIN);
        cameraModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                CameraSettingsDialogFragment.this.setCameraMode(isChecked ? ViewMode.CONTAIN : ViewMode.COVER)
        );
        cameraModeLabel = (TextView) view.findViewById(R.id.camera_mode_switch_label);

        cameraToUseSwitch = (Switch)view.findViewById(R.id.camera_to_use_switch);
        // Checked means REAR; it is set before the listener for the same reason.
        cameraToUseSwitch.setChecked(cameraToUse == CameraToUse.REAR);
        cameraToUseSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                CameraSettingsDialogFragment.this.setCameraToUse(isChecked ? CameraToUse.REAR : CameraToUse.FRONT)
        );
        cameraToUseLabel = (TextView) view.findViewById(R.id.camera_to_use_switch_label);

        builder.setView(view);
        builder.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CameraSettingsDialogFragment.this.getDialog().cancel();
            }
        });
        // First label refresh, done only now that both label views are found.
        updateLabels();
        return builder.create();
    }

    public void setListener(CameraSettingsListener listener) {
        this.listener = listener;
    }

    public interface CameraSettingsListener {
        void onCameraModeChanged(ViewMode mode);
        void onCameraToUseChanged(CameraToUse cameraToUse);
    }
}
