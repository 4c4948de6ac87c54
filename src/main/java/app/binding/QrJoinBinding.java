/*
 * Wraps the inflated fragment_qr_join layout, whose root must be a FrameLayout, and gives access
 * to its camera SurfaceView. inflate builds the tree and hands it to bind, which looks up the
 * required view and throws when it is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

/**
 * Holds the views of fragment_qr_join. No public field is null once bind returns.
 */
public final class QrJoinBinding {
  private final FrameLayout rootView;

  public final SurfaceView cameraView;

  private QrJoinBinding(FrameLayout rootView, SurfaceView cameraView) {
    this.rootView = rootView;
    this.cameraView = cameraView;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static QrJoinBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The labelled block lets a failed lookup skip the return and fall through to the error, with
    // id still holding the id that was not found.
    missingId: {
      id = R.id.camera_view;
      SurfaceView cameraView = (SurfaceView) ViewBindings.findChildViewById(rootView, id);
      if (cameraView == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type fails here with a
      // ClassCastException.
      return new QrJoinBinding((FrameLayout) rootView, cameraView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static QrJoinBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout root rather than the parent, so bind
    // always receives the FrameLayout; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_qr_join, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
