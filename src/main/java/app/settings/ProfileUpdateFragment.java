package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.a_2;
import androidx.appcompat.app.d_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.e_2;

import com.talnenia.android.japaneseexercise.support.client.webservice.JEWebService;
import com.talnenia.android.japaneseexercise.support.client.webservice.WebServiceResponse;

import app.binding.ProfileUpdateFragmentBinding;
import api.ApiClient;
import app.core.AppPreferences;
import app.core.UiExtensionsKt;

import jp.co.akademia.missionjapanese.R;

import nb.f_2;

/**
 * Screen for editing username, first and last name and nickname. The fields are prefilled from
 * fragment arguments and sent on the update action.
 */
public final class ProfileUpdateFragment extends Fragment {
    private ProfileUpdateFragmentBinding binding;
    private UserLorleDex profile;

    private void submitProfileUpdate() {
        // Values are sent as typed, with no validation, so empty fields reach the server
        // unchanged.
        String username = binding.usernameValue.getText().toString();
        String nickname = binding.nicknameValue.getText().toString();
        String firstname = binding.firstnameValue.getText().toString();
        String lastname = binding.lastnameValue.getText().toString();

        requestProfileUpdate(username, firstname, lastname, nickname);
    }

    private void requestProfileUpdate(String username, String firstname, String lastname, String nickname) {
        // Returns without sending when Z() is null, because requireActivity below throws without
        // an activity.
        if (Z() == null) {
            return;
        }
        JEWebService webService = new vc.u_2.b_2()
                .f(ApiClient.getInstance().getHttpClient())
                .c("https://service.example/api/v1/")
                .a(wc.a_2.f())
                .d()
                .b(JEWebService.class);

        String apiKey = AppPreferences.getAPIKey(requireActivity());

        vc.b_2<WebServiceResponse.RequestResponse> response = webService
                .updateProfile(apiKey, username, firstname, lastname, nickname);

        response.m(new vc.d_2<WebServiceResponse.RequestResponse>() {
            @Override
            public void a(vc.b_2<WebServiceResponse.RequestResponse> call, vc.t_2<WebServiceResponse.RequestResponse> response) {
                // Success shows a saved toast and then calls u0().V0(). Any other response shows a
                // generic retry dialog.
                boolean isSuccessful = response != null && response.d();

                if (isSuccessful) {
                    Toast.makeText(g0(),
                            R.string.toast_message_setting_saved,
                            Toast.LENGTH_SHORT).show();
                    u0().V0();
                } else {
                    e_2 activity = Z();
                    if (activity != null) {
                        // This text is hard-coded in English rather than taken from string
                        // resources.
                        UiExtensionsKt.showTextDialogWithDefaults(activity, "Error", "Please try again", null, 4, null);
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
                    UiExtensionsKt.showTextDialogWithDefaults(activity, "Error", "Please check your network and try again.", null, 4, null);
                }
            }
        });
    }

    /**
     * The title is set only when an action bar exists; w1 restores the settings title.
     */
    @Override
    public void B1() {
        super.B1();
        e_2 activity = Z();
        d_2 appCompatActivity = (d_2) activity;
        if (appCompatActivity != null) {
            a_2 actionBar = appCompatActivity.K();
            if (actionBar != null) {
                actionBar.x(R.string.title_profile_update);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onCreateView always assigns profile before this runs, so it is not null here.
        f_2.e(view, "view");

        ProfileUpdateFragmentBinding binding = this.binding;
        if (binding != null) {
            binding.usernameValue.setText(profile.getUsername());
            binding.firstnameValue.setText(profile.getFirstname());
            binding.lastnameValue.setText(profile.getLastname());
            binding.nicknameValue.setText(profile.getNickname());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        f_2.e(menu, "menu");
        f_2.e(inflater, "inflater");
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only the update action from the shared profile-update menu.
        menu.clear();
        inflater.inflate(R.menu.menu_profile_update, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        f_2.e(inflater, "inflater");

        this.binding = ProfileUpdateFragmentBinding.inflate(inflater, container, false);

        // A missing argument becomes an empty string, and missing arguments altogether give an
        // all-empty profile. This way the fields never receive null.
        Bundle args = e0();
        if (args != null) {
            String username = args.getString("username");
            if (username == null) {
                username = "";
            }

            f_2.d(username, "args.getString(\"username\") ?: \"\"");
            String firstname = args.getString("firstname");
            if (firstname == null) {
                firstname = "";
            }

            f_2.d(firstname, "args.getString(\"firstname\") ?: \"\"");
            String lastname = args.getString("lastname");
            if (lastname == null) {
                lastname = "";
            }

            f_2.d(lastname, "args.getString(\"lastname\") ?: \"\"");
            String nickname = args.getString("nickname");
            if (nickname == null) {
                nickname = "";
            }

            f_2.d(nickname, "args.getString(\"nickname\") ?: \"\"");
            // The fifth value and the flag are not taken from the arguments. They stay empty and
            // false.
            this.profile = new UserLorleDex(username, firstname, lastname, nickname, "", false);
        } else {
            this.profile = new UserLorleDex("", "", "", "", "", false);
        }

        this.t2(true);
        ProfileUpdateFragmentBinding binding = this.binding;
        return binding != null ? binding.getRoot() : null;
    }

    @Override
    public boolean u1(MenuItem item) {
        f_2.e(item, "item");
        int action = item.getItemId();
        // Only the update action submits. Every item still goes on to the superclass.
        if (action == R.id.action_update) {
            this.submitProfileUpdate();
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
            if (actionBar != null) {
                actionBar.x(R.string.title_settings);
            }
        }
    }

}
