/*
 * Drives a two-step password reset, where the current step is read from the UI: the screen is in
 * step two when both password fields are visible. In step one, onStart fetches a request token and
 * stores it on the activity, and submitting sends the entered email as username to the request
 * endpoint. When that succeeds, the email is saved, the email field is cleared and relabelled for
 * the code, and the password fields appear. In step two, submitting posts the saved username, the
 * new password, the code from the email field and the stored request token, and closes the screen
 * on success. Each network step is a nested task that holds the activity weakly and reports done,
 * fail or error.
 */
package com.talnenia.android.japaneseexercise.start;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.binding.PasswordResetBinding;

import support.AsyncTaskCoroutine;

import app.core.ApiClient;
import app.core.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import jp.co.akademia.missionjapanese.R;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class PasswordResetActivity extends AppCompatActivity {

    private PasswordResetBinding binding;

    /**
     * Username entered in the first step
     */
    private String email;
    /**
     * Request token filled by RequestResetTask and sent as request_token in step two; it is
     * separate from the emailed code, which SubmitPasswordResetTask sends as password_reset_token.
     */
    private String resetToken;

    /**
     * Both fields must be visible; SendResetCodeTask shows them only after a successful request,
     * and RequestResetTask hides them again.
     */
    private boolean isSecondStepVisible() {
        return (binding.passwordField.getVisibility() == View.VISIBLE
                && binding.confirmPasswordField.getVisibility() == View.VISIBLE);
    }

    private boolean validateInputs() {
        // This local email shadows the field: it is the text of the email field, which in step two
        // holds the code rather than the address.
        String email =  binding.emailField.getText() != null ?
                binding.emailField.getText().toString() : null;
        String password = binding.passwordField.getText() != null ?
                binding.passwordField.getText().toString() : null;
        String confirmPassword = binding.confirmPasswordField.getText() != null ?
                binding.confirmPasswordField.getText().toString() : null;
        // Step one checks only the email format; step two checks only that all three fields are
        // non-blank, so the code itself is never format-checked.
        if (!isSecondStepVisible()) {
            if (!AppUtils.isValidEmail(email)) {
                Toast.makeText(this, R.string.toast_message_password_reset_invalid_email_format, Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
        }
        else {
            if (email == null || StringsKt.isBlank(email) || password == null || StringsKt.isBlank(password)
                    || confirmPassword == null || StringsKt.isBlank(confirmPassword)) {
                Toast.makeText(this, R.string.toast_message_password_reset_blank_field, Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
        }
        // password is non-null here, because the step-two branch above already returned on null;
        // e.g. a 5-character password is rejected and a 6-character one passes.
        if (isSecondStepVisible() && password.length() < 6) {
            Toast.makeText(this,R.string.toast_message_password_reset_short_password_length, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        // Only checked in step two, since in step one the password fields are hidden.
        if (isSecondStepVisible() && !Objects.equals(password, confirmPassword)) {
            Toast.makeText(this,R.string.toast_message_password_reset_different_password, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = PasswordResetBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.submitButton.setOnClickListener((v) -> {
            if (validateInputs()) {
                // Disabled while a task runs to block repeat submits; the task's onPostExecute
                // enables it again, except when a successful submit finishes the activity.
                binding.submitButton.setEnabled(false);
                if (isSecondStepVisible()) {
                    SubmitPasswordResetTask task = new SubmitPasswordResetTask(PasswordResetActivity.this);
                    // Takes the username saved after step one, not the field, because the email
                    // field now holds the code, which is passed on as the reset token.
                    task.setUsername(email);
                    task.setPassword(binding.passwordField.getText().toString());
                    task.setResetToken(binding.emailField.getText().toString());
                    task.execute();
                }
                else {
                    // Step one: the field still holds the email address, which validateInputs has
                    // checked for format.
                    SendResetCodeTask sendResetTask = new SendResetCodeTask(this);
                    sendResetTask.setUsername(binding.emailField.getText().toString());
                    sendResetTask.execute();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While step one is active this runs on every onStart, hiding the password fields,
        // restoring the request label and fetching a new request token. Step two is kept as is.
        if (!isSecondStepVisible()) {
            RequestResetTask task = new RequestResetTask(this);
            task.execute();
        }
    }

    private final static class RequestResetTask extends AsyncTaskCoroutine<String,String> {

        /**
         * Weak, so a pending task does not keep a closed activity alive; once it is gone, each
         * hook returns early, and doInBackground reports error.
         */
        private WeakReference<PasswordResetActivity> activityRef;

        private static void showToast(PasswordResetActivity activity, String message) {
            Toast.makeText(activity, message,Toast.LENGTH_LONG).show();
        }

        private static void showFailureToast(PasswordResetActivity activity, Exception e) {
            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        public RequestResetTask(PasswordResetActivity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Puts the screen back into step one: password fields hidden and the button relabelled
            // for requesting.
            PasswordResetActivity activity = activityRef.get();
            if (activity == null) return;
            PasswordResetBinding binding = activity.binding;
            binding.progressBar.setVisibility(View.VISIBLE);
            binding.submitButton.setText(activity.getString(R.string.action_request));
            binding.passwordField.setVisibility(View.INVISIBLE);
            binding.confirmPasswordField.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            PasswordResetActivity activity = activityRef.get();
            if (activity == null) return "error";
            try {
                String response = ApiClient.fetchText(activity,
                        "https://app-server.example/api/v1/password_reset/request");
                // A missing or non-boolean success key throws, which lands in the catch below as a
                // toast with the exception message.
                JSONObject responseObject = new JSONObject(response);
                if (responseObject.getBoolean("success")){
                    // Stored on the activity from doInBackground, so the token is in place before
                    // step two can read it through getResetToken.
                    activity.setResetToken(responseObject.getString("reset_token"));
                    return "done";
                }
                else {
                    String message = responseObject.getString("message");
                    activity.runOnUiThread(() -> showToast(activity,message));
                    return "fail";
                }

            } catch (Exception e) {
                // Any failure, whether from the network or the JSON, shows the exception message
                // and then falls through to error.
                activity.runOnUiThread(() -> showFailureToast(activity,e));
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String s) {
            PasswordResetActivity activity = activityRef.get();
            if (activity == null) return;
            PasswordResetBinding binding = activity.binding;
            binding.progressBar.setVisibility(View.GONE);
            // Enabled only once a token has arrived; on fail or error the button keeps whatever
            // state it had.
            if ("done".equals(s)) {
                binding.submitButton.setEnabled(true);
            }
        }
    }
    private final static class SendResetCodeTask extends AsyncTaskCoroutine<String,String> {
        private WeakReference<PasswordResetActivity> activityRef;
        private boolean success;
        /**
         * Set by the caller before execute; a null username is sent as an empty string.
         */
        private String username;
        public SendResetCodeTask(PasswordResetActivity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        private static void showToast(PasswordResetActivity activity, String message) {
            Toast.makeText(activity, message,Toast.LENGTH_LONG).show();
        }

        private static void showErrorToast(PasswordResetActivity activity, Exception e) {
            Toast.makeText(activity,e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
        }

        private static void showIoErrorToast(PasswordResetActivity activity, IOException e) {
            Toast.makeText(activity,e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            PasswordResetActivity activity = activityRef.get();
            if (activity == null) return;
            PasswordResetBinding binding = activity.binding;
            binding.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            PasswordResetActivity activity = activityRef.get();
            if (activity == null) return "";
            try {
                // Same endpoint as RequestResetTask, but with the single username parameter.
                Map<String,String> parameters = new HashMap<>();
                parameters.put("username",username != null ? username : "");
                String response = ApiClient.fetchTextWithParams(activity,
                        "https://app-server.example/api/v1/password_reset/request", parameters);
                // The inner try handles the JSON response, while the outer one catches only the
                // IOException from the fetch.
                try {
                    JSONObject responseObject = new JSONObject(response);
                    success = responseObject.getBoolean("success");
                    if (success) {
                        return "done";
                    }
                    else {
                        String message = responseObject.getString("message");
                        activity.runOnUiThread(() -> showToast(activity,message));
                        return "fail";
                    }
                } catch (Exception e) {
                    activity.runOnUiThread(() -> showErrorToast(activity,e));
                    return "error";
                }
            } catch (IOException e) {
                Log.e("PasswordResetActivity","IOException = " + e.getLocalizedMessage());
                activity.runOnUiThread(() -> showIoErrorToast(activity,e));
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String s) {
            PasswordResetActivity activity = activityRef.get();
            if (activity == null) return;
            PasswordResetBinding binding = activity.binding;
            // Re-enabled for every result, so the user can retry after fail or error.
            binding.submitButton.setEnabled(true);
            binding.progressBar.setVisibility(View.GONE);
            if ("done".equals(s)) {
                // Saves the username before the field is cleared and reused for the code; making
                // both password fields visible below is what switches the screen into step two.
                activity.setEmail(username);
                binding.emailField.getText().clear();
                binding.emailField.setHint(activity.getString(R.string.label_code));
                binding.passwordField.setVisibility(View.VISIBLE);
                binding.confirmPasswordField.setVisibility(View.VISIBLE);
                binding.submitButton.setText(activity.getString(R.string.action_submit));
            }
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }

    private final static class SubmitPasswordResetTask extends AsyncTaskCoroutine<String,String> {
        private WeakReference<PasswordResetActivity> activityRef;
        private boolean success;
        private String username;
        private String password;
        private String resetToken;

        private static void showToast(PasswordResetActivity activity, String message) {
            Toast.makeText(activity, message,Toast.LENGTH_LONG).show();
        }

        private static void showErrorToast(PasswordResetActivity activity, Exception e) {
            Toast.makeText(activity,e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
        }

        private static void showIoErrorToast(PasswordResetActivity activity, IOException e) {
            Toast.makeText(activity,e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
        }

        public SubmitPasswordResetTask(PasswordResetActivity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            PasswordResetActivity activity = activityRef.get();
            if (activity == null) return;
            PasswordResetBinding binding = activity.binding;
            binding.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            PasswordResetActivity activity = activityRef.get();
            if (activity == null) return "";

            try {
                // LinkedHashMap keeps the four entries in insertion order when iterated; null
                // values are sent as empty strings, so the map never holds null.
                Map<String,String> parameters = new LinkedHashMap<>();
                parameters.put("username",username != null ? username : "");
                parameters.put("password",password != null ? password : "");
                parameters.put("password_reset_token", resetToken != null ? resetToken : "");
                // request_token comes from the activity, filled by RequestResetTask, while
                // password_reset_token is the code the caller passed in.
                parameters.put("request_token", activity.getResetToken() != null ?
                        activity.getResetToken() : "");
                String response = ApiClient.fetchTextWithParams(activity,
                        "https://app-server.example/api/v1/password_reset", parameters);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    success = responseObject.getBoolean("success");
                    if (success) {
                        return "done";
                    }
                    else {
                        String message = responseObject.getString("message");
                        activity.runOnUiThread(() -> showToast(activity,message));
                        return "fail";
                    }
                } catch (Exception e) {
                    activity.runOnUiThread(() -> showErrorToast(activity,e));
                    return "error";
                }
            } catch (IOException e) {
                Log.e("PasswordResetActivity","IOException = " + e.getLocalizedMessage());
                activity.runOnUiThread(() -> showIoErrorToast(activity,e));
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String s) {
            PasswordResetActivity activity = activityRef.get();
            if (activity == null) return;
            // Success closes the screen; on fail or error the button and spinner are reset, so the
            // user can retry with the step-two fields still showing.
            if ("done".equals(s)) {
                Toast.makeText(activity,R.string.toast_message_password_reset_success,
                        Toast.LENGTH_SHORT).show();
                activity.finish();
            }
            else {
                PasswordResetBinding binding = activity.binding;
                binding.submitButton.setEnabled(true);
                binding.progressBar.setVisibility(View.GONE);
            }
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setResetToken(String resetToken) {
            this.resetToken = resetToken;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }

    /**
     * Read by SubmitPasswordResetTask, which sends a null token as an empty string.
     */
    public String getResetToken() {
        return resetToken;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Called by RequestResetTask from doInBackground after a successful response.
     */
    public void setResetToken(String resetToken) {
        this.resetToken = resetToken;
    }
}
