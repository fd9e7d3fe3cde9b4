/*
 * Tests SettingActivity. Each check box shows its default while its preference key is absent. A
 * click writes the flipped state into the default SharedPreferences as 0 for checked and 1 for
 * unchecked, and a new activity reads it back. The second test calls the click handlers directly
 * and checks the dialog or intent each one opens.
 */
package jp.selvania.chirami5;

import static jp.selvania.chirami5.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Six check boxes saved as 0 (on) or 1 (off), the version label and the buttons. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Paired by index with KEYS: BOXES[i] is saved under KEYS[i], and the defaults below follow
     * the same order.
     */
    private static final int[] BOXES = {R.id.statusEmoji, R.id.statusNotice, R.id.statusPopup,
            R.id.statusUnread, R.id.statusArrival, R.id.statusClose};
    private static final String[] KEYS = {"EmojiState", "NotificationState", "PopupState",
            "UnreadState", "ArrivalState", "CloseState"};

    @Test
    public void boxesShowAndSaveTheStates() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Shown while no key is stored.
        boolean[] defaults = {true, true, false, true, false, true};
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        for (int i = 0; i < BOXES.length; i++) {
            CheckBox box = activity.findViewById(BOXES[i]);
            assertEquals(KEYS[i], defaults[i], box.isChecked());
            assertFalse(KEYS[i], prefs.contains(KEYS[i]));
            box.performClick();
            // Worked case: EmojiState starts checked, so one click unchecks it and stores 1;
            // PopupState starts unchecked, so a click stores 0.
            assertEquals(KEYS[i], defaults[i] ? 1 : 0, prefs.getInt(KEYS[i], -1));
        }
        assertEquals("5.0", ((TextView) activity.findViewById(R.id.infoVersion)).getText().toString());

        // A new activity reads the stored values, so every box now shows the opposite of its
        // default.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int i = 0; i < BOXES.length; i++) {
            assertEquals(KEYS[i], !defaults[i], ((CheckBox) again.findViewById(BOXES[i])).isChecked());
        }
    }

    @Test
    public void buttonsOpenTheirPages() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The handlers are called with a null View, since the test does not go through the
        // buttons.
        activity.clickWidget(null);
        assertEquals(app().getString(R.string.settings_widget_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        activity.clickInfo(null);
        // Info and FAQ open a page chosen by the REQ_URL extra, 10 and 14 respectively.
        assertEquals(10, shadowOf(activity).getNextStartedActivity().getIntExtra("REQ_URL", 0));
        activity.clickFaqerror(null);
        assertEquals(14, shadowOf(activity).getNextStartedActivity().getIntExtra("REQ_URL", 0));
        activity.clickShare(null);
        // The shared text starts with the full app name on its own line.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(app().getString(R.string.app_name_all) + "\n"));
        activity.clickReview(null);
        assertEquals("market://details?id=jp.selvania.chirami5", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.clickPrivacy(null);
        assertEquals(app().getString(R.string.url_privacy), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
