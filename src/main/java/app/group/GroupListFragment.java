/*
 * Shows the user's groups in a pinned-section list. The list is loaded from a web API on every
 * resume, on swipe-to-refresh and after a successful delete. Three nested background tasks (fetch
 * groups, fetch app, delete group) each hold the fragment through a WeakReference. They report
 * back through the static forwarding methods, which update the shared groups list, the app field,
 * the refresh indicator and the single tracked dialog. Tapping an available group fetches its app,
 * stores it with the group in AppPreferences and starts HomeActivity; a long press offers open or
 * delete. A fetch that returns one private group shows a join prompt that can lead to
 * GroupJoinFragment.
 */
package app.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dialogs.AppSwitchDialog;

import support.AsyncTaskCoroutine;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.ResponseBody;

import kotlin.Unit;

import com.talnenia.android.japaneseexercise.start.HomeActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import kotlin.collections.CollectionsKt;

import de.halfbit.pinnedsection.PinnedSectionListView;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.UiExtensionsKt;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;

import jp.co.akademia.missionjapanese.R;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.binding.GroupListBinding;

import api.ApiClient;

import app.dialogs.ConfirmDialogFragment;

import app.apps.AppItem;
import app.apps.AppItemParser;

public final class GroupListFragment extends Fragment {
    /**
     * Set in onCreateView and cleared in onDestroyView; the tasks read it through getBinding and
     * check for null, since they can finish after the view is gone.
     */
    private GroupListBinding binding;
    /**
     * Created in onViewCreated over the groups list; sortAndRefresh only notifies it, so it can
     * still be null before the view exists.
     */
    private GroupListAdapter adapter;
    /**
     * Final and only ever changed in place: FetchGroupsTask clears and refills it, sortAndRefresh
     * reorders it and inserts headers, and the same instance is handed to GroupListAdapter.
     */
    private final ArrayList<GroupListItem> groups = new ArrayList<>();
    /**
     * At most one confirm dialog is tracked here. Each show method passes the previous one through
     * dismiss() before replacing it.
     */
    private ConfirmDialogFragment dialog;
    /**
     * FetchAppTask writes this and reads it in onPostExecute. It stays null
     * until a successful fetch.
     */
    private AppItem app;

    /**
     * Each call starts a new DeleteGroupTask, which reloads the list only when the server reports
     * success.
     */
    private void runDeleteTask(Group item) {
        new DeleteGroupTask(this, item).execute();
    }

    /**
     * Called from onResume, from swipe-to-refresh and after a successful delete; nothing here
     * stops a second fetch from starting while one is still running.
     */
    private void loadGroups() {
        new FetchGroupsTask(this).execute();
    }

    /**
     * Starts FetchAppTask for the group's app; its result leads either to HomeActivity or to the
     * fetch-error dialog.
     */
    private void runAppTask(Group item) {
        new FetchAppTask(this, item).execute();
    }

    /**
     * Both buttons are ignored. Returns null when getActivity() gives no activity, in which case nothing is
     * shown, and Unit.INSTANCE once the dialog is shown.
     */
    private Unit showFetchErrorDialog() {
        FragmentActivity activity = getActivity();
        Unit unit;

        if (activity != null) {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            this.dialog = new ConfirmDialogFragment(activity)
                    .setTitleRes(R.string.dialog_group_list_fetch_error_title).setMessageRes(R.string.dialog_group_list_fetch_error_message)
                    .setListener(new NoopDialogListener());
            ConfirmDialogFragment confirmDialogFragment = this.dialog;

            if (confirmDialogFragment != null) {
                confirmDialogFragment.show(getChildFragmentManager(), "dialog");
                unit = Unit.INSTANCE;
            } else {
                unit = null;
            }
        } else {
            unit = null;
        }

        return unit;
    }

    /**
     * Shown when a fetch returns only a private group. The positive button does nothing and the
     * negative one opens the join screen. Returns null without an activity, otherwise
     * Unit.INSTANCE after showing.
     */
    private Unit showGroupJoinDialog() {
        FragmentActivity activity = getActivity();
        Unit unit;

        if (activity != null) {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment(activity);
            confirmDialogFragment.setTitleRes(R.string.dialog_group_list_group_join_title);
            confirmDialogFragment.setMessageRes(R.string.dialog_group_list_group_join_message);
            confirmDialogFragment.setListener(new ConfirmDialogFragment.ConfirmListener() {
                @Override
                public void onPositive(DialogInterface dialog, int which) {
                }

                @Override
                public void onNegative(DialogInterface dialog, int which) {
                    GroupListFragment.openGroupJoin(GroupListFragment.this);
                }
            });
            // Not cancelable, so Back or an outside tap cannot dismiss it; the user must press a
            // button.
            confirmDialogFragment.setCancelable(false);
            // Stored before show so the next show method can dismiss it.
            this.dialog = confirmDialogFragment;
            confirmDialogFragment.show(getChildFragmentManager(), "dialog");
            unit = Unit.INSTANCE;
        } else {
            unit = null;
        }

        return unit;
    }

    /**
     * Replaces the R.id.content container in the parent fragment manager and adds the transaction
     * to the back stack as "GROUP_JOIN". Back then returns to this list, whose onResume reloads
     * the groups.
     */
    private void showGroupJoinScreen() {
        Fragment fragment = new GroupJoinFragment();
        fragment.setArguments(new Bundle());
        getParentFragmentManager().beginTransaction().setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.pop_enter, R.animator.pop_exit)
                .replace(R.id.content, fragment)
                .addToBackStack("GROUP_JOIN").commit();
    }

    /**
     * Shows an AppSwitchDialog titled with the row's name. OPEN runs openAction; DELETE asks for
     * confirmation and then deletes the row's source Group; any other action does nothing.
     */
    private void showActionMenu(GroupListItem item, final Function0<Unit> openAction) {
        new AppSwitchDialog().setTitle(item.getName()).setOptions(GroupAction.Companion.getLabels())
                .setOnOptionSelected((label, which) -> {
                            // The chosen index is mapped back to an action, so this relies on
                            // getLabels and fromIndex listing actions in the same order.
                            GroupAction groupAction = GroupAction.Companion.fromIndex(which);

                            switch (groupAction) {
                                case OPEN:
                                    openAction.invoke();
                                    break;
                                case DELETE:
                                    // Without an activity the confirmation cannot be shown, so the
                                    // delete is skipped.
                                    FragmentActivity activity = getActivity();

                                    if (activity != null) {
                                        UiExtensionsKt.showAlertMessage(activity, "Group delete", "Are you sure?", (dialogInterface, index) -> {
                                            Group group = item.getSource();
                                            // Throws NullPointerException if the row has no source
                                            // Group.
                                            Intrinsics.checkNotNull(group);
                                            // Inside this lambda, this is the enclosing fragment,
                                            // so the delete task is bound to it.
                                            deleteGroup(this, group);
                                            return Unit.INSTANCE;
                                        });
                                    }

                                    break;
                            }

                        }
                ).setCancelable(Boolean.FALSE).show(getChildFragmentManager(), "dialog");
    }

    /**
     * Runs after a successful fetch has refilled groups. Sorting comes before header insertion, so
     * headers are placed into the state-sorted order. Without an adapter only the list changes.
     */
    private void sortAndRefresh() {
        Collections.sort(this.groups, new GroupListItem.StateComparator());
        GroupListItem.Arrangement.arranger.insertHeaders(this.groups);
        ArrayAdapter arrayAdapter = this.adapter;

        if (arrayAdapter != null) {
            arrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads groups each time the fragment resumes, including on return from GroupJoinFragment or
     * HomeActivity. It also sets the group title when the host is a TopActivity; onPause restores
     * the title.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadGroups();
        FragmentActivity activity = getActivity();
        ActionBar bar = null;
        // Any other host activity keeps its title unchanged.
        TopActivity topActivity = activity instanceof TopActivity ? (TopActivity) activity : null;

        if (topActivity != null) {
            bar = topActivity.getSupportActionBar();
        }

        if (bar != null) {
            bar.setTitle(getString(R.string.title_groups));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the add-group action.
        setHasOptionsMenu(true);

        GroupListBinding refreshBinding = this.binding;
        // onCreateView has just set the binding; checkNotNull throws if it is missing.
        Intrinsics.checkNotNull(refreshBinding);
        refreshBinding.swipeRefresh.setOnRefreshListener(() -> loadGroups());

        GroupListBinding listBinding = this.binding;
        Intrinsics.checkNotNull(listBinding);
        PinnedSectionListView pinnedSectionListView = listBinding.list;
        // Returns true (consumed) only for Element rows. Header rows, or a list without an
        // adapter, return false and leave the long press unconsumed.
        pinnedSectionListView.setOnItemLongClickListener((adapterView, itemView, position, id) -> {
                    ListAdapter listAdapter = pinnedSectionListView.getAdapter();
                    GroupListItem item = (GroupListItem) (listAdapter != null ? listAdapter.getItem(position) : null);
                    boolean result;

                    // A null item yields a null type, so the comparison is false.
                    if ((item != null ? item.getType() : null) == GroupListItem.ItemType.Element) {
                        // Collapsed elements get a toast instead of the action menu.
                        if (item.isSelected()) {
                            String message = getString(R.string.toast_message_group_list_no_menu);
                            Toast.makeText(pinnedSectionListView.getContext(), message, Toast.LENGTH_SHORT).show();
                        } else {
                            // Opening from the menu replays the regular item click.
                            showActionMenu(item, () -> {
                                adapterView.performItemClick(itemView, position, id);
                                return Unit.INSTANCE;
                            });
                        }

                        result = true;
                    } else {
                        result = false;
                    }

                    return result;
                }
        );
        // Only Element rows react. AVAILABLE starts the app fetch; DISABLED,
        // INTENTIONALLY_UNAVAILABLE and WAITING_APPROVAL show a matching toast; any other state
        // does nothing.
        pinnedSectionListView.setOnItemClickListener((adapterView, itemView, position, id) -> {
                    ListAdapter listAdapter = pinnedSectionListView.getAdapter();
                    GroupListItem item = (GroupListItem) (listAdapter != null ? listAdapter.getItem(position) : null);
                    int msgId;
                    Group content;

                    if ((item != null ? item.getType() : null) == GroupListItem.ItemType.Element) {
                        switch (item.getState()) {
                            case AVAILABLE:
                                // Reads the row again from groups by adapter position, which
                                // depends on the adapter showing groups in the same order, header
                                // rows included.
                                GroupListItem g = (GroupListItem) groups.get(position);
                                content = g.getSource();
                                // An AVAILABLE row without a source Group does nothing.
                                if (content != null) {
                                    runAppTask(content);
                                }

                                return;
                            case DISABLED:
                                msgId = R.string.toast_message_on_disabled;
                                break;
                            case INTENTIONALLY_UNAVAILABLE:
                                msgId = R.string.toast_message_on_unavailable;
                                break;
                            case WAITING_APPROVAL:
                                msgId = R.string.toast_message_on_waiting;
                                break;
                            default:
                                return;
                        }

                        // Reached only from the three toast cases, so msgId is always set here.
                        Toast.makeText(pinnedSectionListView.getContext(), msgId, Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // requireActivity throws IllegalStateException if the fragment is detached. The adapter is
        // attached last, after both click listeners are in place.
        FragmentActivity activity = requireActivity();
        this.adapter = new GroupListAdapter(activity, this.groups);
        GroupListBinding adapterBinding = this.binding;
        Intrinsics.checkNotNull(adapterBinding);
        adapterBinding.list.setAdapter(this.adapter);
    }

    /**
     * Returns the live list, not a copy; FetchGroupsTask clears and refills it through this
     * getter.
     */
    public ArrayList<GroupListItem> getGroups() {
        return this.groups;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clears items added earlier to the same menu, so only menu_groups is shown.
        menu.clear();
        menuInflater.inflate(R.menu.menu_groups, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        this.binding = GroupListBinding.inflate(inflater, container, false);
        GroupListBinding groupListBinding = this.binding;
        View root = groupListBinding != null ? groupListBinding.getRoot() : null;
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the views; tasks that finish later see null from getBinding and skip the
        // refresh indicator.
        this.binding = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add-group action opens the join screen. The return value is still super's, which is
        // false by default in Fragment.
        if (item.getItemId() == R.id.action_add_group) {
            showGroupJoinScreen();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        FragmentActivity activity = getActivity();
        ActionBar bar = null;
        TopActivity topActivity = activity instanceof TopActivity ? (TopActivity) activity : null;

        if (topActivity != null) {
            bar = topActivity.getSupportActionBar();
        }

        if (bar != null) {
            // Puts back the activity title that onResume replaced, before calling super.
            bar.setTitle(getString(R.string.activity_top));
        }

        super.onPause();
    }

    /**
     * The static methods below each forward to one private member of the given fragment, and the
     * nested tasks call them.
     */
    public static final void deleteGroup(GroupListFragment groupListFragment, Group item) {
        groupListFragment.runDeleteTask(item);
    }

    public static final void refreshGroups(GroupListFragment groupListFragment) {
        groupListFragment.loadGroups();
    }

    public static final AppItem getApp(GroupListFragment groupListFragment) {
        return groupListFragment.app;
    }

    public static final GroupListBinding getBinding(GroupListFragment groupListFragment) {
        return groupListFragment.binding;
    }

    public static final void setApp(GroupListFragment groupListFragment, AppItem appItem) {
        groupListFragment.app = appItem;
    }

    public static final Unit showFetchError(GroupListFragment groupListFragment) {
        return groupListFragment.showFetchErrorDialog();
    }

    public static final Unit showJoinDialog(GroupListFragment groupListFragment) {
        return groupListFragment.showGroupJoinDialog();
    }

    public static final void openGroupJoin(GroupListFragment groupListFragment) {
        groupListFragment.showGroupJoinScreen();
    }

    public static final void refreshList(GroupListFragment groupListFragment) {
        groupListFragment.sortAndRefresh();
    }

    /**
     * Resolves the app of a tapped group. doInBackground returns "Success", "Failure", "Error",
     * "Done" when the fragment is gone, or an empty string when there is no context or the URL
     * does not parse. onPostExecute treats everything except "Success" as a fetch error.
     */
    private static final class FetchAppTask extends AsyncTaskCoroutine<String, String> {
        private final String tag = "GetApp";
        /**
         * Weak, so a pending task does not keep the fragment alive; once it is collected, both
         * phases do nothing with it.
         */
        private WeakReference<GroupListFragment> fragmentRef;
        private String url;
        private int appId;
        private final Group group;
        /**
         * The task's own result, copied into the fragment's app field only on "Success".
         */
        private AppItem app;

        public FetchAppTask(GroupListFragment fragment, Group group) {
            this.group = group;
            this.fragmentRef = new WeakReference<>(fragment);
            this.appId = group.getAppId();
            // For example, app id 42 gives the path /api/v2/apps/42.json.
            this.url = "https://service.example/api/v2/apps/" + this.appId + ".json";
        }

        @Override
        protected String doInBackground(String... params) {
            String string;
            String str = "";
            GroupListFragment fragment = this.fragmentRef.get();

            if (fragment != null) {
                Context context = fragment.getContext();

                if (context == null) {
                    string = str;
                } else {
                    // App id 0 stands for the private app, which is not fetched.
                    if (this.appId == 0) {
                        // Built locally, so no request is made and the result is always "Success".
                        this.app = new AppItem(0, "Private", null, "Private", null);
                        return "Success";
                    }

                    HttpUrl httpUrl = HttpUrl.parse(this.url);

                    if (httpUrl != null) {
                        httpUrl.newBuilder().build();
                        Request request = new Request.Builder().url(httpUrl)
                                .addHeader("apikey", AppPreferences.getApiKey(context)).build();

                        try {
                            ResponseBody response = ApiClient.getInstance().getHttpClient().newCall(request).execute().body();
                            // A null body throws NullPointerException, which neither catch block
                            // below handles.
                            Intrinsics.checkNotNull(response);
                            JSONObject jObject = new JSONObject(response.string());

                            // A missing "success" key throws JSONException and ends as "Error".
                            if (jObject.getBoolean("success")) {
                                string = "Success";
                            } else {
                                string = "Failure";
                            }

                            // Without "result" the outcome is "Error" even when success is true.
                            // With "result" and success false it is "Failure" and nothing is
                            // parsed; only success true with "result" parses the app.
                            if (jObject.has("result")) {
                                if (Intrinsics.areEqual(string, "Success")) {
                                    JSONObject jResult = jObject.getJSONObject("result");
                                    this.app = new AppItemParser(context, jResult).getApp();
                                }

                                str = string;
                            } else {
                                str = "Error";
                            }
                        } catch (IOException e) {
                            Log.e(this.tag, "IOException = " + e.getLocalizedMessage());
                            e.printStackTrace();
                            str = "Error";
                        } catch (JSONException e) {
                            Log.e(this.tag, "JSONException = " + e.getLocalizedMessage());
                            e.printStackTrace();
                            str = "Error";
                        }
                    }
                    string = str;

                }
            } else {
                string = "Done";
            }

            return string;
        }

        @Override
        protected void onPostExecute(String result) {
            GroupListFragment fragment = this.fragmentRef.get();

            if (fragment != null) {
                if (Intrinsics.areEqual(result, "Success")) {
                    // Set first, since the preference write and the intent below read the app back
                    // from the fragment.
                    GroupListFragment.setApp(fragment, this.app);
                    Context context = fragment.getContext();

                    if (context != null) {
                        // Stores the current app, the single group id and the group name before
                        // HomeActivity starts. Without a context these are skipped, and the
                        // activity is started only while the fragment has an activity.
                        AppPreferences.setCurrentInApp(context, GroupListFragment.getApp(fragment));
                        // Holds just the tapped group's id as text; for example, id 7 gives the
                        // set {"7"}.
                        LinkedHashSet<String> set = new LinkedHashSet<>(1);
                        set.add(String.valueOf(this.group.getId()));
                        AppPreferences.setCurrentAppGroupIds(context, set);
                        AppPreferences.setCurrentGroupName(context, this.group.getName());
                    }

                    FragmentActivity activity = fragment.getActivity();
                    if (activity != null) {
                        Intent intent = new Intent(activity, HomeActivity.class);
                        AppItem app = GroupListFragment.getApp(fragment);
                        // The boxed Integer becomes a serializable extra, or null when the
                        // fragment's app is null.
                        intent.putExtra("appId", app != null ? Integer.valueOf(app.getId()) : null);
                        fragment.startActivity(intent);
                    }
                } else {
                    // Failure, "Error", "Done" and the empty result all end here.
                    GroupListFragment.showFetchError(fragment);
                }

                // Stops the refresh indicator whatever the result, if the view still exists.
                GroupListBinding binding = GroupListFragment.getBinding(fragment);
                if (binding != null) {
                    binding.swipeRefresh.setRefreshing(false);
                }
            }

        }
    }

    /**
     * Sends a DELETE for the group. The result is "Success" when the body's success is true,
     * "Failure" when it is false or the body is null, and "Error" on an I/O or JSON exception or
     * when the fragment is gone.
     */
    private static final class DeleteGroupTask extends AsyncTaskCoroutine<String, String> {
        private final String tag = "DeleteGroup";
        private WeakReference<GroupListFragment> fragmentRef;
        private String url;
        private final Group group;

        public DeleteGroupTask(GroupListFragment fragment, Group group) {
            this.group = group;
            this.fragmentRef = new WeakReference<GroupListFragment>(fragment);
            // For example, group id 12 gives /api/v2/groups/12, with no .json suffix, unlike the
            // other two endpoints.
            this.url = "https://service.example/api/v2/groups/" + this.group.getId();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "Error";
            GroupListFragment fragment = this.fragmentRef.get();

            if (fragment != null) {
                // requireContext throws IllegalStateException if the fragment is still referenced
                // but detached; that exception is not caught here.
                Request request = new Request.Builder()
                        .url(this.url).addHeader("apikey", AppPreferences.getApiKey(fragment.requireContext())).delete().build();

                try {
                    ResponseBody response = ApiClient.getInstance().getHttpClient().newCall(request).execute().body();
                    boolean success;

                    if (response != null) {
                        // A missing "success" key throws JSONException, so the result stays
                        // "Error".
                        success = new JSONObject(response.string()).getBoolean("success");
                    } else {
                        success = false;
                    }

                    if (success) {
                        result = "Success";
                    } else {
                        result = "Failure";
                    }
                } catch (IOException e) {
                    Log.e(this.tag, "IOException = " + e.getLocalizedMessage());
                    e.printStackTrace();
                } catch (JSONException e) {
                    Log.e(this.tag, "JSONException = " + e.getLocalizedMessage());
                    e.printStackTrace();
                }

            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // Only success reloads the list; failures show nothing to the user.
            if (Intrinsics.areEqual(result, "Success")) {
                GroupListFragment fragment = this.fragmentRef.get();
                if (fragment != null) {
                    GroupListFragment.refreshGroups(fragment);
                }
            }

        }
    }

    /**
     * Loads the group list. onPreExecute stamps the time and shows the refresh indicator.
     * doInBackground fills items and returns "Success", "Initial", "Failure", "Error", "Done" or
     * an empty string. onPostExecute copies the items into the fragment and chooses between a
     * refresh, the join prompt or the error dialog.
     */
    private static final class FetchGroupsTask extends AsyncTaskCoroutine<String, String> {
        private final String tag = "GetGroupList";
        private WeakReference<GroupListFragment> fragmentRef;
        /**
         * Stays empty if the fragment was already gone in onPreExecute.
         */
        private String timestamp = "";
        private String url;
        private final ArrayList<GroupListItem> items = new ArrayList<>();

        public FetchGroupsTask(GroupListFragment fragment) {
            fragmentRef = new WeakReference<GroupListFragment>(fragment);
            this.url = "https://service.example/api/v2/groups.json";
        }

        @Override
        protected void onPreExecute() {
            GroupListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                // Time to the second in the current locale; sent as the _time query parameter, so
                // the request URL changes every second.
                this.timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                        AppUtils.currentLocale(fragment.getContext())).format(new Date());
                GroupListBinding binding = GroupListFragment.getBinding(fragment);
                if (binding != null) {
                    binding.swipeRefresh.setRefreshing(true);
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String str = "";
            GroupListFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                // The fragment was collected, so onPostExecute will not find it either.
                return "Done";
            }

            Context context = fragment.getContext();

            if (context == null) {
                return str;
            }

            HttpUrl httpUrl = HttpUrl.parse(this.url);

            if (httpUrl != null) {
                httpUrl = httpUrl.newBuilder().addQueryParameter("_time", this.timestamp).build();
                Request request = new Request.Builder().url(httpUrl)
                        .addHeader("apikey", AppPreferences.getApiKey(context)).build();

                try {
                    ResponseBody response = ApiClient.getInstance().getHttpClient().newCall(request).execute().body();
                    // A null body throws NullPointerException, which neither catch block below
                    // handles.
                    Intrinsics.checkNotNull(response);
                    Object body = response.string();
                    JSONObject jObject = new JSONObject((String) body);
                    boolean success = jObject.getBoolean("success");

                    // Without "result" the outcome is "Error"; with it and success false, it is
                    // "Failure".
                    if (jObject.has("result")) {
                        if (success) {
                            // Filled here and swapped into the adapter's list in onPostExecute, so a
                            // successful fetch replaces the list instead of appending to it.
                            // "Failure" and "Error" leave the previous contents in place.
                            JSONArray jArray = new JSONArray(jObject.getString("result"));
                            int idx = 0;
                            int len = jArray.length();

                            while (idx < len) {
                                // If any element fails to parse, the JSONException makes the
                                // result "Error", and the partly filled items are never copied.
                                this.items.add(new GroupListItem(new JSONObject(jArray.getString(idx))));
                                ++idx;
                            }

                            // A single private group means the user has not joined any group yet.
                            if (this.items.size() == 1) {
                                // With one group, that group's isPrivate decides. For example, one
                                // private group gives "Initial" and one non-private group gives
                                // "Success". Two groups always give "Success", private or not. A
                                // missing source leaves body empty, which is not true.
                                Group smartItem = (Group) ((GroupListItem) CollectionsKt.first(this.items)).getSource();
                                body = "";

                                if (smartItem != null) {
                                    body = smartItem.getIsPrivate();
                                }

                                if (Intrinsics.areEqual(body, true)) {
                                    return "Initial";
                                }
                            }

                            body = "Success";
                        } else {
                            body = "Failure";
                        }
                        str = (String) body;
                    } else {
                        str = "Error";
                    }
                } catch (IOException e) {
                    Log.e(fragment.getTag(), "IOException = " + e.getLocalizedMessage());
                    e.printStackTrace();
                    // Both exception paths return "Error", which onPostExecute turns into the
                    // fetch-error dialog.
                    return "Error";
                } catch (JSONException e) {
                    Log.e(fragment.getTag(), "JSONException = " + e.getLocalizedMessage());
                    e.printStackTrace();
                    return "Error";
                }
            }

            return str;
        }

        @Override
        protected void onPostExecute(String result) {
            GroupListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                // Only "Success" and "Initial" replace the fragment's list. "Initial" also sorts
                // the list and then shows the join prompt; every other result shows the
                // fetch-error dialog and leaves the old list in place.
                if (Intrinsics.areEqual(result, "Success") || Intrinsics.areEqual(result, "Initial")) {
                    fragment.getGroups().clear();
                    fragment.getGroups().addAll(this.items);
                }
                if (Intrinsics.areEqual(result, "Success")) {
                    GroupListFragment.refreshList(fragment);
                } else if (Intrinsics.areEqual(result, "Initial")) {
                    GroupListFragment.refreshList(fragment);
                    GroupListFragment.showJoinDialog(fragment);
                } else {
                    GroupListFragment.showFetchError(fragment);
                }

                // Stops the refresh indicator started in onPreExecute, if the view still exists.
                GroupListBinding binding = GroupListFragment.getBinding(fragment);

                if (binding != null) {
                    binding.swipeRefresh.setRefreshing(false);
                }
            }

        }
    }
}
