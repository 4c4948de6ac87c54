/*
 * Gives the email step of sign-up a typed holder for its back button, email field, next button and
 * title. inflate creates the layout and hands its root to bind. bind finds each child by id, and
 * it either returns a full holder or throws naming the first id it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.akademia.missionjapanese.R;

import androidx.viewbinding.ViewBindings;

public final class SignupEmailBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button backButton;

    @NonNull
    public final EditText emailEditText;

    @NonNull
    public final Button nextButton;

    @NonNull
    public final TextView titleLabel;

    /**
     * Only bind calls this, and only once all four views are found, so each field is non-null.
     */
    private SignupEmailBinding(@NonNull ConstraintLayout rootView, @NonNull Button backButton,
            @NonNull EditText emailEditText, @NonNull Button nextButton,
            @NonNull TextView titleLabel) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.emailEditText = emailEditText;
        this.nextButton = nextButton;
        this.titleLabel = titleLabel;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SignupEmailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // If attachToParent is true, parent must be non-null, because the root is added by hand
        // with parent.addView.
        View root = inflater.inflate(R.layout.fragment_signup_email_phase, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SignupEmailBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in the order back, email, next, title. After a break, id holds the first id
        // that gave null.
        missingId: {
            id = R.id.SEBackButton;
            Button backButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.SEEmailEditText;
            EditText emailEditText = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (emailEditText == null) {
                break missingId;
            }

            id = R.id.SENextButton;
            Button nextButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (nextButton == null) {
                break missingId;
            }

            id = R.id.SETitleLabel;
            TextView titleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleLabel == null) {
                break missingId;
            }

            return new SignupEmailBinding((ConstraintLayout) rootView, backButton, emailEditText,
                    nextButton, titleLabel);
        }
        // A view with a matching id but the wrong type fails earlier, with ClassCastException at
        // its cast, and never reaches this message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
