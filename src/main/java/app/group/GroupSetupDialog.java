/*
 * Shows a full-screen dialog that cannot be cancelled, offering three ways to set up a group
 * (register free, enter directly, register by QR) plus a close button. The three option buttons
 * call the matching GroupSetupListener method and dismiss the dialog. The listener comes from
 * setListener or, if unset, from the parent fragment or activity in onAttach, and it is cleared in
 * onDetach. The context passed to the constructor builds the dialog; an instance recreated through
 * the no-argument constructor has no context and dismisses itself in onCreate.
 */
package app.group;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import jp.co.akademia.missionjapanese.R;

public final class GroupSetupDialog extends DialogFragment {
   private GroupSetupDialog.GroupSetupListener listener;

   private final Context context;

   @Override
   public void onDetach() {
      // Clearing the listener here stops a detached dialog from calling its former host.
      this.listener = null;
      super.onDetach();
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // A recreated dialog (no context) closes in onCreate, so it needs no listener.
      if(this.listener == null && this.context != null) {
         Object host = this.getParentFragment();
         if(host == null) {
            host = this.getActivity();
         }

         // A host that does not implement the listener fails at once with IllegalStateException. A
         // listener set through setListener before attach skips this lookup.
         if(!(host instanceof GroupSetupDialog.GroupSetupListener)) {
            throw new IllegalStateException("Check failed.");
         }

         this.listener = (GroupSetupDialog.GroupSetupListener)host;
      }

   }

   public final void setListener(GroupSetupDialog.GroupSetupListener listener) {
      this.listener = listener;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Recreated by the framework, it has no context or listener: it closes without building its
      // dialog, and the host shows a new one when the user asks again.
      if(this.context == null) {
         this.setShowsDialog(false);
         this.dismissAllowingStateLoss();
      }
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog = new Dialog(this.context);
      Window wnd = dialog.getWindow();
      if(wnd != null) {
         // 1 is Window.FEATURE_NO_TITLE, and window features must be requested before
         // setContentView, so this order is required. A ColorDrawable of 0 is transparent.
         wnd.requestFeature(1);
         wnd.setBackgroundDrawable(new ColorDrawable(0));
      }

      dialog.setContentView(R.layout.dialog_group_setup);
      if(wnd != null) {
         // -1 is MATCH_PARENT for both width and height, so the dialog fills the screen.
         wnd.setLayout(-1, -1);
         wnd.getAttributes().windowAnimations = R.style.FadeFullScreenDialogAnimation;
      }

      // Back presses and outside taps no longer cancel the dialog, so the back key is handled by
      // the key listener below instead.
      this.setCancelable(false);
      ((ImageButton)dialog.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            GroupSetupDialog.onCloseClick(GroupSetupDialog.this, it);
         }
      });
      dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
         public final boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
            return GroupSetupDialog.onKeyBack(GroupSetupDialog.this, di, keyCode, event);
         }
      });
      ((AppCompatButton)dialog.findViewById(R.id.register_free_button)).setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            GroupSetupDialog.onRegisterFreeClick(GroupSetupDialog.this, it);
         }
      });
      ((AppCompatButton)dialog.findViewById(R.id.direct_input_button)).setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            GroupSetupDialog.onDirectInputClick(GroupSetupDialog.this, it);
         }
      });
      ((AppCompatButton)dialog.findViewById(R.id.qr_register_button)).setOnClickListener(new View.OnClickListener() {
         public final void onClick(View it) {
            GroupSetupDialog.onQrRegisterClick(GroupSetupDialog.this, it);
         }
      });
      return dialog;
   }

   /**
    * Unlike the other handlers, this one does nothing without a listener, and the dialog stays
    * open.
    */
   private static final void onCloseClick(GroupSetupDialog fragment, View view) {
      GroupSetupDialog.GroupSetupListener current = fragment.listener;
      if(current != null) {
         current.onCloseRequested(fragment);
         fragment.dismiss();
      }

   }

   // back key release closes the dialog
   private static final boolean onKeyBack(GroupSetupDialog fragment, DialogInterface dialogInterface, int keyCode, KeyEvent event) {
      // 4 is KeyEvent.KEYCODE_BACK and 1 is ACTION_UP. The key-down event is not consumed, and on
      // release the dialog closes even when there is no listener.
      if(keyCode == 4 && event.getAction() == 1) {
         GroupSetupDialog.GroupSetupListener current = fragment.listener;
         if(current != null) {
            current.onCloseRequested(fragment);
         }

         fragment.dismiss();
         return true;
      } else {
         return false;
      }
   }

   /**
    * The three option handlers follow one rule: notify the listener if there is one, then dismiss
    * in every case.
    */
   private static final void onRegisterFreeClick(GroupSetupDialog fragment, View view) {
      GroupSetupDialog.GroupSetupListener current = fragment.listener;
      if(current != null) {
         current.onRegisterFree();
      }

      fragment.dismiss();
   }

   private static final void onDirectInputClick(GroupSetupDialog fragment, View view) {
      GroupSetupDialog.GroupSetupListener current = fragment.listener;
      if(current != null) {
         current.onDirectInput();
      }

      fragment.dismiss();
   }

   private static final void onQrRegisterClick(GroupSetupDialog fragment, View view) {
      GroupSetupDialog.GroupSetupListener current = fragment.listener;
      if(current != null) {
         current.onQrRegister();
      }

      fragment.dismiss();
   }

   public GroupSetupDialog(Context ctx) {
      super();
      this.context = ctx;
   }

   // For the framework, which recreates a shown dialog after rotation or process death.
   public GroupSetupDialog() {
      this(null);
   }

   public interface GroupSetupListener {
      void onCloseRequested(GroupSetupDialog source);

      void onDirectInput();

      void onRegisterFree();

      void onQrRegister();
   }
}
