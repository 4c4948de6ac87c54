/*
 * A settings screen for editing the username, first name, last name and nickname. onCreateView
 * builds profile from the fragment arguments, and onViewCreated copies it into the four text
 * fields. The update action reads the fields back and sends them, with the stored API key, through
 * a Retrofit service. The request runs asynchronously: success shows a saved toast and pops the
 * screen, and any other response or a failure shows an error dialog. onResume and onPause swap the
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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnenia.android.japaneseexercise.support.client.webservice.JEWebService;
import com.talnenia.android.japaneseexercise.support.client.webservice.WebServiceResponse;

import app.binding.ProfileUpdateFragmentBinding;
import api.ApiClient;
import app.core.AppPreferences;
import app.core.UiExtensionsKt;

import converter.JsonConverterFactory;

import jp.co.akademia.missionjapanese.R;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileUpdateFragment extends Fragment {
    private ProfileUpdateFragmentBinding binding;
    /**
     * Assigned in both branches of onCreateView, so it is non-null by the time onViewCreated reads
     * it.
     */
    private UserProfile profile;

    private void submitProfileUpdate() {
        // Values are sent as typed with no checks, so an emptied field goes out as an empty
        // string.
        String username = binding.usernameValue.getText().toString();
        String nickname = binding.nicknameValue.getText().toString();
        String firstname = binding.firstnameValue.getText().toString();
        String lastname = binding.lastnameValue.getText().toString();

        // The nickname is read second but passed last, to match the parameter order username,
        // firstname, lastname, nickname.
        requestProfileUpdate(username, firstname, lastname, nickname);
    }

    private void requestProfileUpdate(String username, String firstname, String lastname, String nickname) {
        // Returns without sending when getActivity() is null, because requireActivity below throws without
        // an activity.
        if (getActivity() == null) {
            return;
        }
        // Built anew for each request over the HTTP client from ApiClient.getInstance(), in the
        // same way as the password screen.
        JEWebService webService = new retrofit2.Retrofit.Builder()
                .client(ApiClient.getInstance().getHttpClient())
                .baseUrl("https://service.example/api/v1/")
                .addConverterFactory(JsonConverterFactory.create())
                .build()
                .create(JEWebService.class);

        String apiKey = AppPreferences.getApiKey(requireActivity());

        // Arguments go in the order username, firstname, lastname, nickname; swapping two strings
        // would still compile but send the wrong fields.
        retrofit2.Call<WebServiceResponse.RequestResponse> response = webService
                .updateProfile(apiKey, username, firstname, lastname, nickname);

        response.enqueue(new retrofit2.Callback<WebServiceResponse.RequestResponse>() {
            @Override
            public void onResponse(retrofit2.Call<WebServiceResponse.RequestResponse> call, retrofit2.Response<WebServiceResponse.RequestResponse> response) {
                // Success shows a saved toast and then pops this screen, unless the user has left it
                // already. Any other response shows a generic retry dialog.
                boolean isSuccessful = response != null && response.isSuccessful();

                if (isSuccessful) {
                    // Without an attached fragment, getContext() is null and
                    // getParentFragmentManager throws, so a success that arrives late is dropped
                    // silently.
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getContext(),
                            R.string.toast_message_setting_saved,
                            Toast.LENGTH_SHORT).show();
                    getParentFragmentManager().popBackStack();
                } else {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // The title and message are literal strings, not resources, so they are
                        // not translated with the rest of the UI.
                        UiExtensionsKt.showAlertMessage$default(activity, "Error", "Please try again", null, 4, null);
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<WebServiceResponse.RequestResponse> call, Throwable t) {
                if (t != null) {
                    t.printStackTrace();
                }

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    UiExtensionsKt.showAlertMessage$default(activity, "Error", "Please check your network and try again.", null, 4, null);
                }
            }
        });
    }

    /**
     * The title is set only when an action bar exists; onPause restores the settings title.
     */
    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // A host that is not an AppCompatActivity throws ClassCastException at this cast. A null
        // activity or a missing action bar is skipped without throwing.
        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        if (appCompatActivity != null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.title_profile_update);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");

        // The fields start from the argument values, so the form shows what the caller passed, or
        // blanks for missing keys.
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
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing drops items from the host and from other fragments, so only the update action
        // shows.
        menu.clear();
        inflater.inflate(R.menu.menu_profile_update, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        this.binding = ProfileUpdateFragmentBinding.inflate(inflater, container, false);

        // Each missing key becomes "". Arguments holding only username "u1" give a profile with
        // "u1" and three empty names, and no arguments at all give an all-empty profile.
        Bundle args = getArguments();
        if (args != null) {
            String username = args.getString("username");
            if (username == null) {
                username = "";
            }

            Intrinsics.checkNotNullExpressionValue(username, "args.getString(\"username\") ?: \"\"");
            String firstname = args.getString("firstname");
            if (firstname == null) {
                firstname = "";
            }

            Intrinsics.checkNotNullExpressionValue(firstname, "args.getString(\"firstname\") ?: \"\"");
            String lastname = args.getString("lastname");
            if (lastname == null) {
                lastname = "";
            }

            Intrinsics.checkNotNullExpressionValue(lastname, "args.getString(\"lastname\") ?: \"\"");
            String nickname = args.getString("nickname");
            if (nickname == null) {
                nickname = "";
            }

            Intrinsics.checkNotNullExpressionValue(nickname, "args.getString(\"nickname\") ?: \"\"");
            this.profile = new UserProfile(username, firstname, lastname, nickname, "", false);
        } else {
            this.profile = new UserProfile("", "", "", "", "", false);
        }

        // Needed for onCreateOptionsMenu to run and show the update action.
        this.setHasOptionsMenu(true);
        ProfileUpdateFragmentBinding binding = this.binding;
        return binding != null ? binding.getRoot() : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        int action = item.getItemId();
        if (action == R.id.action_update) {
            this.submitProfileUpdate();
        }

        // Returns super's result even after submitting, so the update click is not reported as
        // consumed unless super says so.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        // Uses the same guards as onResume: the cast throws for a host that is not an
        // AppCompatActivity, and a missing action bar is skipped.
        if (appCompatActivity != null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.title_settings);
            }
        }
    }

}
