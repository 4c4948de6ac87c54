/*
 * Shows the available apps as swipeable pages and reloads them from the server each time the
 * fragment resumes. onResume shows a loading label and starts FetchAppListTask, which builds a
 * request carrying the stored API key and parses each array element into an AppItemParser in its
 * own list. In onPostExecute that list is copied into the apps list the AppPagerAdapter shares by
 * reference, and the adapter is notified. Depending on the outcome, the fragment auto-opens a
 * saved app, offers group setup, or shows a no-result or fetch-error dialog. The view binding
 * exists only between onCreateView and onDestroyView, so the UI helpers check it for null first.
 */
package app.apps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import support.AsyncTaskCoroutine;

import app.binding.AppListBinding;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.UiExtensionsKt;

import app.dialogs.ConfirmDialogFragment;

import app.group.GroupJoinFragment;
import app.group.GroupSetupDialog;

import api.ApiClient;

import com.talnenia.android.japaneseexercise.start.HomeActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppListFragment extends Fragment {
    @NotNull
    private ArrayList<AppItemParser> apps = new ArrayList<>();
    /**
     * Created in onViewCreated and null before that, which is why onPostExecute null-checks it
     * before notifying.
     */
    private AppPagerAdapter adapter;
    /**
     * Non-null only while the view exists; onDestroyView clears it so the fragment does not keep
     * destroyed views reachable.
     */
    private AppListBinding binding;
    /**
     * Starts false and is inverted on each click of the pager.
     */
    private boolean showAll;

    /**
     * The cast assumes the host is a TopActivity and throws ClassCastException for any other host;
     * a null activity, as when detached, skips the tab switch.
     */
    private void navigateToGroups() {
        TopActivity activity = (TopActivity)this.getActivity();
        if (activity != null) {
            activity.selectTab(R.id.navigation_groups);
        }

    }

    /**
     * Static helper that the click lambda in onViewCreated calls with the fragment passed
     * explicitly.
     */
    private static final void onFilterClick(AppListFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.showAll = !fragment.showAll;
    }

    private static final void onSetupClick(AppListFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.showGroupSetupDialog();
    }

    /**
     * Does nothing without a binding, so a call after onDestroyView changes no views.
     */
    private void showLoading() {
        AppListBinding currentBinding = this.binding;
        if (currentBinding != null) {
            currentBinding.statusText.setText(this.getString(R.string.label_loading));

            AppListBinding checkedBinding = this.binding;
            Intrinsics.checkNotNull(checkedBinding);
            // INVISIBLE hides the button but keeps its layout space.
            checkedBinding.setupButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Counterpart of showLoading: sets the no-apps label and makes the setup button visible, so
     * group setup can be started from an empty list.
     */
    private void showNoApps() {
        AppListBinding currentBinding = this.binding;
        if (currentBinding != null) {
            currentBinding.statusText.setText(this.getString(R.string.label_no_apps));

            AppListBinding checkedBinding = this.binding;
            Intrinsics.checkNotNull(checkedBinding);
            checkedBinding.setupButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns Unit.INSTANCE when the dialog was shown and null when there is no activity,
     * mirroring a Kotlin nullable Unit; onPostExecute ignores the value.
     */
    private Unit showFetchErrorDialog() {
        FragmentActivity fragment = this.getActivity();
        Unit result = null;
        if (fragment != null) {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment(fragment);
            // ErrorDialogListener takes no action on either button.
            dialog.setTitleRes(R.string.dialog_app_list_fetch_error_title).setMessageRes(R.string.dialog_app_list_fetch_error_message).setListener(new AppListFragment.ErrorDialogListener()).show(this.getChildFragmentManager(), "dialog");
            result = Unit.INSTANCE;
        }

        return result;
    }

    /**
     * The flags come from the setup dialog choice: direct input passes (true, false, false), free
     * registration (true, false, true) and QR registration (true, true, false). The argument
     * bundle is empty, so this state travels through the setters instead. For free registration an
     * event is logged through the new fragment's listener before the transaction commits.
     */
    private void showGroupJoin(boolean qrSuggestionShown, boolean showQrOnResume, boolean freeRegistration) {
        GroupJoinFragment fragment = new GroupJoinFragment();
        Bundle bundle = new Bundle();
        fragment.setQrSuggestionShown(qrSuggestionShown);
        fragment.setShowQrOnResume(showQrOnResume);
        fragment.setArguments(bundle);
        if (freeRegistration) {
            fragment.getListener().logEvent("free", "free");
        }

        FragmentTransaction transaction = this.getParentFragmentManager().beginTransaction();
        // The four animators cover enter and exit, plus the reverse pair used when the back stack
        // pops.
        transaction.setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.pop_enter, R.animator.pop_exit);
        // Replaces the content of the activity's content container and records the change on the
        // back stack under GROUP_JOIN, so Back returns to the app list.
        transaction.replace(R.id.content, fragment).addToBackStack("GROUP_JOIN").commit();
    }

    /**
     * Routes each choice in the group setup dialog to showGroupJoin with its own flags; a close
     * request does nothing here. Returns Unit or null in the same way as showFetchErrorDialog.
     */
    private Unit showGroupSetupDialog() {
        FragmentActivity activity = this.getActivity();
        Unit result = null;
        if (activity != null) {

            GroupSetupDialog setup = new GroupSetupDialog(activity);
            setup.setArguments(new Bundle());
            setup.setListener(new GroupSetupDialog.GroupSetupListener() {
                @Override
                public void onCloseRequested(@NotNull GroupSetupDialog dialog) {
                }

                @Override
                public void onDirectInput() {
                    AppListFragment.this.showGroupJoin(true, false, false);
                }

                @Override
                public void onRegisterFree() {
                    AppListFragment.this.showGroupJoin(true, false, true);
                }

                @Override
                public void onQrRegister() {
                    AppListFragment.this.showGroupJoin(true, true, false);
                }
            });
            setup.show(this.getChildFragmentManager(), "group_setup");
            result = Unit.INSTANCE;
        }

        return result;
    }

    /**
     * Shown when the server answers with success false. The dialog is not cancelable, so back and
     * outside taps do not close it; the positive button takes no action and the negative button
     * switches to the groups tab.
     */
    private Unit showNoResultDialog() {
        FragmentActivity activity = this.getActivity();
        Unit result = null;
        if (activity != null) {

            ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment(activity);
            confirmDialog.setTitleRes(R.string.dialog_app_list_no_result_title);
            confirmDialog.setMessageRes(R.string.dialog_app_list_no_result_message);
            confirmDialog.setListener(new ConfirmDialogFragment.ConfirmListener() {
                @Override
                public void onPositive(@NotNull DialogInterface dialog, int which) {
                    Intrinsics.checkNotNullParameter(dialog, "dialog");
                }

                @Override
                public void onNegative(@NotNull DialogInterface dialog, int which) {
                    Intrinsics.checkNotNullParameter(dialog, "dialog");
                    AppListFragment.this.navigateToGroups();
                }
            });
            confirmDialog.setCancelable(false);
            confirmDialog.show(this.getChildFragmentManager(), "dialog");
            result = Unit.INSTANCE;
        }

        return result;
    }

    /**
     * Starts HomeActivity with the chosen id in the "appId" extra.
     */
    private void launchHome(int appId) {
        Intent intent = new Intent(this.getActivity(), HomeActivity.class);
        intent.putExtra("appId", appId);
        this.startActivity(intent);
    }

    /**
     * Because the fetch runs here rather than at creation, the list reloads whenever the fragment
     * resumes, and each resume starts a new task. The title lookup again casts the host to
     * TopActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.showLoading();
        (new AppListFragment.FetchAppListTask(this)).execute();
        AppCompatActivity activity = (TopActivity)this.getActivity();
        ActionBar actionBar = null;
        if (activity != null) {
            actionBar = activity.getSupportActionBar();
        }

        if (actionBar != null) {
            actionBar.setTitle(this.getString(R.string.title_apps));
        }

    }

    /**
     * Runs after onCreateView, so the binding is normally set. A new adapter is created each time
     * the view is recreated and bound to the shared apps list before it is attached to the pager.
     */
    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        this.setHasOptionsMenu(true);
        FragmentActivity activity = this.requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "this.requireActivity()");
        this.adapter = new AppPagerAdapter(activity);
        AppPagerAdapter pagerAdapter = this.adapter;
        pagerAdapter.setApps(this.apps);
        AppListBinding currentBinding = this.binding;
        if (currentBinding != null) {
            ViewPager2 adapterPager = currentBinding.pager;
            adapterPager.setAdapter(this.adapter);
            ViewPager2 pager = currentBinding.pager;
            DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            Intrinsics.checkNotNullExpressionValue(displayMetrics, "resources.displayMetrics");
            // Gives a 32 dp gap between adjacent pages, converted to pixels with the current
            // display metrics.
            int pageMargin = UiExtensionsKt.dpToPx(32, displayMetrics);
            pager.setPageTransformer(new MarginPageTransformer(pageMargin));
            currentBinding.pager.setOnClickListener((view1) -> onFilterClick(AppListFragment.this, view1));
            currentBinding.setupButton.setOnClickListener((view1) -> onSetupClick(AppListFragment.this, view1));
        }

    }

    /**
     * Opens the stored app only when the start flag is set and the stored id is non-zero; an id of
     * 0 counts as no saved app. onPostExecute calls this after a successful fetch that returned at
     * least one app.
     */
    public final void openSavedApp() {
        Context currentContext = this.getContext();
        if (currentContext != null) {
            Context context = currentContext;
            boolean start = AppPreferences.shouldStartApp(context);
            int appId = AppPreferences.getInAppId(context);
            if (start && appId != 0) {
                this.launchHome(appId);
            }
        }

    }

    /**
     * The menu is cleared first, so items inflated earlier do not remain alongside menu_apps.
     */
    @Override
    public void onCreateOptionsMenu(@NotNull Menu menu, @NotNull MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_apps, menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        this.binding = AppListBinding.inflate(inflater, container, false);
        AppListBinding currentBinding = this.binding;
        return (currentBinding != null) ? currentBinding.getRoot() : null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.binding = null;
    }

    /**
     * Holds the fragment only weakly, so a running request does not keep it alive; each phase
     * re-reads the reference and skips its work if it has been cleared. Parsed items collect in
     * the task's own list and reach the fragment only in onPostExecute.
     */
    private static final class FetchAppListTask extends AsyncTaskCoroutine<String, String> {
        @NotNull
        private final String logTag;
        private WeakReference<AppListFragment> fragmentRef;
        private String url;
        private ArrayList<AppItemParser> apps;

        /**
         * Returns a status that onPostExecute branches on. It is "Success" after every element is
         * parsed, "Failure" when the server's success flag is false, and "Error" on an IOException
         * or JSONException. It is "Done" when the fragment is gone and an empty string when the
         * context or the URL is missing.
         */
        @NotNull
        @Override
        protected String doInBackground(@NotNull String... params) {
            Intrinsics.checkNotNullParameter(params, "params");
            AppListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                Context fragmentContext = fragment.getContext();
                if (fragmentContext != null) {
                    Context context = fragmentContext;
                    HttpUrl httpsUrl = HttpUrl.Companion.parse(this.url);
                    if (httpsUrl != null) {
                        // The _time parameter carries the current timestamp, which makes each
                        // request URL distinct; pltfm names the client platform.
                        HttpUrl.Builder addQueryParameter = httpsUrl.newBuilder().addQueryParameter("_time", AppUtils.currentTimestamp());
                        httpsUrl = addQueryParameter.addQueryParameter("pltfm", "android").build();
                        Request.Builder builder = (new Request.Builder()).url(httpsUrl);
                        String apiKey = AppPreferences.getApiKey(context);
                        Intrinsics.checkNotNullExpressionValue(apiKey, "getAPIKey(context)");
                        // Sends the API key stored in preferences as the "apikey" header;
                        // checkNotNullExpressionValue throws if that stored key is null.
                        Request request = builder.addHeader("apikey", apiKey).build();
                        String res = "";

                        try {
                            // A synchronous call that blocks this worker until the response
                            // arrives; checkNotNull throws NullPointerException if the response
                            // has no body.
                            ResponseBody resBody = ApiClient.getInstance().getClient().newCall(request).execute().body();
                            Intrinsics.checkNotNull(resBody);
                            String responseText = resBody.string();
                            JSONObject jObject = new JSONObject(responseText);
                            boolean success = jObject.getBoolean("success");
                            // The result field is read as a string holding a JSON array and is
                            // parsed again below. When the key is absent, res stays "" and parsing
                            // that empty text throws JSONException, so the status becomes "Error".
                            if (jObject.has("result")) {
                                String result = jObject.getString("result");
                                Intrinsics.checkNotNullExpressionValue(result, "jObject.getString(\"result\")");
                                res = result;
                            }

                            if (success) {
                                JSONArray appArray = new JSONArray(res);
                                Log.d(this.logTag, "App count: " + appArray.length());
                                int index = 0;

                                for (int count = appArray.length(); index < count; ++index) {
                                    // Each element is also read as a string and parsed again, so
                                    // an element may be a JSON object or a string containing one.
                                    res = appArray.getString(index);
                                    JSONObject appJson = new JSONObject(res);
                                    // The context is read again for each element; if the fragment
                                    // detaches mid-loop, the remaining elements are skipped and
                                    // the status is still "Success".
                                    Context itemContext = fragment.getContext();
                                    if (itemContext != null) {
                                        Context it = itemContext;
                                        ArrayList<AppItemParser> appList = this.apps;
                                        Intrinsics.checkNotNullExpressionValue(it, "it");
                                        // A single malformed element throws JSONException out of
                                        // the loop, so the whole batch is dropped and the status
                                        // is "Error".
                                        appList.add(new AppItemParser(it, appJson));
                                    }
                                }

                                return "Success";
                            } else {
                                return "Failure";
                            }
                        } catch (IOException eio) {
                            Log.e(this.logTag, "IOException = " + eio.getLocalizedMessage());
                            eio.printStackTrace();
                        } catch (JSONException ej) {
                            Log.e(this.logTag, "JSONException = " + ej.getLocalizedMessage());
                            ej.printStackTrace();
                        }

                        return "Error";
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            } else {
                return "Done";
            }
        }

        /**
         * Makes the status text visible before the request begins; showLoading has already set its
         * text in onResume.
         */
        @Override
        protected void onPreExecute() {
            TextView statusText;
            AppListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                AppListBinding fragmentBinding = AppListFragment.callBinding(fragment);
                if (fragmentBinding != null) {
                    statusText = fragmentBinding.statusText;
                    if (statusText != null) {
                        statusText.setVisibility(View.VISIBLE);
                    }
                }
            }

        }

        @Override
        protected void onPostExecute(String result) {
            AppListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                // On success the shared list is refilled in place and the adapter notified. A
                // non-empty list sets the loading label again and tries openSavedApp; an empty
                // list shows the no-apps state and opens group setup.
                if (Intrinsics.areEqual(result, "Success")) {
                    AppListFragment.callgetApp(fragment).clear();
                    AppListFragment.callgetApp(fragment).addAll(this.apps);
                    RecyclerView.Adapter it = AppListFragment.callGetAdapter(fragment);
                    if (it != null) {
                        it.notifyDataSetChanged();
                    }

                    if (this.apps.size() > 0) {
                        AppListFragment.callShowLoading(fragment);
                        fragment.openSavedApp();
                    } else {
                        AppListFragment.callShowNoApps(fragment);
                        AppListFragment.callShowGroupSetup(fragment);
                    }
                } else {
                    // "Failure" gets the no-result dialog, and every other status, including
                    // "Error", "Done" and an empty string, gets the fetch-error dialog. Both paths
                    // then show the no-apps state, while the apps list keeps its previous
                    // contents.
                    if (Intrinsics.areEqual(result, "Failure")) {
                        AppListFragment.callShowNoResult(fragment);
                    } else {
                        AppListFragment.callShowFetchError(fragment);
                    }

                    AppListFragment.callShowNoApps(fragment);
                }

                // Runs after every branch, hiding the status text once handling is finished,
                // provided the view still exists.
                AppListBinding binding = AppListFragment.callBinding(fragment);
                if (binding != null) {
                    TextView statusText = binding.statusText;
                    if (statusText != null) {
                        statusText.setVisibility(View.INVISIBLE);
                    }
                }
            }

        }

        /**
         * Each task targets the fixed apps endpoint and starts with an empty result list of its
         * own, so concurrent reloads do not share parsed items.
         */
        public FetchAppListTask(@NotNull AppListFragment fragment) {
            super();
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            this.logTag = "GetAppList";
            this.fragmentRef = new WeakReference<>(fragment);
            this.url = "https://content.example/api/v2/apps.json";
            this.apps = new ArrayList<>();
        }
    }

    /**
     * Listener for the fetch-error dialog; both callbacks only check their argument.
     */
    public static final class ErrorDialogListener implements ConfirmDialogFragment.ConfirmListener {
        @Override
        public void onPositive(@NotNull DialogInterface dialog, int which) {
            Intrinsics.checkNotNullParameter(dialog, "dialog");
        }

        @Override
        public void onNegative(@NotNull DialogInterface dialog, int which) {
            Intrinsics.checkNotNullParameter(dialog, "dialog");
        }
    }


    /**
     * Static accessors through which FetchAppListTask reaches the fragment's private fields and UI
     * helpers, given only a fragment instance.
     */
    public static final AppPagerAdapter callGetAdapter(AppListFragment fragment){
        return fragment.adapter;
    }
    /**
     * Returns the live list itself, the same instance the pager adapter reads from.
     */
    public static final ArrayList callgetApp(AppListFragment fragment){

        return fragment.apps;
    }

    public static final AppListBinding callBinding(AppListFragment fragment){
        return fragment.binding;
    }

    public static final void callShowLoading(AppListFragment fragment){

        fragment.showLoading();
    }

    public static final void callShowNoApps(AppListFragment fragment){

        fragment.showNoApps();
    }

    public static final Unit callShowFetchError(AppListFragment fragment){
        return   fragment.showFetchErrorDialog();
    }

    public static final Unit callShowGroupSetup(AppListFragment fragment){
       return  fragment.showGroupSetupDialog();
    }

    public static final Unit callShowNoResult(AppListFragment fragment){
        return fragment.showNoResultDialog();
    }

    public static final void callNavigateToGroups(AppListFragment fragment){

        fragment.navigateToGroups();
    }

}
