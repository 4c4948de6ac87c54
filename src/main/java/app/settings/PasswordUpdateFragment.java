/*
 * A settings screen for changing the account password. onCreateView inflates the binding and turns
 * on the options menu. Choosing the update action runs submitPasswordUpdate, which checks the
 * three text fields and then calls requestPasswordChange. That method builds a Retrofit service
 * and sends the stored API key with the old and new passwords asynchronously. It reports the
 * outcome in dialogs and pops the screen after a confirmed change. onResume and onPause swap the
 * action bar title between this screen and settings.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnenia.android.japaneseexercise.support.client.webservice.JEWebService;
import com.talnenia.android.japaneseexercise.support.client.webservice.WebServiceResponse;

import app.binding.PasswordUpdateFragmentBinding;
import api.ApiClient;
import app.core.AppPreferences;
import app.core.UiExtensionsKt;

import converter.JsonConverterFactory;

import kotlin.Unit;

import jp.co.akademia.missionjapanese.R;

import kotlin.jvm.internal.Intrinsics;

public final class PasswordUpdateFragment extends Fragment {
    /**
     * Set in onCreateView and read by submitPasswordUpdate, so the update action depends on the
     * view having been created.
     */
    private PasswordUpdateFragmentBinding binding;

    private void submitPasswordUpdate() {
        // Validate input
        String currentPassword = binding.currentPasswordValue.getText().toString();
        String newPassword = binding.newPasswordValue.getText().toString();
        String confirmPassword = binding.newPasswordConfirmationValue.getText().toString();

        // Only the current and new passwords are tested for emptiness. A non-empty new password
        // with an empty confirmation, such as "abc" and "", fails the equality check below
        // instead.
        if (currentPassword.length() == 0 || newPassword.length() == 0) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                UiExtensionsKt.showAlert$default(activity,
                        R.string.dialog_title_error,
                        R.string.dialog_password_update_input_require_error,
                        null,
                        4,
                        null
                );
            }
            return;
        }

        // areEqual does a null check and then calls equals, so the match is exact and
        // case-sensitive: "Abc" against "abc" shows the mismatch dialog and sends nothing.
        if (!Intrinsics.areEqual(newPassword, confirmPassword)) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                UiExtensionsKt.showAlert$default(activity,
                        R.string.dialog_title_error,
                        R.string.dialog_password_update_password_mismatch,
                        null,
                        4,
                        null
                );
            }
            return;
        }

        // Perform operation
        requestPasswordChange(currentPassword, newPassword);
    }

    private void requestPasswordChange(String currentPassword, String newPassword) {
        // A new Retrofit instance is built for each request, but it reuses the HTTP client from
        // ApiClient.getInstance(), and JsonConverterFactory handles body conversion.
        JEWebService webService = new retrofit2.Retrofit.Builder()
            .client(ApiClient.getInstance().getHttpClient())
            .baseUrl("https://service.example/api/v1/")
            .addConverterFactory(JsonConverterFactory.create())
            .build()
            .create(JEWebService.class);

        // requireActivity throws IllegalStateException when the fragment is not attached, unlike
        // the null-checked getActivity() calls elsewhere in this class.
        String apiKey = AppPreferences.getApiKey(requireActivity());

        // Creating the Call sends nothing; the request goes out only when enqueue runs below.
        retrofit2.Call<WebServiceResponse.RequestResponse> response = webService
            .changePassword(apiKey, currentPassword, newPassword);

        // Callbacks may arrive after the fragment has lost its activity, so each dialog is shown
        // only when getActivity() is non-null.
        response.enqueue(new retrofit2.Callback<WebServiceResponse.RequestResponse>() {
            @Override
            public void onResponse(
                retrofit2.Call<WebServiceResponse.RequestResponse> call,
                retrofit2.Response<WebServiceResponse.RequestResponse> res
            ) {
                // Success needs a non-null response with res.isSuccessful() true. Anything else shows the
                // cannot-update error.
                boolean isSuccessful = res != null && res.isSuccessful();

                if (isSuccessful) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        UiExtensionsKt.showAlert(activity,
                                R.string.dialog_title_info,
                                R.string.dialog_password_update_password_updated,
                                (di, i) -> {
                                    // The password is confirmed as changed, so dismissing this
                                    // dialog pops this screen.
                                    Intrinsics.checkNotNullParameter(di, "<anonymous parameter 0>");
                                    // popBackStack is asynchronous: the pop is queued and runs on
                                    // the fragment manager's next pass.
                                    getParentFragmentManager().popBackStack();
                                    return Unit.INSTANCE;
                                }
                        );
                    }
                } else {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        UiExtensionsKt.showAlert$default(activity,
                                R.string.dialog_title_error,
                                R.string.dialog_password_update_cannot_update,
                                null,
                                4,
                                null
                        );
                    }
                }
            }

            // Retrofit calls this for network failures and for exceptions while creating the
            // request or handling the response, so an unsuccessful HTTP status arrives in
            // onResponse instead.
            @Override
            public void onFailure(retrofit2.Call<WebServiceResponse.RequestResponse> call, Throwable t) {
                if (t != null) {
                    // The stack trace is only printed; the user sees the no-network dialog
                    // whatever the cause.
                    t.printStackTrace();
                }

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    UiExtensionsKt.showAlert$default(activity,
                            R.string.dialog_title_error,
                            R.string.dialog_password_update_no_network_error,
                            null,
                            4,
                            null
                    );
                }
            }
        });
    }

    /**
     * Shows the password update title; onPause sets the settings title back.
     */
    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // A host that is not an AppCompatActivity throws ClassCastException here; a null activity
        // passes the cast and is skipped.
        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        if (appCompatActivity != null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            // Throws NullPointerException when the host has no support action bar, whereas
            // ProfileUpdateFragment skips the title in that case.
            Intrinsics.checkNotNull(actionBar);
            actionBar.setTitle(R.string.title_password_update);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items already added by the host or by other fragments, so only this
        // screen's update menu is left.
        menu.clear();
        // Uses the profile screen's menu resource, which must contain action_update for
        // onOptionsItemSelected to submit.
        inflater.inflate(R.menu.menu_profile_update, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        this.binding = PasswordUpdateFragmentBinding.inflate(inflater, container, false);
        // Without this call, onCreateOptionsMenu is never called and the update action never
        // appears.
        this.setHasOptionsMenu(true);
        PasswordUpdateFragmentBinding binding = this.binding;
        return binding != null ? binding.getRoot() : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        int action = item.getItemId();
        if (action == R.id.action_update) {
            this.submitPasswordUpdate();
        }

        // The super result is returned even after submitting, so the update click is not reported
        // as consumed unless super says so.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        if (appCompatActivity != null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            // Uses the same null check as onResume, so a host without an action bar also throws
            // when the screen pauses.
            Intrinsics.checkNotNull(actionBar);
            actionBar.setTitle(R.string.title_settings);
        }
    }

}
