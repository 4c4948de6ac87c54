/*
 * Binds the views of the terms-and-policy signup layout to typed fields, including two scrollable
 * text panels and agree and disagree buttons. inflate builds the tree from
 * fragment_signup_term_phase and passes it to bind, which can also be used on a tree inflated
 * elsewhere. bind looks up twelve required ids in a fixed order and returns a binding only when
 * each one is present. Otherwise it throws with the name of the first missing id. Each field is
 * assigned once in the private constructor and not changed after.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

public final class SignupTermPhaseBinding {
  /**
   * Private, so callers get the root only through getRoot.
   */
  private final ConstraintLayout rootView;

  public final Button agreeButton;

  public final Button disagreeButton;

  public final ScrollView policyScrollView;

  /**
   * Bound from STPolicyScrollViewContainer; termScrollContainer likewise comes from
   * STTermScrollViewContainer.
   */
  public final FrameLayout policyScrollContainer;

  public final TextView policyTextView;

  public final TextView policyTitleLabel;

  public final ScrollView termScrollView;

  public final FrameLayout termScrollContainer;

  public final TextView termTextView;

  public final TextView termTitleLabel;

  public final TextView titleLabel;

  /**
   * Bound from white_overlay, the only id here without the ST prefix.
   */
  public final FrameLayout whiteOverlay;

  private SignupTermPhaseBinding(ConstraintLayout rootView, Button agreeButton,
      Button disagreeButton, ScrollView policyScrollView,
      FrameLayout policyScrollContainer, TextView policyTextView,
      TextView policyTitleLabel, ScrollView termScrollView,
      FrameLayout termScrollContainer, TextView termTextView,
      TextView termTitleLabel, TextView titleLabel,
      FrameLayout whiteOverlay) {
    this.rootView = rootView;
    this.agreeButton = agreeButton;
    this.disagreeButton = disagreeButton;
    this.policyScrollView = policyScrollView;
    this.policyScrollContainer = policyScrollContainer;
    this.policyTextView = policyTextView;
    this.policyTitleLabel = policyTitleLabel;
    this.termScrollView = termScrollView;
    this.termScrollContainer = termScrollContainer;
    this.termTextView = termTextView;
    this.termTitleLabel = termTitleLabel;
    this.titleLabel = titleLabel;
    this.whiteOverlay = whiteOverlay;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static SignupTermPhaseBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent to build matching layout params but does not attach, so the
    // returned view is always the layout's own root.
    View root = inflater.inflate(R.layout.fragment_signup_term_phase, parent, false);
    // With attachToParent true, a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each id below is required. The first one that findChildViewById does not find ends the block, so
   * exactly one missing view is reported and no binding is built.
   */
  public static SignupTermPhaseBinding bind(View rootView) {
    int id;
    // id is assigned before each lookup so that, after a break, it names the view that was not
    // found.
    missingId: {
      id = R.id.STAgreeButton;
      Button agreeButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (agreeButton == null) {
        break missingId;
      }

      id = R.id.STDisagreeButton;
      Button disagreeButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (disagreeButton == null) {
        break missingId;
      }

      // Policy views are checked before term views; with STPolicyTextView and STTermTextView both
      // missing, the error names STPolicyTextView.
      id = R.id.STPolicyScrollView;
      ScrollView policyScrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (policyScrollView == null) {
        break missingId;
      }

      id = R.id.STPolicyScrollViewContainer;
      FrameLayout policyScrollContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (policyScrollContainer == null) {
        break missingId;
      }

      id = R.id.STPolicyTextView;
      TextView policyTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (policyTextView == null) {
        break missingId;
      }

      id = R.id.STPolicyTitleLabel;
      TextView policyTitleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (policyTitleLabel == null) {
        break missingId;
      }

      id = R.id.STTermScrollView;
      ScrollView termScrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (termScrollView == null) {
        break missingId;
      }

      id = R.id.STTermScrollViewContainer;
      FrameLayout termScrollContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (termScrollContainer == null) {
        break missingId;
      }

      id = R.id.STTermTextView;
      TextView termTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (termTextView == null) {
        break missingId;
      }

      id = R.id.STTermTitleLabel;
      TextView termTitleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (termTitleLabel == null) {
        break missingId;
      }

      id = R.id.STTitleLabel;
      TextView titleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.white_overlay;
      FrameLayout whiteOverlay = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (whiteOverlay == null) {
        break missingId;
      }

      // Casting rootView fails with ClassCastException when the layout root is not a
      // ConstraintLayout, even though every child was found.
      return new SignupTermPhaseBinding((ConstraintLayout) rootView, agreeButton, disagreeButton,
          policyScrollView, policyScrollContainer, policyTextView, policyTitleLabel, termScrollView,
          termScrollContainer, termTextView, termTitleLabel, titleLabel, whiteOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
