/*
 * Drives the communication finder end to end under Robolectric against the `server` fake from
 * AppTestBase. Each test seeds users, an app, a group and matching requests, logs in through the
 * real login and home screens, and then clicks through the list, form, join and lounge fragments
 * that the activity swaps in its container. Helpers read the container's current fragment and list
 * rows and tap the form's role dialogs. Other helpers act as a second device by calling the
 * service's HTTP API through okhttp with another user's apikey. Each test calls setUp before
 * finder(), and waits poll until the UI or server state that the next step needs has arrived.
 */
package com.talnenia.android.japaneseexercise.commu_finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppPreferences;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.navigation.NavigationView;
import com.talnenia.android.japaneseexercise.live.ChatRoomActivity;
import com.talnenia.android.japaneseexercise.live.ChatRoomFragment;
import com.talnenia.android.japaneseexercise.live.LiveScreens;
import com.talnenia.android.japaneseexercise.live.TestMember;
import com.talnenia.android.japaneseexercise.start.HomeActivity;
import com.talnenia.android.japaneseexercise.start.LoginActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import notification.HeaderItem;
import notification.ListItem;
import items.RequestItem;
import items.RequestingItem;

import java.util.List;

import jp.co.akademia.missionjapanese.R;

import matching.lounge.JoinRequestFragment;
import matching.lounge.MatchingRequestFormFragment;
import matching.lounge.MatchingRequestLoungeFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTestBase;
import testsupport.HomeScreens;

@RunWith(RobolectricTestRunner.class)
public class CommunicationFinderTest extends AppTestBase {
    /**
     * Set by setUp: the apikey of the logged-in user, plus the ids of the app and the group that
     * user belongs to.
     */
    private String me;
    private int appId;
    private int groupId;

    /**
     * The user `me`, in one group of one app, logs in, goes on from the welcome to the top screen
     * (the settings tab left unopened) and opens the finder from the home drawer.
     */
    private ActivityController<CommunicationFinderActivity> finder() {
        // a user who has closed the app's welcome for good
        AppPreferences.setDisableAppExplain(RuntimeEnvironment.getApplication(), true);
        // setup() takes the login activity through create, start and resume, so its views exist
        // before the fields are typed into.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_edit)).setText("me@example.com");
        ((EditText) login.findViewById(R.id.login_password_edit)).setText("secret");
        // The welcome dialog fragment is added only after the login round trip, so the wait polls
        // until the fragment manager holds it under the "welcome" tag.
        login.findViewById(R.id.login_button).performClick();
        waitForWithDelays(() -> login.getSupportFragmentManager().findFragmentByTag("welcome") != null);
        DialogFragment welcome = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("welcome");
        ((AlertDialog) welcome.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the welcome must have started the top screen; HomeScreens.started reads the
        // intent that the login activity fired.
        assertEquals(TopActivity.class.getName(), HomeScreens.started(login).getComponent().getClassName());
        // The home screen is built for the group with the apikey that the login stored in
        // preferences, which is why setUp's groupId must already be set.
        ActivityController<HomeActivity> home = HomeScreens.homeFromGroup(server, AppPreferences.getApiKey(login), groupId);
        NavigationView drawer = home.get().findViewById(R.id.navigation_view);
        // The drawer item makes the home start the finder, and the finder is built from that
        // started intent, so it gets the extras (such as "appId") that the tests read back later.
        drawer.getMenu().performIdentifierAction(R.id.drawer_commu_finder, 0);
        return Robolectric.buildActivity(CommunicationFinderActivity.class, HomeScreens.started(home.get())).setup();
    }

    /**
     * Must run before finder(): the login types this user's email and password, and finder() opens
     * the home screen for this group.
     */
    private void setUp() {
        me = server.addUser("me@example.com", "secret");
        appId = server.addApp("Kanji Quest");
        groupId = server.addGroup(appId, "Tokyo class", "sakura");
        server.addMember(me, groupId, true);
    }

    /**
     * The activity shows one screen at a time in R.id.container, so the class of this fragment
     * tells which screen is up; it is null before any fragment is added.
     */
    private static Fragment shown(CommunicationFinderActivity finder) {
        return finder.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static ListView list(CommunicationFinderActivity finder) {
        // requireView throws while the shown fragment has no view, so callers first wait for
        // getView() to be non-null or for the adapter to exist.
        return shown(finder).requireView().findViewById(R.id.matching_request_list);
    }

    /**
     * Flattens the adapter into strings so a test can compare the whole list at once: a header
     * becomes "# " plus its title, the user's own RequestingItem gets a "* " prefix and other
     * requests show their bare message, e.g. "# Your request", "* Just talk", "# Requests",
     * "Karaoke".
     */
    private static List<String> rows(CommunicationFinderActivity finder) {
        ListView list = list(finder);
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ListItem item = (ListItem) list.getAdapter().getItem(i);
            rows.add(item instanceof HeaderItem ? "# " + ((HeaderItem) item).getTitle()
                    : (item instanceof RequestingItem ? "* " : "") + ((RequestItem) item).getRequest().getMessage());
        }
        return rows;
    }

    /**
     * Registers a second user, makes them a member of the test group and returns their apikey for
     * calls made as that user's device.
     */
    private String other(String email) {
        String apikey = server.addUser(email, "secret");
        server.addMember(apikey, groupId, true);
        return apikey;
    }

    @Test
    public void theListFiltersByCategoryAndShowsTheOwnRequestFirst() {
        setUp();
        server.addMatchingRequest(other("a@example.com"), groupId, "mission", "Mission 3 together", "free", "free", "free", "free");
        server.addMatchingRequest(other("b@example.com"), groupId, "recreation", "Karaoke", "free", "free", "free", "free");
        // The user's own request has purpose "free", so the filter buttons come only from the two
        // other requests' purposes.
        int mine = server.addMatchingRequest(me, groupId, "free", "Just talk", "free", "free", "free", "free");
        try (ActivityController<CommunicationFinderActivity> finder = finder()) {
            // the own request opens its lounge by itself; minimizing it leads back to the list
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestLoungeFragment);
            shadowOf(finder.get()).clickMenuItem(R.id.action_minimize);
            // Five rows are two headers, the own request and the two others, so the wait also
            // proves the list reloaded after minimizing.
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestListFragment
                    && shown(finder.get()).getView() != null && list(finder.get()).getAdapter() != null
                    && list(finder.get()).getAdapter().getCount() == 5);
            assertEquals(List.of("# Your request", "* Just talk", "# Requests", "Mission 3 together", "Karaoke"), rows(finder.get()));
            FlexboxLayout filters = shown(finder.get()).requireView().findViewById(R.id.category_filter_container);
            assertEquals(3, filters.getChildCount()); // All + the two purposes of the others' requests
            // Child 0 is "All", so index 2 is the second purpose button; its label is checked
            // before it is clicked.
            RadioButton recreation = (RadioButton) filters.getChildAt(2);
            assertEquals("Recreation", recreation.getText().toString());
            recreation.performClick();
            // The filter drops "Mission 3 together" but keeps the own section, whose "free"
            // purpose would not match "Recreation".
            assertEquals(List.of("# Your request", "* Just talk", "# Requests", "Karaoke"), rows(finder.get()));
            // Neither minimizing the lounge nor filtering changes the request on the server.
            assertEquals("open", server.matchingRequestStatus(mine));
        }
    }

    @Test
    public void aFormWithNoOpenPlaceIsRefusedAndAPostedRequestIsJoinedMatchedAndItsMembersMeetInItsRoom() throws Exception {
        setUp();
        // A course with missions gives the form's mission spinner entries to pick from.
        server.addGroupCourse(groupId, "Beginners", "Greetings", "Shopping");
        try (ActivityController<CommunicationFinderActivity> finder = finder()) {
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestListFragment && list(finder.get()).getAdapter() != null);
            shadowOf(finder.get()).clickMenuItem(R.id.action_add);
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestFormFragment && shown(finder.get()).getView() != null);
            View form = shown(finder.get()).requireView();
            android.widget.Spinner purpose = form.findViewById(R.id.purpose_spinner);
            purpose.setSelection(1); // mission
            // Idling lets the purpose listener run, so the mission spinner is filled before an
            // entry is selected in it.
            idle();
            android.widget.Spinner mission = form.findViewById(R.id.mission_spinner);
            mission.setSelection(1);
            idle();
            ((TextView) form.findViewById(R.id.messageEditText)).setText("Shopping roleplay");
            // every open place closed: the server refuses, the form stays
            for (int slot = 1; slot <= 3; slot++) {
                // Slots 1 to 3 are closed and slot 0 is left untouched; setRole maps each slot to
                // applicant_view_0..3.
                setRole(finder.get(), form, slot, R.id.role_radio_button_not_accept);
            }
            form.findViewById(R.id.submit_button).performClick();
            // the refusal has come back and the form's post is over (a submit while it is out is dropped)
            waitFor(() -> server.matchingRequestPurposes(finder.get().getIntent().getIntExtra("appId", 0)).isEmpty()
                    && ShadowLog.getLogsForTag("CFForm::PostRequest").stream().anyMatch(l -> l.msg.equals("Success: false"))
                    && !posting(shown(finder.get())));
            idle();
            // After the refusal the form is still the shown fragment, so the same form view can be
            // edited and sent again.
            assertTrue(shown(finder.get()) instanceof MatchingRequestFormFragment);
            // Opening slot 2 to learners leaves one open place, so the second submit is accepted.
            setRole(finder.get(), form, 2, R.id.role_radio_button_leaner);
            form.findViewById(R.id.submit_button).performClick();
            // the own request is made, and its lounge opens
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestLoungeFragment);
            // Exactly one request now exists, and its purpose is the "mission" picked in the
            // spinner.
            assertEquals(List.of("mission"), server.matchingRequestPurposes(finder.get().getIntent().getIntExtra("appId", 0)));
            TextView owner = shown(finder.get()).requireView().findViewById(R.id.owner_name);
            // The lounge fills in the owner's name only after it has loaded the request, hence the
            // wait.
            waitFor(() -> owner.getText().toString().equals("me"));

            // a friend's device finds the request in its list and joins it; the owner starts it
            String friend = other("friend@example.com");
            // Prefix for the friend's API calls, built from the same app id that the finder was
            // started with.
            String app = "/api/v2/apps/" + finder.get().getIntent().getIntExtra("appId", 0);
            // The new request is the only one in the app, so the first entry of the friend's list
            // is its id.
            int request = fromOtherDevice(friend, app + "/matching_requests.json", null).getJSONObject("data")
                    .getJSONArray("requests").getJSONObject(0).getInt("id");
            // The lounge needs its user id and a live subscription on the server before the friend
            // joins, or the join event could reach no socket.
            waitForWithDelays(() -> ((MatchingRequestLoungeFragment) shown(finder.get())).getUserId() != null);
            waitFor(() -> server.loungeSubscribers(request) == 1);
            join(request, friend);
            View lounge = shown(finder.get()).requireView();
            // The owner's match button is enabled only once the lounge has heard of the friend's
            // join.
            waitFor(() -> lounge.findViewById(R.id.match_button).getVisibility() == View.VISIBLE
                    && lounge.findViewById(R.id.match_button).isEnabled());
            lounge.findViewById(R.id.match_button).performClick();
            idle();
            // Matching asks for confirmation in a dialog; the positive button sends it.
            shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> lounge.findViewById(R.id.platform_button).getVisibility() == View.VISIBLE);
            // Once the platform button appears, the server must hold the request as "matched".
            assertEquals("matched", server.matchingRequestStatus(request));

            // the platform button opens the matching room's entrance, and the owner enters it
            lounge.findViewById(R.id.platform_button).performClick();
            // The platform button started ChatRoomActivity, which is built from that started
            // intent so it opens the room the request names.
            try (ActivityController<ChatRoomActivity> rooms =
                         Robolectric.buildActivity(ChatRoomActivity.class, HomeScreens.started(finder.get())).setup()) {
                ChatRoomFragment room = LiveScreens.join(rooms.get());
                // the friend's device enters the room that the request names
                int roomId = fromOtherDevice(friend, app + "/matching_requests/" + request + ".json", null)
                        .getJSONObject("data").getJSONObject("request").getInt("platform_id");
                JSONObject chatRoom = fromOtherDevice(friend, app + "/chat_rooms/" + roomId + ".json", null)
                        .getJSONObject("data").getJSONObject("chat_room");
                assertEquals("MatchingChatRoom", chatRoom.getString("type"));
                // The friend first logs a join through the API and then joins the room's live
                // channel with its token as a socket peer.
                fromOtherDevice(friend, app + "/chat_rooms/" + roomId + "/log.json", "{\"type\":\"join\"}");
                new TestMember("friend-peer", "friend").join(chatRoom.getString("token"));
                RecyclerView avatars = room.requireView().findViewById(R.id.avatars_container);
                // Two avatars means the owner and the friend are both in the room.
                waitFor(() -> avatars.getAdapter().getItemCount() == 2);
                // The room log holds the owner's join before the friend's, each keyed by the
                // user's server id.
                assertEquals(List.of(server.userId(me) + ":join", server.userId(friend) + ":join"), server.roomLog(roomId));
            }
            // a matched lounge is left freely
            finder.get().onBackPressed();
            // Back from a matched lounge goes straight to the list without a confirm dialog.
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestListFragment);
        }
    }

    @Test
    public void anotherGroupPickedInTheFormOffersTheMissionsOfItsCourse() {
        setUp();
        server.addGroupCourse(groupId, "Beginners", "Greetings", "Shopping");
        // A second group of the same app with its own single course, so picking it must replace
        // both spinners' entries.
        int osaka = server.addGroup(appId, "Osaka class", "ume");
        server.addMember(me, osaka, true);
        server.addGroupCourse(osaka, "Travel", "Asking the way");
        try (ActivityController<CommunicationFinderActivity> finder = finder()) {
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestListFragment && list(finder.get()).getAdapter() != null);
            shadowOf(finder.get()).clickMenuItem(R.id.action_add);
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestFormFragment && shown(finder.get()).getView() != null);
            View form = shown(finder.get()).requireView();
            ((android.widget.Spinner) form.findViewById(R.id.purpose_spinner)).setSelection(1); // mission
            android.widget.Spinner course = form.findViewById(R.id.course_spinner);
            android.widget.Spinner mission = form.findViewById(R.id.mission_spinner);
            // The mission spinner is filled asynchronously after the purpose changes, so the first
            // mission of the first group's course is checked once it arrives.
            waitFor(() -> mission.getSelectedItem() != null);
            assertEquals("Greetings", ((app.model.Mission) mission.getSelectedItem()).getName());
            ((android.widget.Spinner) form.findViewById(R.id.group_spinner)).setSelection(1);
            // Switching to group index 1 must reload the courses down to the one "Travel" course
            // and then its single mission.
            waitFor(() -> course.getAdapter().getCount() == 1
                    && ((app.model.Course) course.getSelectedItem()).getName().equals("Travel"));
            assertEquals(1, mission.getAdapter().getCount());
            assertEquals("Asking the way", ((app.model.Mission) mission.getSelectedItem()).getName());
        }
    }

    /** Whether the form's post is still out: a submit meanwhile is dropped as a duplicate. */
    private static boolean posting(Fragment form) {
        // Reads the form's private "requestInFlight" field; a missing field or a failed access
        // becomes an AssertionError, so the test fails instead of reading false.
        try {
            java.lang.reflect.Field inFlight = MatchingRequestFormFragment.class.getDeclaredField("requestInFlight");
            inFlight.setAccessible(true);
            return inFlight.getBoolean(form);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps an applicant slot of the form and picks a role in its dialog. */
    private static void setRole(CommunicationFinderActivity finder, View form, int slot, int roleButton) {
        // slot indexes this array, so only 0 to 3 are valid; the tap opens a framework
        // AlertDialog, not an appcompat one, so it is fetched with ShadowDialog.
        int[] views = {R.id.applicant_view_0, R.id.applicant_view_1, R.id.applicant_view_2, R.id.applicant_view_3};
        form.findViewById(views[slot]).findViewById(R.id.button).performClick();
        // Idling lets the dialog show before its radio button is looked up.
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(roleButton)).performClick();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets the form apply the picked role before the next
        // step.
        idle();
    }

    @Test
    public void anotherUsersRequestIsJoinedAndTheLoungeShowsWhoComesThroughTheSocket() {
        setUp();
        String owner = other("owner@example.com");
        int request = server.addMatchingRequest(owner, groupId, "free", "Chat in Japanese", "free", "free", "free", "free");
        try (ActivityController<CommunicationFinderActivity> finder = finder()) {
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestListFragment && list(finder.get()).getAdapter() != null
                    && list(finder.get()).getAdapter().getCount() == 1);
            // Count 1 means the other user's request is the only row, so position 0 is the request
            // to open.
            list(finder.get()).performItemClick(null, 0, 0);
            // The join button is enabled only after the request details have loaded.
            waitFor(() -> shown(finder.get()) instanceof JoinRequestFragment
                    && shown(finder.get()).requireView().findViewById(R.id.join_button).isEnabled());
            TextView ownerName = shown(finder.get()).requireView().findViewById(R.id.owner_name);
            assertEquals("owner", ownerName.getText().toString());
            shown(finder.get()).requireView().findViewById(R.id.join_button).performClick();
            // joined: back on the list, which opens the lounge of the request the user is in
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestLoungeFragment);
            // The server lists the owner first and the joiner after.
            assertEquals(List.of("owner", "me"), server.matchingRequestMembers(request));
            waitFor(() -> ((TextView) shown(finder.get()).requireView().findViewById(R.id.status_text)).getText().toString().equals("2 places open"));

            // a third user joins: the lounge hears it over the socket, with the join sound and vibration
            Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            String third = other("third@example.com");
            // The lounge must be subscribed before the third user joins, or the event would go to
            // no socket.
            waitFor(() -> server.loungeSubscribers(request) == 1);
            join(request, third);
            waitFor(() -> ((TextView) shown(finder.get()).requireView().findViewById(R.id.status_text)).getText().toString().equals("1 places open"));
            // Robolectric's vibrator shadow records the length of the last vibration, which the
            // join event sets to 300 ms.
            assertEquals(300, shadowOf(vibrator).getMilliseconds());
        }
    }

    @Test
    public void aMemberLeavesTheLoungeAndTheOwnerCancelsTheRequest() {
        setUp();
        String owner = other("owner@example.com");
        int theirs = server.addMatchingRequest(owner, groupId, "free", "Chat", "free", "free", "free", "free");
        // The user joins before the finder opens, so the finder goes straight to the lounge of the
        // request the user is in.
        join(theirs, me);
        try (ActivityController<CommunicationFinderActivity> finder = finder()) {
            // a member leaves through Back and the dialog
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestLoungeFragment
                    && ((MatchingRequestLoungeFragment) shown(finder.get())).getUserId() != null);
            waitFor(() -> server.loungeSubscribers(theirs) == 1);
            // Each poll presses Back and idles until the lounge's confirm dialog is showing.
            waitForWithDelays(() -> { finder.get().onBackPressed(); idle(); return shownDialog() != null; });
            shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Confirming the leave removes the user, and only the owner stays in the request.
            waitFor(() -> server.matchingRequestMembers(theirs).equals(List.of("owner")));
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestListFragment && shown(finder.get()).getView() != null);
            // the owner cancels the own request from its lounge
            int another = server.addMatchingRequest(me, groupId, "free", "Another", "free", "free", "free", "free");
            refreshUntilTheLoungeOpens(finder.get());
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestLoungeFragment
                    && ((MatchingRequestLoungeFragment) shown(finder.get())).getUserId() != null);
            waitFor(() -> server.loungeSubscribers(another) == 1);
            waitForWithDelays(() -> { finder.get().onBackPressed(); idle(); return shownDialog() != null; });
            shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Confirming from the owner's lounge marks the request "canceled" on the server.
            waitFor(() -> "canceled".equals(server.matchingRequestStatus(another)));
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestListFragment);
            // The cancel returns to the list and leaves the activity running.
            assertFalse(finder.get().isFinishing());
        }
    }

    @Test
    public void aMinimizedLoungeLeavesItsChannel() {
        setUp();
        int mine = server.addMatchingRequest(me, groupId, "free", "Just talk", "free", "free", "free", "free");
        try (ActivityController<CommunicationFinderActivity> finder = finder()) {
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestLoungeFragment);
            // One subscriber proves the lounge's socket joined its channel before it is minimized.
            waitFor(() -> server.loungeSubscribers(mine) == 1);
            // minimizing destroys the lounge, whose socket closes
            shadowOf(finder.get()).clickMenuItem(R.id.action_minimize);
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestListFragment);
            // Zero subscribers proves that destroying the lounge closed its socket.
            waitFor(() -> server.loungeSubscribers(mine) == 0);
        }
    }

    @Test
    public void theOwnerConfirmsCancelAfterTheLoungeLostItsConnection() {
        setUp();
        int mine = server.addMatchingRequest(me, groupId, "free", "Just talk", "free", "free", "free", "free");
        try (ActivityController<CommunicationFinderActivity> finder = finder()) {
            waitFor(() -> shown(finder.get()) instanceof MatchingRequestLoungeFragment);
            waitFor(() -> server.loungeSubscribers(mine) == 1);
            // the server goes away and the lounge's socket fails
            server.shutdown();
            // The lounge logs "WS ERROR" under "Lounge WS" once its socket fails, so Back is
            // pressed only after the lost connection is known.
            waitFor(() -> ShadowLog.getLogsForTag("Lounge WS").stream().anyMatch(l -> l.msg.startsWith("WS ERROR")));
            waitForWithDelays(() -> { finder.get().onBackPressed(); idle(); return shownDialog() != null; });
            shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // With the server gone, the lounge is still the shown fragment after the cancel is
            // confirmed.
            assertTrue(shown(finder.get()) instanceof MatchingRequestLoungeFragment);
        }
    }

    /** Refreshes the list, again while it still shows, until the user's own request opens its lounge. */
    private static void refreshUntilTheLoungeOpens(CommunicationFinderActivity finder) {
        // A one-element array lets the lambda keep the last refresh time; it starts at 0, so the
        // first poll refreshes at once, and after that the list is refreshed at most once every
        // 3000 ms, e.g. polls at t, t+1200 and t+3100 refresh at t and t+3100.
        long[] refreshed = {0};
        waitFor(() -> {
            if (shown(finder) instanceof MatchingRequestListFragment && System.currentTimeMillis() - refreshed[0] > 3000) {
                shadowOf(finder).clickMenuItem(R.id.action_refresh);
                refreshed[0] = System.currentTimeMillis();
            }
            return shown(finder) instanceof MatchingRequestLoungeFragment;
        });
    }

    /** The screen's own dialog that shows now (the home screen's Play services notice is not one). */
    private static AlertDialog shownDialog() {
        // Walks from the newest dialog to the oldest and returns the first appcompat AlertDialog
        // still showing, skipping dismissed dialogs and other classes; it returns null when none
        // is found.
        java.util.List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && dialogs.get(i).isShowing()) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    /** Another device joins a request. */
    private static void join(int requestId, String apikey) {
        try {
            // Posts an empty form to the request's join endpoint, with the user's apikey as the
            // header that picks the device.
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url("https://service.example/api/v2/apps/" + appIdOf(requestId) + "/matching_requests/" + requestId + "/join.json")
                    .addHeader("apikey", apikey).post(new okhttp3.FormBody.Builder().build()).build();
            try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
                // A "success" of false fails through assertTrue; other exceptions, including JSON
                // or network errors, are wrapped into an AssertionError below.
                assertTrue(new org.json.JSONObject(response.body().string()).getBoolean("success"));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Another device asks the app's service and gets a success; a JSON body posts. */
    private static JSONObject fromOtherDevice(String apikey, String path, String postJson) throws Exception {
        // A GET unless postJson is given, in which case the body is posted as application/json.
        okhttp3.Request.Builder request = new okhttp3.Request.Builder()
                .url("https://service.example" + path).addHeader("apikey", apikey);
        if (postJson != null) {
            request.post(okhttp3.RequestBody.create(postJson, okhttp3.MediaType.get("application/json")));
        }
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request.build()).execute()) {
            JSONObject answer = new JSONObject(response.body().string());
            // Every call made through this helper must answer with "success" true, so the callers
            // read "data" without checking it.
            assertTrue(answer.getBoolean("success"));
            return answer;
        }
    }

    private static int appIdOf(int requestId) {
        return 101; // the first app the server makes
    }
}
