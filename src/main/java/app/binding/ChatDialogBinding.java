/*
 * Binds eight views of chat_dialog to typed fields under a RelativeLayout root: the header image,
 * the video surface and three message panels, each with its text. bind walks a table of ids, stops
 * at the first missing view with a NullPointerException naming it, and otherwise casts each found
 * view by its position in the table.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import jp.co.akademia.missionjapanese.R;

/**
 * Holds the views of chat_dialog. No public field is null once bind returns.
 */
public final class ChatDialogBinding {
  private final RelativeLayout rootView;

  public final ImageView formHeaderImage;

  public final SurfaceView videoSurface;

  public final LinearLayout partialMessage;

  public final TextView partialMessageText;

  public final LinearLayout simpleMessage;

  public final TextView simpleMessageText;

  public final LinearLayout delayedMessage;

  public final TextView delayedMessageText;

  private ChatDialogBinding(RelativeLayout rootView, ImageView formHeaderImage,
      SurfaceView videoSurface, LinearLayout partialMessage, TextView partialMessageText,
      LinearLayout simpleMessage, TextView simpleMessageText, LinearLayout delayedMessage,
      TextView delayedMessageText) {
    this.rootView = rootView;
    this.formHeaderImage = formHeaderImage;
    this.videoSurface = videoSurface;
    this.partialMessage = partialMessage;
    this.partialMessageText = partialMessageText;
    this.simpleMessage = simpleMessage;
    this.simpleMessageText = simpleMessageText;
    this.delayedMessage = delayedMessage;
    this.delayedMessageText = delayedMessageText;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ChatDialogBinding bind(View rootView) {
    // The order of this array is the contract with the constructor call below: index 0 is cast to
    // ImageView, index 1 to SurfaceView, and after that panel and text alternate. Reordering one
    // without the other gives a ClassCastException, or fields swapped between views of the same
    // type.
    int[] ids = {R.id.form_header_image, R.id.video_surface, R.id.partial_message,
        R.id.partial_message_text, R.id.simple_message, R.id.simple_message_text,
        R.id.delayed_message, R.id.delayed_message_text};
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      // The check runs inside the loop, so the message names the first absent id in table order.
      // For example, with delayed_message missing, i reaches 6 after six successful lookups and
      // the exception names that id.
      if (views[i] == null) {
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // Each found view is cast to the type its field declares, and the root must be a
    // RelativeLayout.
    return new ChatDialogBinding((RelativeLayout) rootView, (ImageView) views[0],
        (SurfaceView) views[1], (LinearLayout) views[2], (TextView) views[3],
        (LinearLayout) views[4], (TextView) views[5], (LinearLayout) views[6],
        (TextView) views[7]);
  }

  public static ChatDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Attach stays false during inflation so that the returned view is the layout root; when
    // asked, the root is attached by hand below.
    View root = inflater.inflate(R.layout.chat_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
