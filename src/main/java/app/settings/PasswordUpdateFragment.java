package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.a_2;
import androidx.appcompat.app.d_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.e_2;

import com.talnenia.android.japaneseexercise.support.client.webservice.JEWebService;
import com.talnenia.android.japaneseexercise.support.client.webservice.WebServiceResponse;

import app.binding.PasswordUpdateFragmentBinding;
import api.ApiClient;
import app.core.AppPreferences;
import app.core.UiExtensionsKt;

import cb.t_2;

import jp.co.akademia.missionjapanese.R;

import nb.f_2;

/**
 * Screen for changing the password. The update menu action checks the inputs, sends the change and
 * reports each outcome in a dialog.
 */
public final class PasswordUpdateFragment extends Fragment {
    private PasswordUpdateFragmentBinding binding;

    private void submitPasswordUpdate() {
        // Validate input
        String currentPassword = binding.currentPasswordValue.getText().toString();
        String newPassword = binding.newPasswordValue.getText().toString();
        String confirmPassword = binding.newPasswordConfirmationValue.getText().toString();

        // The confirmation is not checked for emptiness. An empty confirmation still fails the
        // next check, because the new password is non-empty by then.
        if (currentPassword.length() == 0 || newPassword.length() == 0) {
            e_2 activity = Z();
            if (activity != null) {
                UiExtensionsKt.showDialogWithDefaults(activity,
                        R.string.dialog_title_error,
                        R.string.dialog_password_update_input_require_error,
                        null,
                        4,
                        null
                );
            }
            return;
        }

        // When this check fails, no request is sent.
        if (!f_2.a(newPassword, confirmPassword)) {
            e_2 activity = Z();
            if (activity != null) {
                UiExtensionsKt.showDialogWithDefaults(activity,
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

    /**
     * Builds a new service client on every request, using the shared HTTP client. The stored API
     * key is sent with the call.
     */
    private void requestPasswordChange(String currentPassword, String newPassword) {
        JEWebService webService = new vc.u_2.b_2()
            .f(ApiClient.getInstance().getHttpClient())
            .c("https://service.example/api/v1/")
            .a(wc.a_2.f())
            .d()
            .b(JEWebService.class);

        String apiKey = AppPreferences.getAPIKey(requireActivity());

        vc.b_2<WebServiceResponse.RequestResponse> response = webService
            .changePassword(apiKey, currentPassword, newPassword);

        // Callbacks may arrive after the fragment has lost its activity, so each dialog is shown
        // only when Z() is non-null.
        response.m(new vc.d_2<WebServiceResponse.RequestResponse>() {
            @Override
            public void a(
                vc.b_2<WebServiceResponse.RequestResponse> call,
                vc.t_2<WebServiceResponse.RequestResponse> res
            ) {
                // Success needs a non-null response with res.d() true. Anything else shows the
                // cannot-update error.
                boolean isSuccessful = res != null && res.d();

                if (isSuccessful) {
                    e_2 activity = Z();
                    if (activity != null) {
                        UiExtensionsKt.showDialog(activity,
                                R.string.dialog_title_info,
                                R.string.dialog_password_update_password_updated,
                                (di, i) -> {
                                    // The password is confirmed as changed, so dismissing this
                                    // dialog calls u0().V0().
                                    f_2.e(di, "<anonymous parameter 0>");
                                    u0().V0();
                                    return t_2.a;
                                }
                        );
                    }
                } else {
                    e_2 activity = Z();
                    if (activity != null) {
                        UiExtensionsKt.showDialogWithDefaults(activity,
                                R.string.dialog_title_error,
                                R.string.dialog_password_update_cannot_update,
                                null,
                                4,
                                null
                        );
                    }
                }
            }

            @Override
            public void b(vc.b_2<WebServiceResponse.RequestResponse> call, Throwable t) {
                if (t != null) {
                    t.printStackTrace();
                }

                e_2 activity = Z();
                if (activity != null) {
                    UiExtensionsKt.showDialogWithDefaults(activity,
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
     * Shows the password update title; w1 sets the settings title back.
     */
    @Override
    public void B1() {
        super.B1();
        e_2 activity = Z();
        d_2 appCompatActivity = (d_2) activity;
        if (appCompatActivity != null) {
            a_2 actionBar = appCompatActivity.K();
            f_2.c(actionBar);
            actionBar.x(R.string.title_password_update);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        f_2.e(menu, "menu");
        f_2.e(inflater, "inflater");
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only this screen's items, even if the host already added some.
        menu.clear();
        inflater.inflate(R.menu.menu_profile_update, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        f_2.e(inflater, "inflater");
        this.binding = PasswordUpdateFragmentBinding.inflate(inflater, container, false);
        this.t2(true);
        PasswordUpdateFragmentBinding binding = this.binding;
        return binding != null ? binding.getRoot() : null;
    }

    @Override
    public boolean u1(MenuItem item) {
        f_2.e(item, "item");
        int action = item.getItemId();
        // Only the update action submits. Every item still goes on to the superclass.
        if (action == R.id.action_update) {
            this.submitPasswordUpdate();
        }

        return super.u1(item);
    }

    @Override
    public void w1() {
        super.w1();
        e_2 activity = Z();
        d_2 appCompatActivity = (d_2) activity;
        if (appCompatActivity != null) {
            a_2 actionBar = appCompatActivity.K();
            f_2.c(actionBar);
            actionBar.x(R.string.title_settings);
        }
    }

}
