/*
 * Shows a group's terms and lets the user send a request to join it. onCreate takes the Group from
 * the "group" argument, onViewCreated keeps the join button disabled, and each onStart runs
 * TermsTask, which fetches the terms text and only then enables the button. A join click disables
 * the button again, shows a snackbar and runs JoinRequestTask, which posts the group id and name.
 * That result either pops the whole back stack or re-enables the button with a toast. Both tasks
 * hold the fragment weakly and check it again at each step.
 */
package app.group;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import api.ApiClient;
import app.binding.FragmentGroupBinding;
import app.core.AppPreferences;
import app.core.AppUtils;
import support.AsyncTaskCoroutine;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.ResponseBody;

import com.talnenia.android.japaneseexercise.top.TopActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;

import jp.co.akademia.missionjapanese.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class GroupFragment extends Fragment {
    /**
     * Posts a join request on a background thread and reports back as a string. "Next" marks
     * success; any other text is shown to the user in a toast.
     */
    private static final class JoinRequestTask extends AsyncTaskCoroutine<String, String> {
        public static final Companion Companion;
        /**
         * Weak, so a running request does not keep a closed fragment alive. Each step fetches the
         * fragment again and stops if it is gone.
         */
        private WeakReference<GroupFragment> fragmentRef;

        /**
         * Posted to the main looper from onPostExecute. It reads the snackbar field at run time,
         * and that field may be null.
         */
        private static final void dismissSnackbar(GroupFragment fragment) {
            Intrinsics.checkNotNullParameter(fragment, "$fragment");
            Snackbar snackbar = fragment.getSnackbar();
            if(snackbar != null) {
                snackbar.dismiss();
            }
        }

        static {
            Companion = new Companion(null);
        }

        public JoinRequestTask(GroupFragment fragment) {
            super();
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            fragmentRef = new WeakReference<GroupFragment>(fragment);
        }

        @Override
        protected String doInBackground(String... params) {
            Intrinsics.checkNotNullParameter(params, "params");

            ResponseBody responseBody;
            Object text;
            GroupFragment fragment = this.fragmentRef.get();

            // Stops before any network work when the fragment is gone or no longer attached to an
            // activity.
            if(fragment == null) {
                return "";
            }
            if(fragment.getActivity() == null) {
                return "";
            }

            String result = "";

            String urlString = AppUtils.apiV2Url(null, "/groups/join");

            HttpUrl.Companion companion = HttpUrl.Companion;
            Intrinsics.checkNotNullExpressionValue(urlString, "url");

            HttpUrl httpUrl = companion.get(urlString);

            if(httpUrl != null)
            {
                HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
                urlBuilder.build();
                Request.Builder requestBuilder = new Request.Builder();

                FormBody.Builder formBuilder = new FormBody.Builder();

                String idString;
                Group group = fragment.getGroup();

                if(group != null) {
                    idString = String.valueOf(group.getId());
                }
                else {
                    // a missing group is sent as the text "null"
                    idString = String.valueOf((Object) null);
                }

                String groupName;
                formBuilder.add("id", idString);

                group = fragment.getGroup();

                if(group != null) {
                    groupName = group.getName();

                    if(groupName == null) {
                        groupName = "";
                    }
                }
                else {
                    groupName = "";
                }

                // The name falls back to an empty string when there is no group.
                formBuilder.add("name", groupName);

                FormBody formBody = formBuilder.build();
                requestBuilder.url(httpUrl).post(formBody);

                // requireContext runs on the background thread and throws if the fragment detached
                // after the activity check above.
                Context context = fragment.requireContext();
                String token = AppPreferences.getApiKey(context);
                Intrinsics.checkNotNullExpressionValue(token, "getAPIKey(fragment.requireContext())");

                // The stored API key is sent in the "apikey" header, the same header TermsTask
                // uses.
                Request request = requestBuilder.header("apikey", token).build();

                // This default stays when the body cannot be read or parsed. After that, a
                // "message" string replaces it, and success true together with a "result" key
                // replaces that with "Next". For example,
                // {"success":true,"result":{},"message":"ok"} gives "Next", while
                // {"success":false,"message":"already requested"} gives "already requested".
                result = "Server error occurred!";
                try {
                    responseBody = ApiClient.getInstance().getClient().newCall(request).execute().body();
                    Intrinsics.checkNotNull(responseBody);
                    text = responseBody.string();
                    JSONObject jObject = new JSONObject((String)text);
                    if(jObject.has("message")) {
                        text = jObject.getString("message");
                        Intrinsics.checkNotNullExpressionValue(text, "jObject.getString(\"message\")");
                        result = (String)text;
                    }
                    if(jObject.has("success")) {
                        // A success value that getBoolean cannot read as a boolean throws
                        // JSONException, so the text chosen so far is kept.
                        if (jObject.getBoolean("success")) {
                            if (jObject.has("result")) {
                                result = "Next";
                            }
                        }

                    }
                } catch (IOException e) {
                    Log.e("Group::SendJoinReq", "IOException = " + e.getLocalizedMessage());
                    e.printStackTrace();
                } catch (JSONException e) {
                    Log.e("Group::SendJoinReq", "JSONException = " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String string) {
            GroupFragment fragment = this.fragmentRef.get();
            if(fragment == null) {
                return;
            }

            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> { dismissSnackbar(fragment); },
                500L);

            if(!fragment.isAdded()) {
                return;
            }

            // Any result other than "Next", including the empty string from an early return,
            // re-enables the join button if the view still exists so the user can retry. It also
            // shows the text as a long toast.
            if(!Intrinsics.areEqual(string, "Next")) {
                if(fragment.binding != null) {
                    fragment.binding.joinButton.setEnabled(true);
                }
                Toast.makeText(fragment.getContext(), ((CharSequence)string), Toast.LENGTH_LONG).show();
            }
            else {
                fragment.onJoinSuccess();
            }

        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }
        }
    }

    /**
     * Fetches the group's terms text, with an empty string standing for any failure. The join
     * button is enabled once a result arrives, even if the text is empty.
     */
    private static final class TermsTask extends AsyncTaskCoroutine<String, String> {
        public static final Companion Companion;
        private WeakReference<GroupFragment> fragmentRef;

        public TermsTask(GroupFragment fragment) {
            super();
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            fragmentRef = new WeakReference<GroupFragment>(fragment);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            Intrinsics.checkNotNullParameter(params, "params");

            GroupFragment fragment = this.fragmentRef.get();

            if(fragment == null) {
                return "";
            }
            if(fragment.getActivity() == null) {
                return "";
            }

            Group group = fragment.getGroup();
            int groupId;

            if(group != null) {
                groupId = group.getId();
            }
            else {
                // With no group the request goes to /groups/0/terms.
                groupId = 0;
            }

            String urlString = AppUtils.apiV2Url(null, "/groups/" + groupId + "/terms");
            HttpUrl.Companion companion = HttpUrl.Companion;

            Intrinsics.checkNotNullExpressionValue(urlString, "url");

            HttpUrl httpUrl = companion.get(urlString);

            if(httpUrl != null) {
                HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
                urlBuilder.build();
                Request.Builder requestBuilder = new Request.Builder().url(httpUrl);

                Context context = fragment.requireContext();
                String apiKey = AppPreferences.getApiKey(context);
                Intrinsics.checkNotNullExpressionValue(apiKey, "getAPIKey(fragment.requireContext())");

                Request request = requestBuilder.header("apikey", apiKey).build();

                try {
                    ResponseBody responseBody = ApiClient.getInstance().getClient().newCall(request).execute().body();
                    Intrinsics.checkNotNull(responseBody);
                    String responseString = responseBody.string();
                    JSONObject jObject = new JSONObject(responseString);
                    // Only the "body" string of the response is used. A missing key throws
                    // JSONException, and the result stays empty.
                    result = jObject.getString("body");
                    Intrinsics.checkNotNullExpressionValue(result, "jObject.getString(\"body\")");
                } catch (IOException e) {
                    Log.e("Group::GetTermText", "IOException = " + e.getLocalizedMessage());
                    e.printStackTrace();
                } catch (JSONException e) {
                    Log.e("Group::GetTermText", "JSONException = " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String string) {
            GroupFragment fragment = this.fragmentRef.get();

            if(fragment == null) {
                return;
            }

            // The view may have been destroyed while the request ran. onDestroyView nulls binding
            // and bindingOf would throw on null, so the update is skipped.
            if(fragment.binding == null) {
                return;
            }

            FragmentGroupBinding b = GroupFragment.bindingOf(fragment);
            b.termsText.setText(string);
            b.joinButton.setEnabled(true);
        }

        static {
            Companion = new Companion(null);
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }
        }

    }


    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private FragmentGroupBinding binding;
    private Group group;
    /**
     * Set by onJoinClicked and dismissed by JoinRequestTask after the request finishes.
     */
    private Snackbar snackbar;

    /**
     * Throws through Intrinsics.checkNotNull when called while no view exists, such as after
     * onDestroyView.
     */
    private final FragmentGroupBinding requireBinding() {
        FragmentGroupBinding binding = GroupFragment.this.binding;
        Intrinsics.checkNotNull(binding);
        return binding;
    }

    /**
     * Static accessor the nested tasks use to reach the views; it has the same precondition as
     * requireBinding.
     */
    public static final FragmentGroupBinding bindingOf(GroupFragment fragment) {
        return (fragment.requireBinding());
    }

    /**
     * view1 is the fragment's root view and serves as the snackbar's anchor.
     */
    private static final void onJoinClicked(GroupFragment this$0, View view1, View view2) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(view1, "$view");
        // The button stays disabled until the request returns; the snackbar is stored for dismissal.
        GroupFragment.bindingOf(this$0).joinButton.setEnabled(false);
        new JoinRequestTask(this$0).execute(new String[0]);

        Snackbar snackbar = Snackbar.make(view1, (CharSequence)"グループ参加依頼しています", -2);
        this$0.snackbar = snackbar;

        if(this$0.snackbar != null) {
            this$0.snackbar.show();
        }
    }

    /**
     * Shows a toast saying the terms must be accepted to continue, then pops the top entry of the
     * parent back stack to leave this screen.
     */
    private static final void onTermsDeclined(GroupFragment this$0, View noop) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Toast.makeText(this$0.getContext(), (CharSequence)"続けるためには規約に同意する必要があります", Toast.LENGTH_SHORT).show();
        this$0.getParentFragmentManager().popBackStack();
    }

    /**
     * Sets the groups title and hides the tab navigation only when the host is TopActivity.
     * onPause shows the navigation again, so the two methods must stay paired.
     */
    @Override
    public void onResume() {
        ActionBar actionBar = null;

        super.onResume();

        TopActivity topActivity;

        FragmentActivity activity = this.getActivity();
        if (activity instanceof TopActivity) {
            topActivity = (TopActivity)activity;
        } else {
            topActivity = null;
        }

        if(topActivity != null) {
            actionBar = topActivity.getSupportActionBar();
        }

        if(actionBar != null) {
            actionBar.setTitle((CharSequence) this.getString(R.string.title_groups));
        }

        if(topActivity != null) {
            topActivity.getTabNavigation().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on every start, so the terms are fetched again each time the fragment returns. The join
     * button is enabled when that fetch completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        (new GroupFragment.TermsTask(this)).execute(new String[0]);
    }

    /**
     * The button starts disabled so a join request cannot be sent before TermsTask has delivered
     * the terms.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        FragmentGroupBinding binding = this.requireBinding();
        binding.joinButton.setEnabled(false);

        binding.joinButton.setOnClickListener((noop) -> {onJoinClicked(GroupFragment.this, view, noop);});

        binding.declineButton.setOnClickListener((noop) -> {onTermsDeclined(GroupFragment.this, noop);});

    }

    /**
     * Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE. With a null name it pops every entry of
     * the parent back stack, not only this screen. The toast says the request was sent and is
     * awaiting approval.
     */
    public final void onJoinSuccess() {
        getParentFragmentManager().popBackStack(null, 1);
        Toast.makeText(getContext(), (CharSequence)"グループ参加依頼が完了しました。承認されるまでお待ちください。", Toast.LENGTH_SHORT).show();
    }

    public final Group getGroup() {
        return group;
    }

    public final Snackbar getSnackbar() {
        return snackbar;
    }

    /**
     * Missing arguments, or anything under "group" that is not a Group, leave group null. The
     * tasks then fall back to id 0 or the "null" text.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if(arguments != null) {
            Serializable result = arguments.getSerializable("group");
            Group group;

            if(result instanceof Group) {
                group = (Group)result;
            }
            else {
                group = null;
            }

            this.group = group;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // The binding is kept in a field so the tasks can reach the views after their requests
        // return.
        this.binding = FragmentGroupBinding.inflate(inflater, container, false);
        return binding != null ? binding.getRoot() : null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.binding = null;
    }

    @Override
    public void onPause() {
        TopActivity topActivity;

        FragmentActivity activity = this.getActivity();
        if (activity instanceof TopActivity) {
            topActivity = (TopActivity)activity;
        } else {
            topActivity = null;
        }

        if(topActivity != null) {
            topActivity.getTabNavigation().setVisibility(View.VISIBLE);
        }

        super.onPause();
    }
}
