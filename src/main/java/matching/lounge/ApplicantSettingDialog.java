/*
 * Shows a full-screen, non-cancelable dialog where the user picks a role for one applicant slot,
 * and hands the choice back to the caller. newInstance packs the slot index and the role's key
 * into the arguments, onCreate unpacks them, and onCreateDialog builds the form, titles it with
 * the slot number, and preselects the matching radio button. Each radio change overwrites the role
 * field, and OK posts the index and role key as the "setting" fragment result on the parent
 * fragment manager. A tap on the form background, or the dialog stopping, clears focus and hides
 * the soft keyboard.
 */
package matching.lounge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import jp.co.akademia.missionjapanese.R;

import applicant.ApplicantSetting;

public class ApplicantSettingDialog extends DialogFragment {

    private static final String TAG = ApplicantSettingDialog.class.getSimpleName();

    // views
    private View formView;
    private RadioGroup roleGroup;

    // variables
    private int index;
    private ApplicantSetting.ApplicantRole role;
    private GestureDetector gestureDetector;

    private void setupRoleGroup(View formView) {
        roleGroup = formView.findViewById(R.id.role_radio_group);
        roleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int i) {
                // RadioGroup reports -1 when the selection is cleared, so the last chosen role is
                // kept instead of being lost.
                if(-1 == i) {
                    return;
                }

                switch (i) {
                    case R.id.role_radio_button_admin:
                        role = ApplicantSetting.ApplicantRole.ADMIN;
                        break;
                    case R.id.role_radio_button_free:
                        role = ApplicantSetting.ApplicantRole.FREE;
                        break;
                    case R.id.role_radio_button_leaner:
                        role = ApplicantSetting.ApplicantRole.LEARNER;
                        break;
                    case R.id.role_radio_button_not_accept:
                        role = ApplicantSetting.ApplicantRole.NOT_ACCEPT;
                        break;
                    default:
                        return;
                }
            }
        });

        // The listener is attached first, so this check() fires it and writes the same role back
        // into the field.
        switch (role) {
            case FREE:
                roleGroup.check(R.id.role_radio_button_free);
                break;
            case ADMIN:
                roleGroup.check(R.id.role_radio_button_admin);
                break;
            case LEARNER:
                roleGroup.check(R.id.role_radio_button_leaner);
                break;
            case NOT_ACCEPT:
                roleGroup.check(R.id.role_radio_button_not_accept);
                break;
            default:
                return;
        }
    }

    public static ApplicantSettingDialog newInstance(
            int index,
            ApplicantSetting.ApplicantRole role
    ) {
        ApplicantSettingDialog f = new ApplicantSettingDialog();

        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate; the role travels as its key string and
        // is rebuilt there with fromKey.
        args.putInt("index", index);
        //noinspection ConstantConditions
        args.putString("role", role.getKey());
        f.setArguments(args);

        return f;
    }

    private void unfocusForms() {
        Log.d(TAG, "@ unfocus forms");
        if(formView == null) {
            return;
        }
        Log.d(TAG, "do unfocus forms");

        // Moving focus to the root view takes it away from any text field, and its window token is
        // then used to hide the keyboard.
        View focusView = formView;

        focusView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                focusView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard when the dialog stops being visible, so it does not stay open over
        // the screen below.
        unfocusForms();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        formView = inflater.inflate(R.layout.dialog_applicant_setting_form, null);

        // set listener to unfocus form
        formView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Edit and spinner views keep their own touch handling; all other touches go to
                // the detector, which exists because onCreate runs before onCreateDialog.
                if(v instanceof EditText || v instanceof Spinner) {
                    return false;
                }
                return gestureDetector.onTouchEvent(event);
            }
        });

        // setup toolbar
        Toolbar toolbar = formView.findViewById(R.id.toolbar);
        // The index is zero-based, so it is shown one-based: index 0 gives a title containing 1.
        toolbar.setTitle(
                String.format(
                        getString(R.string.applicant_setting_form_dialog_title),
                        index + 1
                )
        );

        // setup views
        setupRoleGroup(formView);

        // dialog with custom view
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(formView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Builds a fresh bundle from the current fields, so the result holds the role last
                // picked in the radio group, not the one passed in.
                Bundle args = new Bundle();
                args.putInt("index", index);
                //noinspection ConstantConditions
                args.putString("role", role.getKey());

                getParentFragmentManager().setFragmentResult("setting", args);
            }
        });
        // A null listener means Cancel only dismisses the dialog and posts no result.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog style has to be set here, before onCreateDialog builds the dialog.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
        if (getArguments() != null) {
            index = getArguments().getInt("index");
            //noinspection ConstantConditions
            role = ApplicantSetting.ApplicantRole.fromKey(getArguments().getString("role"));
        }
        // Back presses and outside touches do not dismiss the dialog, so it closes only through OK
        // or Cancel.
        setCancelable(false);

        gestureDetector = new GestureDetector(
                getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent motionEvent) {
                        // Returning true on down keeps the touch listener consuming the gesture;
                        // returning false would stop later events from arriving, and onSingleTapUp
                        // would never fire.
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent motionEvent) {
                        Log.d(TAG, "Single tap on view");

                        unfocusForms();
                        return true;
                    }
                }
        );
    }
}
