/*
 * Drives the matching creation screen through its date, time and duration pickers and its create
 * button against the test server, then reads back what the server stored. Each matching the server
 * holds is a string of a start and an end joined by a bar. The tests check the picked date, start
 * time and duration through the two times they yield, and check that a failed create can be
 * retried from the same open form.
 */
package com.talnenia.android.japaneseexercise.matching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import app.core.AppPreferences;

import jp.co.akademia.missionjapanese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class MatchingCreateTest extends AppTestBase {

    @Test
    public void aMatchingIsCreatedWithItsDateStartTimeAndDurationAndTheHostCloses() {
        String apikey = server.addUser("me@example.com", "secret");
        AppPreferences.setApiKey(RuntimeEnvironment.getApplication(), apikey);
        // Fixes the default zone so that the checked time text does not depend on the zone of the
        // machine running the test.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
        try (ActivityController<MatchingCreateActivity> host = Robolectric.buildActivity(MatchingCreateActivity.class).setup()) {
            idle();
            host.get().findViewById(R.id.date).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months are zero-based, so 2 is March, and the expected date below is
            // 2027-03-14.
            date.updateDate(2027, 2, 14);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.get().findViewById(R.id.start_time).performClick();
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(18, 30);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.get().findViewById(R.id.duration).performClick();
            android.app.AlertDialog duration = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            NumberPicker picker = findPicker(duration.getWindow().getDecorView());
            // Forty-five minutes after the 18:30 start gives the 19:15 end asserted below.
            picker.setValue(45);
            duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("45", ((android.widget.EditText) host.get().findViewById(R.id.duration)).getText().toString());
            host.get().findViewById(R.id.create_button).performClick();
            waitFor(() -> host.get().isFinishing());
            assertEquals(1, server.matchings().size());
            // The bar is escaped because split takes a regular expression, in which a lone bar
            // matches the empty string and would split between every character.
            String[] matching = server.matchings().get(0).split("\\|");
            assertTrue(matching[0], matching[0].startsWith("2027-03-14T18:30"));
            assertTrue(matching[1], matching[1].startsWith("2027-03-14T19:15"));
        }
    }

    @Test
    public void aCreationTheServerFailsLeavesTheFormOpenForAnotherTry() {
        String apikey = server.addUser("me@example.com", "secret");
        AppPreferences.setApiKey(RuntimeEnvironment.getApplication(), apikey);
        try (ActivityController<MatchingCreateActivity> host = Robolectric.buildActivity(MatchingCreateActivity.class).setup()) {
            idle();
            // Only the first create request meets a failing server. The wait below ends when the
            // create task logs a message starting with JSONException, which is the trace this
            // failure leaves.
            server.setFailing(true);
            host.get().findViewById(R.id.create_button).performClick();
            waitFor(() -> ShadowLog.getLogsForTag("MatchCreate::CreateTask").stream().anyMatch(l -> l.msg.startsWith("JSONException")));
            server.setFailing(false);
            host.get().findViewById(R.id.create_button).performClick();
            // the host closes only once the matching is made
            waitFor(() -> host.get().isFinishing());
            // The single matching comes from the retry, so the failed attempt stored none.
            assertEquals(1, server.matchings().size());
        }
    }

    /**
     * Searches the dialog's view tree depth-first and returns the first NumberPicker met in
     * pre-order, or null when the tree holds none.
     */
    private static NumberPicker findPicker(android.view.View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                NumberPicker found = findPicker(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
