/*
 * Scans a QR code with the camera and passes the group name and passphrase it carries to the join
 * screen. The permission launcher is registered in the constructor, and onStart runs startScanner,
 * which either starts the reader or goes through the rationale, request and settings dialogs; the
 * launcher's result comes back through onPermissionResult. The reader is built in onViewCreated,
 * bound to the camera view in onResume and released in onPause, which also switch the action bar
 * title. Each decoded text goes through handleScan to submitGroup, which hands it to a
 * GroupJoinFragment's listener and pops this screen.
 */
package app.group;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnenia.android.japaneseexercise.top.TopActivity;

import app.binding.QrJoinBinding;

import app.dialogs.ConfirmDialogFragment;
import app.dialogs.MessageDialogFragment;

import github.nisrulz.qreader.QREader;

import java.util.Map;
import java.util.Objects;

import jp.co.akademia.missionjapanese.R;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public final class GroupQrJoinFragment extends Fragment {
   private QREader qrReader;
   /**
    * Only one confirm dialog is kept, and each new rationale or retry dialog dismisses the
    * previous one first.
    */
   private ConfirmDialogFragment confirmDialog;
   private QrJoinBinding binding;
   private final ActivityResultLauncher<String[]> permissionLauncher;
   /**
    * Set once a scan has been submitted, so scans delivered before the screen closes are ignored.
    */
   private boolean submitted;
   /**
    * Allows the direct permission request in startScanner only once; after that a refusal leads to
    * the settings dialog.
    */
   private boolean permissionRequested;

   /**
    * If several GroupJoinFragment instances are attached, the last one in the manager's list
    * receives the data. If none is found, submitted stays false and the retry dialog is shown, so
    * a later scan can still submit.
    */
   private final void submitGroup(String name, String phrase) {
      if(this.submitted) {
         return;
      }

      GroupJoinFragment joinFragment = null;

      for(Fragment fragment : this.getParentFragmentManager().getFragments()) {
         if(fragment instanceof GroupJoinFragment) {
            joinFragment = (GroupJoinFragment)fragment;
         }
      }

      if(joinFragment == null) {
         this.showRetryDialog();
      } else {
         this.submitted = true;
         joinFragment.getListener().submit(name, phrase);
         this.getParentFragmentManager().popBackStack();
      }
   }

   /**
    * Does nothing without an activity. Without camera permission, shows the rationale dialog if
    * the system suggests one, and otherwise requests it once, then sends the user to app settings.
    */
   private final void startScanner() {
      if(this.getActivity() == null) {
         return;
      }

      // 0 is PackageManager.PERMISSION_GRANTED. The reader normally exists by this point, because
      // onViewCreated runs before onStart.
      if(ContextCompat.checkSelfPermission(this.requireContext(), "android.permission.CAMERA") == 0) {
         QREader reader = this.qrReader;
         if(reader != null) {
            reader.start();
         }
      } else if(this.shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
         this.showPermissionRationale();
      } else if(!this.permissionRequested) {
         this.permissionRequested = true;
         this.permissionLauncher.launch(new String[]{"android.permission.CAMERA"});
      } else {
         this.showSettingsDialog();
      }
   }

   /**
    * Throws NullPointerException when the binding is null, that is, after onDestroyView and before
    * the next onCreateView.
    */
   private final QrJoinBinding requireBinding() {
      return Objects.requireNonNull(this.binding);
   }

   // QR payload is expected to be a JSON object with "name" and "phrase"
   private static final void handleScan(GroupQrJoinFragment fragment, String text) {
      // Text that is not wrapped in braces, and JSON that lacks either key, is dropped without any
      // message.
      if(text.startsWith("{") && text.endsWith("}")) {
         try {
            JSONObject json = new JSONObject(text);
            if(json.has("name") && json.has("phrase")) {
               String name = json.getString("name");
               String phrase = json.getString("phrase");
               fragment.submitGroup(name, phrase);
            }
         } catch (JSONException e) {
            e.printStackTrace();
            Log.d("TAG", Unit.INSTANCE.toString());
         }
      }
   }

   /**
    * Only the camera entry is handled. A grant starts the scanner, and a denial leaves this
    * screen, or sends the user to app settings once the system no longer asks.
    */
   private static final void onPermissionResult(GroupQrJoinFragment fragment, Map<String, Boolean> grants) {
      for(Map.Entry<String, Boolean> entry : grants.entrySet()) {
         String key = entry.getKey();
         Boolean granted = entry.getValue();
         if("android.permission.CAMERA".equals(key)) {
            if(granted) {
               fragment.startScanner();
               continue;
            }

            if(!fragment.shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
               fragment.showSettingsDialog();
               continue;
            }

            // Reached when permission was denied but the system would still show a rationale: the
            // user leaves this screen instead of being asked again.
            fragment.getParentFragmentManager().popBackStack();
         }
      }
   }

   private final void openAppSettings() {
      // Builds a URI of the form "package:" followed by the app's package name, which the settings
      // intent uses to open this app's details page.
      StringBuilder builder = (new StringBuilder()).append("package:");
      Activity activity = this.getActivity();
      String uri = builder.append(activity != null ? activity.getPackageName() : null).toString();
      this.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse(uri)));
   }

   /**
    * Returns Unit when the dialog is shown and null when there is no activity.
    */
   private final Unit showPermissionRationale() {
      FragmentActivity activity = this.getActivity();
      if(activity != null) {
         if(this.confirmDialog != null) {
            this.confirmDialog.dismiss();
         }

         // In this dialog the positive choice leaves the screen, and the negative choice asks for
         // the camera permission again and then closes the dialog.
         ConfirmDialogFragment dialog = (new ConfirmDialogFragment(activity)).setTitleRes(R.string.dialog_group_qr_join_camera_permission_rationale_title).setMessageRes(R.string.dialog_group_qr_join_camera_permission_rationale_message).setListener(new ConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onPositive(DialogInterface dialog, int which) {
               GroupQrJoinFragment.this.getParentFragmentManager().popBackStack();
            }

            @Override
            public void onNegative(DialogInterface dialog, int which) {
               GroupQrJoinFragment.this.getPermissionLauncher().launch(new String[]{"android.permission.CAMERA"});
               ConfirmDialogFragment current = GroupQrJoinFragment.this.confirmDialog;
               if(current != null) {
                  current.dismiss();
               }

            }
         });
         this.confirmDialog = dialog;
         if(dialog != null) {
            dialog.show(this.getChildFragmentManager(), "dialog");
            return Unit.INSTANCE;
         }
      }

      return null;
   }

   private final void showSettingsDialog() {
      // The message is filled with the label of the camera permission group. The dialog cannot be
      // cancelled, so OK, which opens the app settings, is the only way out. It is shown on the
      // parent manager, while the confirm dialogs use the child manager.
      String message = this.getString(R.string.dialog_open_settings_message, this.getString(R.string.permission_group_camera));
      MessageDialogFragment dialog = MessageDialogFragment.newInstance(message);
      dialog.setCancelable(false);
      dialog.setListener(new MessageDialogFragment.OkListener() {
         public final void onOk() {
            GroupQrJoinFragment.this.openAppSettings();
         }
      });
      dialog.show(this.getParentFragmentManager(), "dialog");
   }

   /**
    * Shown when no join screen is attached. The positive choice has no action of its own and the
    * negative choice leaves this screen; without an activity the method returns null and shows
    * nothing.
    */
   private final Unit showRetryDialog() {
      FragmentActivity activity = this.getActivity();
      if(activity != null) {
         if(this.confirmDialog != null) {
            this.confirmDialog.dismiss();
         }

         ConfirmDialogFragment dialog = (new ConfirmDialogFragment(activity)).setTitleRes(R.string.dialog_group_qr_join_retry_title).setMessageRes(R.string.dialog_group_qr_join_retry_message).setListener(new ConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onPositive(DialogInterface dialog, int which) {
            }

            @Override
            public void onNegative(DialogInterface dialog, int which) {
               GroupQrJoinFragment.this.getParentFragmentManager().popBackStack();
            }
         });
         this.confirmDialog = dialog;
         if(dialog != null) {
            dialog.show(this.getChildFragmentManager(), "dialog");
            return Unit.INSTANCE;
         }
      }

      return null;
   }

   @Override
   public void onResume() {
      super.onResume();
      FragmentActivity activity = this.getActivity();
      // The title changes only when the host is TopActivity; onPause sets the join title back.
      AppCompatActivity topActivity = activity instanceof TopActivity ? (TopActivity)activity : null;
      ActionBar actionBar = topActivity != null ? topActivity.getSupportActionBar() : null;
      if(actionBar != null) {
         actionBar.setTitle(this.getString(R.string.title_group_qr_join));
      }

      QREader reader = this.qrReader;
      if(reader != null) {
         // The reader is started on each resume and released in onPause, so the camera is held
         // only while this screen is in the foreground.
         reader.initAndStart(this.requireBinding().cameraView);
      }
   }

   @Override
   public void onStart() {
      super.onStart();
      this.startScanner();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // The options menu is enabled so that onCreateOptionsMenu can clear the host's menu items.
      this.setHasOptionsMenu(true);
      // The reader is only built here and is started later by onStart or onResume. Each decoded
      // text is sent to handleScan.
      this.qrReader = new QREader.Builder(this.getContext(), this.requireBinding().cameraView, text -> handleScan(this, text))
            .facing(0)
            .enableAutofocus(true)
            .height(this.requireBinding().cameraView.getHeight())
            .width(this.requireBinding().cameraView.getWidth())
            .build();
   }

   public final ActivityResultLauncher<String[]> getPermissionLauncher() {
      return this.permissionLauncher;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      menu.clear();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.binding = QrJoinBinding.inflate(inflater, container, false);
      QrJoinBinding current = this.binding;
      return current != null ? current.getRoot() : null;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Dropping the binding lets the view hierarchy be freed; requireBinding fails until
      // onCreateView runs again.
      this.binding = null;
   }

   @Override
   public void onPause() {
      super.onPause();
      FragmentActivity activity = this.getActivity();
      AppCompatActivity topActivity = activity instanceof TopActivity ? (TopActivity)activity : null;
      ActionBar actionBar = topActivity != null ? topActivity.getSupportActionBar() : null;
      if(actionBar != null) {
         actionBar.setTitle(this.getString(R.string.title_group_join));
      }

      QREader reader = this.qrReader;
      if(reader != null) {
         reader.releaseAndCleanup();
      }
   }

   public GroupQrJoinFragment() {
      // Registered in the constructor because registerForActivityResult must be called before the
      // fragment is created; results arrive in onPermissionResult.
      this.permissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> onPermissionResult(this, grants));
   }
}
