/*
 * Walks the welcome screen and the sign-up wizard of MainActivity as a person would, against
 * `server`, and checks which screen comes next, what the server holds and what is stored locally.
 * Each test builds MainActivity in try-with-resources so the controller closes at the end. It also
 * sets the activity field that the helpers read views from, and must set it again after each
 * recreate. The wizard steps are fragments pushed on a back stack with names, which some tests
 * read to see which step is on top. During each test, uncaught exceptions from any thread are
 * collected in crashes and the previous default handler is restored afterwards, so tests can
 * assert that nothing crashed.
 */
package app.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.core.AppPreferences;

import com.talnenia.android.japaneseexercise.start.MainActivity;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.akademia.missionjapanese.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

/**
 * The welcome screen and the sign-up wizard, reached from MainActivity as a person does.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Helpers find views here; after controller.recreate() it must point to the new instance, or
     * they search the destroyed one.
     */
    private MainActivity activity;
    /** Exceptions that no thread caught: on a device each would end the app. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /**
     * Handler in place before the test, restored afterwards so recording does not carry over into
     * other tests.
     */
    private Thread.UncaughtExceptionHandler uncaughtHandler;

    @Before
    public void notFirstRun() {
        // Clears the first-run flag before any test builds its activity.
        AppPreferences.setFirstRun(app, false);
    }

    @Before
    public void recordCrashes() {
        uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Records each exception instead of letting it reach the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void stopRecordingCrashes() {
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    @Test
    public void welcomeButtonFollowsTheStoredKeyAndDoesNothingOffline() {
        // With no stored key, the welcome button reads as login and the sign-up button is visible.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertEquals(app.getString(R.string.action_login), text(controller.get(), R.id.button_text));
            assertEquals(View.VISIBLE, controller.get().findViewById(R.id.signup_btn).getVisibility());
        }
        // Once a key is stored, the button reads as start and sign-up is hidden.
        AppPreferences.setApiKey(app, server.addUser("learner@example.com", "secret"));
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertEquals(app.getString(R.string.action_start), text(controller.get(), R.id.button_text));
            assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.signup_btn).getVisibility());
            // Removing all networks makes the device offline: tapping must show no loading
            // indicator and start no activity.
            shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
            controller.get().findViewById(R.id.action_button).performClick();
            idle();
            assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.loadingIndicator).getVisibility());
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
        }
    }

    @Test
    public void newUserSignsUpAndOpensTop() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            activity = controller.get();
            toEmailStep();
            // The terms come in Japanese because toTermStep picks the Japanese locale.
            assertEquals("Terms of use (ja)", text(activity, R.id.STTermTextView));
            type(R.id.SEEmailEditText, "new@example.com");
            tapAndWaitFor(R.id.SENextButton, R.id.SVCodeEditText);

            // A wrong code shows the mismatch toast and opens no profile step.
            type(R.id.SVCodeEditText, "wrong");
            tap(R.id.SVNextButton);
            assertEquals("値が一致しません", ShadowToast.getTextOfLatestToast());
            assertNull(activity.findViewById(R.id.SPDoneButton));

            // The code the server issued for this email passes validation.
            type(R.id.SVCodeEditText, server.signupCode("new@example.com"));
            tapAndWaitFor(R.id.SVNextButton, R.id.SPDoneButton);
            finishProfile();
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

            assertEquals(TopActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // The key stored locally after sign-up has a live session on the server.
            assertTrue(server.hasSession(AppPreferences.getApiKey(app)));
            assertTrue(server.hasAccount("new@example.com"));
        }
    }

    @Test
    public void takenEmailIsRefusedAndTheStepStays() {
        server.addUser("taken@example.com", "secret");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            activity = controller.get();
            toEmailStep();
            type(R.id.SEEmailEditText, "taken@example.com");
            tap(R.id.SENextButton);
            // The next button turning enabled again shows that the server's answer has been
            // handled.
            waitFor(() -> activity.findViewById(R.id.SENextButton).isEnabled());
            assertEquals("This email address is already registered.", ShadowToast.getTextOfLatestToast());
            assertNull(activity.findViewById(R.id.SVCodeEditText));
            // No code is issued for an email that is already registered.
            assertNull(server.signupCode("taken@example.com"));
        }
    }

    @Test
    public void backFromTheProfileStepLetsTheCodeStepGoOn() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            activity = controller.get();
            toEmailStep();
            type(R.id.SEEmailEditText, "new@example.com");
            tapAndWaitFor(R.id.SENextButton, R.id.SVCodeEditText);
            type(R.id.SVCodeEditText, server.signupCode("new@example.com"));
            tapAndWaitFor(R.id.SVNextButton, R.id.SPDoneButton);
            // Going back from the profile step returns to the validation phase, whose next button
            // must be usable again.
            tap(R.id.SPBackButton);
            waitFor(() -> "SIGNUP_VALIDATION_PHASE".equals(topOfBackStack()));
            assertTrue(activity.findViewById(R.id.SVNextButton).isEnabled());
        }
    }

    @Test
    public void signupGoesOnWhenEachStepIsRecreated() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            activity = controller.get();
            toEmailStep();
            // recreate destroys and rebuilds the activity, so the field is reassigned to the new
            // instance.
            activity = controller.recreate().get();
            // Waits until the restored screen shows the terms text again before going on.
            waitFor(() -> "Terms of use (ja)".equals(text(activity, R.id.STTermTextView)));
            type(R.id.SEEmailEditText, "new@example.com");
            tapAndWaitFor(R.id.SENextButton, R.id.SVCodeEditText);
            activity = controller.recreate().get();
            type(R.id.SVCodeEditText, server.signupCode("new@example.com"));
            tapAndWaitFor(R.id.SVNextButton, R.id.SPDoneButton);
            activity = controller.recreate().get();
            finishProfile();
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertTrue(server.hasAccount("new@example.com"));
        }
    }

    @Test
    public void disagreeWhileTheTermsLoadGoesBackWithoutACrash() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            activity = controller.get();
            toTermStep();
            // Disagrees while the terms request is still pending, which goes back to the language
            // step.
            tapBeforeAnswers(R.id.STDisagreeButton);
            // Going forward again, the terms load and enable agree; the empty crash list shows the
            // first request's late answer did no harm.
            tap(R.id.SLNextButton);
            waitFor(() -> activity.findViewById(R.id.STAgreeButton).isEnabled());
            assertEquals(List.of(), crashes);
        }
    }

    @Test
    public void backWhileTheAgreementIsSentOpensNoEmailStep() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            activity = controller.get();
            toTermStep();
            waitFor(() -> activity.findViewById(R.id.STAgreeButton).isEnabled());
            // Agrees and goes back at once, before the agreement request is answered.
            activity.findViewById(R.id.STAgreeButton).performClick();
            activity.getOnBackPressedDispatcher().onBackPressed();
            activity.getSupportFragmentManager().executePendingTransactions();
            // Goes forward to the terms again and agrees once more.
            tap(R.id.SLNextButton);
            waitFor(() -> activity.findViewById(R.id.STAgreeButton).isEnabled());
            tap(R.id.STAgreeButton);
            waitFor(() -> "SIGNUP_EMAIL_PHASE".equals(topOfBackStack()));
            assertEquals(List.of(), crashes);
            // language, terms, email: the first agreement added no email step of its own
            assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    @Test
    public void termsThatCannotBeFetchedKeepAgreeOff() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            activity = controller.get();
            toTermStep();
            // Failing is switched on after the terms step is shown, so loading the terms fails and
            // shows the network toast.
            server.setFailing(true);
            waitFor(() -> app.getString(R.string.toast_message_signup_network_connection_error)
                    .equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(activity.findViewById(R.id.STAgreeButton).isEnabled());
        }
    }

    private String topOfBackStack() {
        FragmentManager manager = activity.getSupportFragmentManager();
        // Name of the most recently added back-stack entry.
        return manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
    }

    /** Welcome → language and locale → terms and privacy, agreed → the email step. */
    private void toEmailStep() {
        toTermStep();
        waitFor(() -> activity.findViewById(R.id.STAgreeButton).isEnabled());
        tapAndWaitFor(R.id.STAgreeButton, R.id.SEEmailEditText);
    }

    /** Welcome → language and locale → the terms phase, shown before its terms are answered. */
    @SuppressWarnings("unchecked")
    private void toTermStep() {
        tap(R.id.signup_btn);
        Spinner locales = activity.findViewById(R.id.SLLocaleListSpinner);
        // Waits for the three locales to load before choosing one.
        waitFor(() -> locales.getAdapter().getCount() == 3);
        // The adapters hold display strings here, so the entries are found by their text.
        locales.setSelection(((ArrayAdapter<String>) locales.getAdapter()).getPosition("日本語"));
        Spinner languages = activity.findViewById(R.id.SLLangListSpinner);
        languages.setSelection(((ArrayAdapter<String>) languages.getAdapter()).getPosition("Japanese"));
        // The terms phase is shown without idling, so its terms request is still unanswered when
        // this returns.
        tapBeforeAnswers(R.id.SLNextButton);
    }

    /** Taps and carries out the fragment changes, before any answer of a request is handled. */
    private void tapBeforeAnswers(int id) {
        activity.findViewById(id).performClick();
        // Runs the fragment changes at once, while answers to requests are left waiting.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** Fills in the profile step and taps Done. */
    private void finishProfile() {
        type(R.id.SPUserNickNameEditText, "Newbie");
        type(R.id.SPUserFirstNameEditText, "New");
        type(R.id.SPUserLastNameEditText, "User");
        type(R.id.SPUserPasswordEditText, "secret1");
        type(R.id.SPUserPasswordConfirmEditText, "secret1");
        tap(R.id.SPDoneButton);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Idles so that click handlers and the work they post have run.
        idle();
    }

    private void tapAndWaitFor(int button, int next) {
        tap(button);
        // Waits until a view of the next step exists in the activity.
        waitFor(() -> activity.findViewById(next) != null);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Static and given its activity explicitly, since the first test reads views from controllers
     * without setting the field.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
