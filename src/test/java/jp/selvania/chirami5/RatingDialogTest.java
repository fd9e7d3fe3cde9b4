/*
 * Exercises RatingDialog from the rating library on a created FriendActivity. setUp opens the star
 * dialog with a market URL and keeps the latest dialog, then each test clicks a star or a button
 * and checks which activity starts and which dialog follows. Five stars start an ACTION_VIEW of
 * the market URL, or only close the dialog when no activity resolves. Three and one stars replace
 * the dialog with the support message, and Cancel leads to the dialog showing
 * dialog_appkill_message.
 */
package jp.selvania.chirami5;

import static jp.selvania.chirami5.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.beldetix.apprating.RatingDialog;

/** The rating dialog that the friends screen shows once on Back. */
@RunWith(RobolectricTestRunner.class)
public class RatingDialogTest {

    private FriendActivity activity;
    private RatingDialog rating;
    private AlertDialog dialog;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FriendActivity.class).create().get();
        rating = new RatingDialog(activity);
        // With a market URL set, five stars open this URL instead of a store page built from the
        // package.
        rating.setMarketUrl("http://support.example/app/rd.php");
        rating.showRatingDialog();
        // ShadowDialog keeps only the most recently shown dialog, so this must be read right after
        // showRatingDialog.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void fiveStarsOpenTheMarketUrl() {
        dialog.findViewById(R.id.app_rating_dialog_star5).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("http://support.example/app/rd.php", market.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fiveStarsWithoutAStoreAppOnlyClose() {
        // With checkActivities on, starting an intent that no activity resolves throws; the dialog
        // still closes, and no started activity is recorded.
        shadowOf(app()).checkActivities(true);
        dialog.findViewById(R.id.app_rating_dialog_star5).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void threeAndOneStarShowTheSupportMessage() {
        // Each round reopens the star dialog because a click dismisses it; the support dialog
        // takes its place, and nothing is started.
        for (int star : new int[] {R.id.app_rating_dialog_star3, R.id.app_rating_dialog_star1}) {
            rating.showRatingDialog();
            AlertDialog stars = (AlertDialog) ShadowDialog.getLatestDialog();
            stars.findViewById(star).performClick();
            AlertDialog support = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app().getString(R.string.app_rating_dialog_message_support),
                    shadowOf(support).getMessage().toString());
            assertFalse(stars.isShowing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void cancelGoesToTheCloseFlow() {
        // press also idles the main looper, which is where the dialog delivers the button click.
        TestSupport.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app().getString(R.string.dialog_appkill_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void withoutMarketUrlThePackageStorePageOpens() {
        RatingDialog byPackage = new RatingDialog(activity);
        byPackage.setAppPackageName("jp.selvania.chirami5");
        byPackage.showRatingDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_rating_dialog_star5).performClick();
        assertEquals("market://details?id=jp.selvania.chirami5&feature=search_result",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
