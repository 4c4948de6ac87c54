/*
 * Binds the fragment_policy_agreement layout: agree and disagree buttons, three text views, a
 * scroll view and a frame container. bind checks all seven views in a fixed order and throws at
 * the first one absent; inflate creates the layout and delegates to bind, and the constructor only
 * stores the results.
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

public final class PolicyAgreementFragmentBinding {
  private final ConstraintLayout rootView;

  public final Button policyAgreeButton;

  public final TextView policyDescription;

  public final Button policyDisagreeButton;

  public final ScrollView policyScrollView;

  public final TextView policyTextView;

  public final TextView policyTitleLabel;

  public final FrameLayout policyScrollViewContainer;

  private PolicyAgreementFragmentBinding(ConstraintLayout rootView,
      Button policyAgreeButton, TextView policyDescription,
      Button policyDisagreeButton, ScrollView policyScrollView,
      TextView policyTextView, TextView policyTitleLabel,
      FrameLayout policyScrollViewContainer) {
    this.rootView = rootView;
    this.policyAgreeButton = policyAgreeButton;
    this.policyDescription = policyDescription;
    this.policyDisagreeButton = policyDisagreeButton;
    this.policyScrollView = policyScrollView;
    this.policyTextView = policyTextView;
    this.policyTitleLabel = policyTitleLabel;
    this.policyScrollViewContainer = policyScrollViewContainer;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static PolicyAgreementFragmentBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The id set before each lookup is what the code after the block reports, so keep the
    // assignment ahead of the search when adding a view.
    missingId: {
      id = R.id.PolicyAgreeButton;
      Button policyAgreeButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (policyAgreeButton == null) {
        break missingId;
      }

      id = R.id.PolicyDescription;
      TextView policyDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (policyDescription == null) {
        break missingId;
      }

      id = R.id.PolicyDisagreeButton;
      Button policyDisagreeButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (policyDisagreeButton == null) {
        break missingId;
      }

      id = R.id.PolicyScrollView;
      // If the view with this id is not a ScrollView, the cast throws ClassCastException instead
      // of the missing-view error.
      ScrollView policyScrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (policyScrollView == null) {
        break missingId;
      }

      id = R.id.PolicyTextView;
      TextView policyTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (policyTextView == null) {
        break missingId;
      }

      id = R.id.PolicyTitleLabel;
      TextView policyTitleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (policyTitleLabel == null) {
        break missingId;
      }

      id = R.id.PolilcyScrollViewContainer;
      FrameLayout policyScrollViewContainer =
          (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (policyScrollViewContainer == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the argument order must match the
      // constructor's parameter order, since three arguments share the TextView type and two the
      // Button type, so a swap would still compile.
      return new PolicyAgreementFragmentBinding((ConstraintLayout) rootView, policyAgreeButton,
          policyDescription, policyDisagreeButton, policyScrollView, policyTextView,
          policyTitleLabel, policyScrollViewContainer);
    }
    // Example: with every view present except PolicyTitleLabel, id still holds that id here and
    // the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static PolicyAgreementFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The inflater gets false so it returns the inflated root itself; attaching happens separately
    // below.
    View root = inflater.inflate(R.layout.fragment_policy_agreement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
