/*
 * The stub server holds two canned translations, one into "en" and one into "zh-TW". A message is
 * first translated by hand through its row's translate button and language spinner.
 * Auto-translation is then turned on in the settings dialog with 繁體中文, and a second message must
 * arrive translated. Finally the room is left, the loaded language list is cleared, and the room
 * is joined again; the auto-translation indicator must still name the same language. The
 * messageRow helper polls the timeline's laid-out view holders for the row showing a given
 * message.
 */
package com.talnenia.android.japaneseexercise.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.holder.MessageViewHolder;
import app.translate.Language;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class LiveTranslationTest extends AppTestBase {

    @Test
    public void aMessageIsTranslatedIntoTheChosenLanguageAndAutoTranslationKeepsItsLanguage() throws Exception {
        String me = server.addUser("learner@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        int lounge = server.addLounge(appId, "Lobby", "Talk with anyone");
        server.addTranslation("はじめまして", "en", "Nice to meet you");
        server.addTranslation("おはよう", "zh-TW", "早安");

        try (ActivityController<ChatRoomActivity> rooms = LiveScreens.rooms(server, me, appId)) {
            ChatRoomFragment room = LiveScreens.enter(rooms.get(), "Lobby");
            TestMember hanako = new TestMember("hanako-peer", "Hanako");
            hanako.join(server.roomToken(lounge));
            // The timeline menu button must be visible before it is tapped below.
            waitFor(() -> room.requireView().findViewById(R.id.timeline_menus_button).getVisibility() == View.VISIBLE);

            // a message translated by hand into the chosen language
            post(hanako, "はじめまして");
            MessageViewHolder message = messageRow(room, "はじめまして");
            // The row's translate button reveals a translation_request panel holding its own
            // spinner and translate button.
            message.itemView.findViewById(R.id.translate_button).performClick();
            View request = message.itemView.findViewById(R.id.translation_request);
            Spinner to = request.findViewById(R.id.translate_to).findViewById(R.id.language_spinner);
            to.setSelection(position(to, "English"));
            idle();
            request.findViewById(R.id.translate_button).performClick();
            waitFor(() -> ((TextView) messageRow(room, "はじめまして").itemView.findViewById(R.id.translated_text))
                    .getText().toString().equals("Nice to meet you"));

            // auto-translation into the language chosen in the settings
            room.requireView().findViewById(R.id.timeline_menus_button).performClick();
            // Invoking the popup item with id 2 shows the dialog that is then looked up by its
            // tag.
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
            idle();
            DialogFragment settings = (DialogFragment) rooms.get().getSupportFragmentManager()
                    .findFragmentByTag("TranslationSettingsDialogFragment");
            ((Switch) settings.requireDialog().findViewById(R.id.auto_translation_switch)).setChecked(true);
            Spinner language = settings.requireDialog().findViewById(R.id.language_select).findViewById(R.id.language_spinner);
            language.setSelection(position(language, "繁體中文"));
            idle();
            String translating = rooms.get().getString(R.string.auto_translation_message, "繁體中文");
            // The room's auto-translation text must read the formatted message for 繁體中文 before the
            // dialog is dismissed.
            waitFor(() -> ((TextView) room.requireView().findViewById(R.id.auto_translation_text)).getText().toString().equals(translating));
            settings.dismiss();
            post(hanako, "おはよう");
            waitFor(() -> ((TextView) messageRow(room, "おはよう").itemView.findViewById(R.id.translated_text))
                    .getText().toString().equals("早安"));

            // back in the room later, auto-translation still translates into that language
            LiveScreens.leave(rooms.get());
            Language.LANGUAGES = new java.util.ArrayList<>(); // as in a new run of the app: no languages loaded yet
            // Rejoining from the entrance that leave left on screen.
            ChatRoomFragment again = LiveScreens.join(rooms.get());
            View indicator = again.requireView().findViewById(R.id.auto_translation_indicator);
            waitFor(() -> indicator.getVisibility() == View.VISIBLE);
            assertEquals(translating, ((TextView) again.requireView().findViewById(R.id.auto_translation_text)).getText().toString());
        }
    }

    /**
     * Sends a timeline message as hanako, dated now in the format of AppUtils.formatIsoDate, with
     * an empty avatar.
     */
    private static void post(TestMember member, String text) throws Exception {
        member.send("post_timeline", new JSONObject().put("type", "MESSAGE").put("date", app.core.AppUtils.formatIsoDate(new java.util.Date()))
                .put("data", new JSONObject().put("message", text).put("name", "Hanako").put("avatar", "")));
    }

    /** The timeline's row of another member's message, as the timeline shows it. */
    private static MessageViewHolder messageRow(ChatRoomFragment room, String text) {
        RecyclerView list = room.requireView().findViewById(R.id.timeline_list);
        // A one-element array carries the found holder out of the lambda, which can capture only
        // effectively final locals.
        MessageViewHolder[] found = new MessageViewHolder[1];
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Positions without a laid-out row give null and fail the instanceof check, so the
                // wait retries until the row is bound.
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder instanceof MessageViewHolder && ((TextView) holder.itemView.findViewById(R.id.message_text))
                        .getText().toString().equals(text)) {
                    found[0] = (MessageViewHolder) holder;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Returns the index of the first item whose toString equals the name, and fails the test if
     * none does.
     */
    private static int position(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " is not offered");
    }
}
