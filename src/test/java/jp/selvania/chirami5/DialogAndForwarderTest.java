/*
 * Robolectric tests of DialogActivity, which shows an incoming notice and can open the sender's
 * log, and of StartAppActivity, which takes app and name extras, stamps that friend's access time,
 * cancels the app's notification and opens the log. The last test covers StartAppActivity's
 * disconnection call while a mobile network is active.
 */
package jp.selvania.chirami5;

import static jp.selvania.chirami5.TestSupport.FRIEND;
import static jp.selvania.chirami5.TestSupport.app;
import static jp.selvania.chirami5.TestSupport.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The notification dialog and the notification forwarder. */
@RunWith(RobolectricTestRunner.class)
public class DialogAndForwarderTest {

    /**
     * Each call builds a fresh dialog with the same extras, plain text alongside its emoji markup,
     * so instances under different settings can be compared.
     */
    private static DialogActivity dialog() {
        Intent intent = new Intent(app(), DialogActivity.class).putExtra("title", "Ann［LINE］")
                .putExtra("text", "hi (love)").putExtra("text_emoji", "hi <img src=\"em_love\">")
                .putExtra("app", "LINE").putExtra("name", "Ann");
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    @Test
    public void dialogShowsTheNoticeAndOpensTheLog() {
        DialogActivity activity = dialog();
        assertEquals("Ann［LINE］", ((TextView) activity.findViewById(R.id.textName)).getText().toString());
        Spanned comment = (Spanned) ((TextView) activity.findViewById(R.id.textComment)).getText();
        // With default settings the comment is rendered from text_emoji, giving exactly one
        // ImageSpan whose source is em_love.
        ImageSpan[] images = comment.getSpans(0, comment.length(), ImageSpan.class);
        assertEquals(1, images.length);
        assertEquals("em_love", images[0].getSource());

        activity.clickOpen(null);
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("LINE", log.getStringExtra("app"));
        assertEquals("Ann", log.getStringExtra("name"));
        // Opening the log also finishes the dialog.
        assertTrue(activity.isFinishing());

        // EmojiState 1 makes a new dialog show the plain text extra instead of the markup.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("EmojiState", 1).commit();
        DialogActivity plain = dialog();
        assertEquals("hi (love)", ((TextView) plain.findViewById(R.id.textComment)).getText().toString());
        plain.clickClose(null);
        assertTrue(plain.isFinishing());
        // Close finishes without starting anything.
        assertNull(shadowOf(plain).getNextStartedActivity());
    }

    @Test
    public void forwarderStampsTheFriendCancelsTheNoticeAndOpensTheLog() {
        // Two LINE friends are seeded so the test can show that only the one named in the extras
        // gets a nonzero access time while Bob's stays 0.
        TestSupport.insertFriend("LINE", "Ann", "x", 10, 0);
        TestSupport.insertFriend("LINE", "Bob", "y", 10, 0);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification under the app_name id is posted first so that its cancellation can be
        // observed.
        nm.notify(R.string.app_name, new Notification());

        Intent intent = new Intent(app(), StartAppActivity.class).putExtra("app", "LINE").putExtra("name", "Ann");
        // Only create is run, so everything checked here happens during onCreate.
        StartAppActivity activity = Robolectric.buildActivity(StartAppActivity.class, intent).create().get();

        assertTrue(Long.parseLong(column(FRIEND, "f_accesstime", "f_name = ?", new String[] {"Ann"}, null).get(0)) > 0);
        assertEquals("0", column(FRIEND, "f_accesstime", "f_name = ?", new String[] {"Bob"}, null).get(0));
        assertNull(shadowOf(nm).getNotification(R.string.app_name));
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("Ann", log.getStringExtra("name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disconnectionFailsWhileTheMobileNetworkStaysConnected() {
        // A connected mobile network is made the active one.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The platform names the mobile type in upper case.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        Intent intent = new Intent(app(), StartAppActivity.class).putExtra("app", "LINE").putExtra("name", "Ann");
        StartAppActivity activity = Robolectric.buildActivity(StartAppActivity.class, intent).create().get();
        // The log activity started on create is consumed, so the later null check sees only what
        // the disconnection attempt starts.
        shadowOf(activity).getNextStartedActivity();

        // With the mobile network still connected, startAppDisconnection returns false, shows the
        // failure toast and starts nothing.
        assertFalse(activity.startAppDisconnection("LINE"));
        assertEquals(app().getString(R.string.toast_disconnection_failure), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
