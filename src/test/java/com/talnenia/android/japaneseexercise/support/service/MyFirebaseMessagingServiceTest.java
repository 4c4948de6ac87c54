/*
 * Feeds MyFirebaseMessagingService messages and a new token, then checks the notifications it
 * posts and the token it registers with the fake server. Each message's data keys pick the channel
 * and the text. A message naming a channel other than the two known ones is expected to post
 * nothing.
 */
package com.talnenia.android.japaneseexercise.support.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.core.AppPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.talnenia.android.japaneseexercise.top.TopActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messagesShowOnTheirChannelAndOpenTop() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Title and message with no channel key are expected on "main_channel".
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "New forum post")
                .addData("message", "Hello").build());
        // Text under "body" with channel "sub" goes to "sub_channel"; with no title the
        // notification title is expected to be "Mission Japanese".
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("body", "Quiet")
                .addData("channel", "sub").build());
        // An unknown channel posts nothing, which is why exactly two notifications are expected.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("channel", "other").build());

        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, shown.size());
        Notification main = find(shown, "main_channel");
        assertEquals("New forum post", main.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", main.extras.getString(Notification.EXTRA_TEXT));
        Notification sub = find(shown, "sub_channel");
        assertEquals("Mission Japanese", sub.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Quiet", sub.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the main notification is expected to open TopActivity.
        Intent tap = shadowOf(main.contentIntent).getSavedIntent();
        assertEquals(TopActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void newTokenIsRegistered() {
        String apiKey = server.addUser("learner@example.com", "secret");
        AppPreferences.setApiKey(app, apiKey);
        // Registration is asynchronous, so the test waits for the server's token list to contain
        // the new token.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-9");
        waitFor(() -> server.deviceTokens(apiKey).contains("token-9"));
        // The notification channels are expected to exist after a token update as well, not only
        // after a message.
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel("main_channel") != null);
    }

    /**
     * Returns the first notification on the channel, or throws an AssertionError naming the
     * channel so a failure says which one is missing.
     */
    private static Notification find(List<Notification> notifications, String channel) {
        for (Notification notification : notifications) {
            if (channel.equals(notification.getChannelId())) {
                return notification;
            }
        }
        throw new AssertionError("no notification on " + channel);
    }
}
