/*
 * Binds the views of the language-selection signup layout to typed fields, so a caller reaches
 * each widget without looking it up. inflate builds the tree from fragment_signup_language_phase
 * and hands it to bind. bind can also be called alone on a tree that was already inflated. bind
 * looks up eight required ids in a fixed order and either returns a binding holding every view or
 * throws naming the first id it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.akademia.missionjapanese.R;
import androidx.viewbinding.ViewBindings;

public final class SignupLanguagePhaseBinding {
  /**
   * Held privately and returned by getRoot; it is the same view passed to bind, cast to
   * ConstraintLayout.
   */
  private final ConstraintLayout rootView;

  public final LinearLayout actionArea;

  public final Button backButton;

  public final LinearLayout bodyLayout;

  public final Spinner langListSpinner;

  public final Spinner localeListSpinner;

  public final Button nextButton;

  public final TextView titleLabel;

  /**
   * Bound from id frameLayout2, not from an id matching the field name.
   */
  public final FrameLayout frameLayout;

  private SignupLanguagePhaseBinding(ConstraintLayout rootView,
      LinearLayout actionArea, Button backButton,
      LinearLayout bodyLayout, Spinner langListSpinner,
      Spinner localeListSpinner, Button nextButton,
      TextView titleLabel, FrameLayout frameLayout) {
    this.rootView = rootView;
    this.actionArea = actionArea;
    this.backButton = backButton;
    this.bodyLayout = bodyLayout;
    this.langListSpinner = langListSpinner;
    this.localeListSpinner = localeListSpinner;
    this.nextButton = nextButton;
    this.titleLabel = titleLabel;
    this.frameLayout = frameLayout;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static SignupLanguagePhaseBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build layout params for that parent without
    // attaching, so bind always receives the inflated root itself rather than the parent.
    View root = inflater.inflate(R.layout.fragment_signup_language_phase, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  public static SignupLanguagePhaseBinding bind(View rootView) {
    int id;
    // The label lets any failed lookup jump past the constructor to the throw below, with id still
    // holding the id that was being searched.
    missingId: {
      id = R.id.SLActionArea;
      LinearLayout actionArea = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (actionArea == null) {
        break missingId;
      }

      id = R.id.SLBackButton;
      Button backButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.SLBodyLayout;
      LinearLayout bodyLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (bodyLayout == null) {
        break missingId;
      }

      id = R.id.SLLangListSpinner;
      Spinner langListSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (langListSpinner == null) {
        break missingId;
      }

      id = R.id.SLLocaleListSpinner;
      Spinner localeListSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (localeListSpinner == null) {
        break missingId;
      }

      id = R.id.SLNextButton;
      Button nextButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.SLTitleLabel;
      TextView titleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.frameLayout2;
      FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      return new SignupLanguagePhaseBinding((ConstraintLayout) rootView, actionArea, backButton,
          bodyLayout, langListSpinner, localeListSpinner, nextButton, titleLabel, frameLayout);
    }
    // For a missing SLLangListSpinner, id is R.id.SLLangListSpinner and the full resource name in
    // the message ends in "id/SLLangListSpinner".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
