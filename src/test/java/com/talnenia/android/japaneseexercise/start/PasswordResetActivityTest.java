/*
 * Walks PasswordResetActivity through both of its steps against the fake server: asking for a code
 * by email, then submitting that code with a new password. The email field is reused for the code,
 * so the second step is recognised by the password field becoming visible and the field's hint
 * changing. A mismatched confirmation must give a toast without finishing the activity. A matching
 * one must finish it and change the password on the server.
 */
package com.talnenia.android.japaneseexercise.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetActivityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void emailedCodeAndNewPasswordResetIt() throws Exception {
        // The account starts with the password "secret", which must stop working by the end.
        server.addUser("learner@example.com", "secret");
        try (ActivityController<PasswordResetActivity> controller =
                Robolectric.buildActivity(PasswordResetActivity.class).setup()) {
            PasswordResetActivity activity = controller.get();
            requestCode(activity);

            // The confirmation "other1" differs from "newsecret", so only a toast is expected and
            // the activity stays open.
            fill(activity, server.passwordResetCode("learner@example.com"), "newsecret", "other1");
            activity.findViewById(R.id.submit_button).performClick();
            assertEquals(app.getString(R.string.toast_message_password_reset_different_password),
                    ShadowToast.getTextOfLatestToast());

            fill(activity, server.passwordResetCode("learner@example.com"), "newsecret", "newsecret");
            activity.findViewById(R.id.submit_button).performClick();
            // Submission is asynchronous, so the test waits for the activity to finish before
            // reading the success toast.
            waitFor(activity::isFinishing);
            assertEquals(app.getString(R.string.toast_message_password_reset_success), ShadowToast.getTextOfLatestToast());
        }
        // Signing in again from outside the activity shows that the old password is refused and
        // the new one accepted.
        assertFalse(loginFromAnotherDevice("learner@example.com", "secret"));
        assertTrue(loginFromAnotherDevice("learner@example.com", "newsecret"));
    }

    private void requestCode(PasswordResetActivity activity) {
        // The submit button starts disabled, so the click is made only once it is enabled.
        waitFor(() -> activity.findViewById(R.id.submit_button).isEnabled());
        ((EditText) activity.findViewById(R.id.email_field)).setText("learner@example.com");
        activity.findViewById(R.id.submit_button).performClick();
        // A visible password field marks the switch to the code step, after which the email
        // field's hint reads the code label.
        waitFor(() -> activity.findViewById(R.id.password_field).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.label_code),
                ((EditText) activity.findViewById(R.id.email_field)).getHint().toString());
    }

    /**
     * The code goes into `email_field` because the activity reuses that field for it in the second
     * step.
     */
    private static void fill(PasswordResetActivity activity, String code, String password, String confirmation) {
        ((EditText) activity.findViewById(R.id.email_field)).setText(code);
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
        ((EditText) activity.findViewById(R.id.confirm_password_field)).setText(confirmation);
    }
}
