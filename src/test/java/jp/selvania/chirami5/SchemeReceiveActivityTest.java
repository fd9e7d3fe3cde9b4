package jp.selvania.chirami5;

import static jp.selvania.chirami5.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chirami5: link's query picks a settings page, an app, its details page or the friends screen. */
@RunWith(RobolectricTestRunner.class)
public class SchemeReceiveActivityTest {

    /**
     * Returns the started intent, or null when the link starts nothing; the activity finishes in
     * either case.
     */
    private static Intent dispatch(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        SchemeReceiveActivity activity = Robolectric.buildActivity(SchemeReceiveActivity.class, view).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachQueryStartsWhatItNames() {
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                dispatch("chirami5://open?notificationlistener_settings").getAction());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, dispatch("chirami5://open?accessibility_settings").getAction());

        assertEquals("market://details?id=jp.naver.line.android",
                dispatch("chirami5://open?line_application").getDataString());
        Intent details = dispatch("chirami5://open?line_details");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:jp.naver.line.android", details.getDataString());

        assertEquals("market://details?id=com.whatsapp", dispatch("chirami5://open?application_WhatsApp").getDataString());
        assertEquals("package:com.viber.voip", dispatch("chirami5://open?appdetails_Viber").getDataString());
        // Names without a known package start no activity at all.
        assertNull(dispatch("chirami5://open?application_Nothing"));
        assertNull(dispatch("chirami5://open?appdetails_Nothing"));

        // An unknown keyword and a link with no query both land on the friends screen.
        for (String other : new String[] {"chirami5://open?unknown", "chirami5://open"}) {
            assertEquals(FriendActivity.class.getName(), dispatch(other).getComponent().getClassName());
        }
    }
}
