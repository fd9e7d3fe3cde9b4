/*
 * Drives the push path under Robolectric: news data maps go straight into the messaging service,
 * and the posted notification is read back from the shadow NotificationManager. Token registration
 * runs either through the service that the friends screen starts or through the token-refresh
 * callback, against a local PushServer. Each test gets a new PushServer whose URL goes into the
 * system property named by ServerUtilities.PROP_SERVER_URL, and tearDown stops it and clears the
 * property. The filter test depends on the app being version 5.0 and on the locale qualifiers it
 * switches.
 */
package jp.selvania.chirami5;

import static jp.selvania.chirami5.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.selvania.chirami5.gcm.CommonUtilities;
import jp.selvania.chirami5.gcm.MyFirebaseMessagingService;
import jp.selvania.chirami5.gcm.MyInstanceIdListenerService;
import jp.selvania.chirami5.gcm.ServerUtilities;
import pushserver.PushServer;

/** Push news and push registration with the push-server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A new instance is created before every test and stopped after it; tests read back the tokens
     * it received.
     */
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        server = new PushServer();
        // Set before any service runs, so a registration made during the test reaches this test's
        // server.
        System.setProperty(ServerUtilities.PROP_SERVER_URL, server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so the property does not outlive the stopped server.
        System.clearProperty(ServerUtilities.PROP_SERVER_URL);
    }

    /**
     * Builds the data map from alternating key and value arguments, so an odd count throws on the
     * last key. The manager's notifications are cancelled first, so a filtered message yields null
     * instead of an earlier call's notification. The result is looked up under the id
     * R.string.gcm_sender_id.
     */
    private static Notification news(String... pairs) {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf(nm).getNotification(R.string.gcm_sender_id);
    }

    @Test
    public void newsIsPostedWithItsTapTarget() {
        // Empty v_name_up and v_name_down values still let the message through, since a
        // notification comes back here.
        Notification n = news("message", "New stickers", "title", "News", "tickertext", "tick",
                "intent", "chirami5://open?line_application", "lang", "2", "v_name_up", "", "v_name_down", "");
        assertEquals("News", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New stickers", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("tick", n.tickerText.toString());
        // The tap target is the URI from the intent field, opened with ACTION_VIEW rather than
        // through an activity of the app.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("chirami5://open?line_application", tap.getDataString());

        // With no title and no intent, the title falls back to the app name and a tap opens
        // FriendActivity.
        Notification plain = news("message", "hello", "lang", "2");
        assertEquals(app().getString(R.string.app_name), plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(FriendActivity.class.getName(), shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void versionAndLanguageFilters() {
        // The app is version 5.0.
        assertNull(news("message", "m", "lang", "2", "v_name_up", "6.0"));
        // For version 5.0, a v_name_up of 6.0 above and a v_name_down of 4.5 here each drop the
        // message, while 5.0 for both keeps it, so equality passes both checks.
        assertNull(news("message", "m", "lang", "2", "v_name_down", "4.5"));
        assertEquals("m", news("message", "m", "lang", "2", "v_name_up", "5.0", "v_name_down", "5.0")
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Under the default locale, a missing lang or lang 0 drops the message, while 1 shows it,
        // as 2 does in the calls above.
        assertNull(news("message", "m"));
        assertNull(news("message", "m", "lang", "0"));
        assertEquals("m", news("message", "m", "lang", "1").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Under Japanese qualifiers the choice flips: 0 is shown and 1 is dropped.
        RuntimeEnvironment.setQualifiers("ja");
        assertEquals("m", news("message", "m", "lang", "0").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(news("message", "m", "lang", "1"));
    }

    @Test
    public void newTokenIsRegisteredOnceAndStored() throws Exception {
        // Read before the activity is created, so the registration can be compared with it.
        String token = FirebaseInstanceId.getInstance().getToken();
        // With no registration id stored, creating the friends screen starts MyIntentService.
        // Robolectric only records the start, so the test runs onHandleIntent by hand.
        Robolectric.buildActivity(FriendActivity.class).create();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MyIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(MyIntentService.class, started).get().onHandleIntent(started);

        // The server saw exactly one registration, and the same token was saved locally.
        assertEquals(Collections.singletonList(token), server.getTokens());
        assertEquals(token, CommonUtilities.getRegistrationId(app()));
        // A second friends screen finds the stored id and starts no service.
        Robolectric.buildActivity(FriendActivity.class).create();
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void refusedOrUnreachableServerStoresNothing() throws Exception {
        // The server refuses this path, so nothing may be stored.
        System.setProperty(ServerUtilities.PROP_SERVER_URL, server.getUrl() + "/wrong");
        Robolectric.setupService(MyInstanceIdListenerService.class).onTokenRefresh();
        assertEquals("", CommonUtilities.getRegistrationId(app()));

        // Binding port 0 takes a free port, and closing the socket leaves it with no listener, so
        // the connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(ServerUtilities.PROP_SERVER_URL, "http://127.0.0.1:" + closedPort + "/gcm");
        Robolectric.setupService(MyInstanceIdListenerService.class).onTokenRefresh();
        assertEquals("", CommonUtilities.getRegistrationId(app()));

        // Back on the right URL, the same refresh registers and stores the token, so the failed
        // attempts left nothing that blocks a retry.
        System.setProperty(ServerUtilities.PROP_SERVER_URL, server.getUrl());
        Robolectric.setupService(MyInstanceIdListenerService.class).onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), CommonUtilities.getRegistrationId(app()));
        // Exactly one token on the server shows that the two failed attempts registered nothing
        // there.
        assertEquals(Collections.singletonList(FirebaseInstanceId.getInstance().getToken()), server.getTokens());
    }
}
