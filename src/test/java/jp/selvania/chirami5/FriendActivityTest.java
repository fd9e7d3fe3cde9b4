/*
 * Robolectric tests of FriendActivity: its friend list, the dialogs shown on start, the options
 * menu, the arrival hint and the Back key. setUp writes preferences, permissions and the
 * enabled-listener setting so that start() reaches the list with no start-up dialog. Each test
 * seeds rows through TestSupport, starts the activity and then checks list rows, started intents,
 * dialogs, toasts and stored preferences. Some tests change one of those setUp values before
 * start() to reach a dialog or a redirect.
 */
package jp.selvania.chirami5;

import static jp.selvania.chirami5.TestSupport.FRIEND;
import static jp.selvania.chirami5.TestSupport.LOG;
import static jp.selvania.chirami5.TestSupport.app;
import static jp.selvania.chirami5.TestSupport.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The friends screen, its dialogs, menu and Back. */
@RunWith(RobolectricTestRunner.class)
public class FriendActivityTest {

    /**
     * Default shared preferences of the application. Tests change keys here before start() so the
     * activity reads them while it is created.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // BootState 1 keeps the first-boot dialog away. firstBootDialogRecordsTheBootAndOpensSetup
        // sets it back to 0 to see that dialog.
        prefs.edit().putInt("BootState", 1).commit();
        // Both permissions are granted so the activity does not finish and hand over to
        // CheckPermissionActivity. missingPermissionGoesThroughCheckPermission denies GET_ACCOUNTS
        // to reach that path.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        // Lists the app's own listener service as enabled, so no listener-access dialog appears.
        // missingListenerAccessAsksForTheSettings replaces the value with another component.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "jp.selvania.chirami5/jp.selvania.chirami5.MyNotificationListenerService");
    }

    /**
     * Runs the full create, start and resume sequence with setup(), then calls TestSupport.settle
     * before returning. The tests rely on settle so the list is already loaded when they inspect
     * it.
     */
    private FriendActivity start() throws Exception {
        FriendActivity activity = Robolectric.buildActivity(FriendActivity.class).setup().get();
        TestSupport.settle();
        return activity;
    }

    /**
     * The friend ListView. Its children are the rows that are laid out, so tests wait on
     * getChildCount before reading rows.
     */
    private static ListView list(FriendActivity activity) {
        return activity.findViewById(R.id.listView1);
    }

    /**
     * Joins app, name, comment and the alpha of the new mark with "/", for example
     * "WhatsApp/Bob/unread/255". In these tests alpha 255 means the mark is shown and 0 means it
     * is hidden.
     */
    private static String row(View row) {
        return ((TextView) row.findViewById(R.id.textApp)).getText() + "/"
                + ((TextView) row.findViewById(R.id.textName)).getText() + "/"
                + ((TextView) row.findViewById(R.id.textComment)).getText() + "/"
                + ((ImageView) row.findViewById(R.id.imageNew)).getImageAlpha();
    }

    /**
     * Clicks a RoboMenuItem found by the raw item id that the activity's onCreateOptionsMenu
     * assigns.
     */
    private static void click(RoboMenu menu, int id) {
        ((RoboMenuItem) menu.findItem(id)).click();
    }

    /**
     * Casts the latest dialog Robolectric recorded. It is null when no dialog has been shown.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsFriendsNewestFirstAndOpensTheirLog() throws Exception {
        // Moves every time 100 seconds ahead so the seeded friends sort above any row with a
        // current time.
        long now = System.currentTimeMillis() + 100000;
        // Ann's last argument is later than her message time, and her row shows alpha 0. Bob's
        // last argument is 0, and his row shows 255.
        TestSupport.insertFriend("LINE", "Ann", "read", now + 1000, now + 2000);
        TestSupport.insertFriend("WhatsApp", "Bob", "unread", now + 3000, 0);
        FriendActivity activity = start();

        ListView list = list(activity);
        // Three children for two inserted friends: the friend table holds one more row that the
        // test does not insert. menuItems also finds two names after one insert.
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        // Bob is first because his time, now+3000, is later than both of Ann's times.
        assertEquals("WhatsApp/Bob/unread/255", row(list.getChildAt(0)));
        assertEquals("LINE/Ann/read/0", row(list.getChildAt(1)));
        // The app icon is picked from the row's app name, so WhatsApp gets ic_app_whatsapp.
        assertEquals(R.drawable.ic_app_whatsapp,
                shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.imageApp)).getDrawable()).getCreatedFromResId());
        // setUp suppressed every start-up dialog, so none was shown.
        assertNull(ShadowDialog.getLatestDialog());

        // Clicking the row at position 0 starts LogActivity with the row's app and name as the
        // extras "app" and "name".
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("WhatsApp", next.getStringExtra("app"));
        assertEquals("Bob", next.getStringExtra("name"));
    }

    @Test
    public void reloadClosesTheReplacedCursorAndDestroyStopsObserving() throws Exception {
        ActivityController<FriendActivity> controller = Robolectric.buildActivity(FriendActivity.class).setup();
        TestSupport.settle();
        ListView list = list(controller.get());
        CursorAdapter first = (CursorAdapter) list.getAdapter();
        Cursor shown = first.getCursor();
        app().getContentResolver().notifyChange(MyContentProvider.LINEMESSAGE_CONTENT_URI, null);
        // The test waits for a different adapter instance, not for new rows, because the data did
        // not change.
        TestSupport.waitFor(() -> list.getAdapter() != first);
        assertTrue(shown.isClosed());

        controller.pause().stop().destroy();
        assertTrue(shadowOf(app().getContentResolver()).getContentObservers(MyContentProvider.LINEMESSAGE_CONTENT_URI).isEmpty());
    }

    @Test
    public void unreadMarkAndEmojiFollowTheSettings() throws Exception {
        // With UnreadState 1 the new mark stays hidden (alpha 0) even though the access time is 0.
        // With EmojiState 1 the plain comment "x" is still shown as is.
        prefs.edit().putInt("UnreadState", 1).putInt("EmojiState", 1).commit();
        TestSupport.insertFriend("LINE", "Ann", "x", System.currentTimeMillis() + 100000, 0);
        ListView list = list(start());
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        assertEquals("LINE/Ann/x/0", row(list.getChildAt(0)));
    }

    @Test
    public void firstBootDialogRecordsTheBootAndOpensSetup() throws Exception {
        prefs.edit().putInt("BootState", 0).commit();
        FriendActivity activity = start();

        AlertDialog dialog = latestDialog();
        assertEquals(app().getString(R.string.dialog_firstboot_message),
                shadowOf(dialog).getMessage().toString());
        // The dialog consumes Back and stays showing.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(dialog.isShowing());
        TestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("BootState", 0));
        // FirstBootTime only has to be nonzero after the positive button.
        assertNotEquals(0, prefs.getInt("FirstBootTime", 0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaqDisplay.class.getName(), next.getComponent().getClassName());
        assertEquals(11, next.getIntExtra("REQ_URL", 0));
    }

    @Test
    public void missingListenerAccessAsksForTheSettings() throws Exception {
        // A listener list naming only another component counts as missing access.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners", "other/other.Listener");
        FriendActivity activity = start();

        AlertDialog dialog = latestDialog();
        assertEquals(app().getString(R.string.dialog_notificationlistener_message),
                shadowOf(dialog).getMessage().toString());
        TestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the system notification-listener settings by action, not by
        // component.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void missingPermissionGoesThroughCheckPermission() throws Exception {
        // Only GET_ACCOUNTS is missing, so the later permission request must contain just that
        // permission.
        shadowOf(app()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        FriendActivity activity = start();
        // FriendActivity finishes itself and starts CheckPermissionActivity. That started intent
        // is then used to build the check screen.
        assertTrue(activity.isFinishing());
        Intent check = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckPermissionActivity.class.getName(), check.getComponent().getClassName());

        ActivityController<CheckPermissionActivity> controller = Robolectric.buildActivity(CheckPermissionActivity.class, check).setup();
        CheckPermissionActivity checkActivity = controller.get();
        assertFalse(checkActivity.isFinishing());
        checkActivity.clickAuthorization(null);
        assertEquals(Arrays.asList(Manifest.permission.GET_ACCOUNTS),
                Arrays.asList(shadowOf(checkActivity).getLastRequestedPermission().requestedPermissions));

        // Request code 1 with result -1 (denied) shows the error toast and keeps the check screen
        // open.
        checkActivity.onRequestPermissionsResult(1, new String[] {Manifest.permission.GET_ACCOUNTS}, new int[] {-1});
        assertEquals(app().getString(R.string.label_message_permission_check_error), ShadowToast.getTextOfLatestToast());
        assertFalse(checkActivity.isFinishing());

        // The shadow grants the permission before the 0 (granted) result, so the granted state
        // matches the reported result.
        shadowOf(app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        checkActivity.onRequestPermissionsResult(1, new String[] {Manifest.permission.GET_ACCOUNTS}, new int[] {0});
        // Once the permission is granted, the check screen finishes and returns to FriendActivity.
        assertTrue(checkActivity.isFinishing());
        assertEquals(FriendActivity.class.getName(),
                shadowOf(checkActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuItems() throws Exception {
        // A single friend is inserted. The delete-all check below still counts two names because
        // of the row the test does not insert.
        TestSupport.insertFriend("LINE", "Ann", "x", System.currentTimeMillis() + 1000, 0);
        FriendActivity activity = start();
        RoboMenu menu = new RoboMenu(activity);
        // The activity fills a RoboMenu, so items can be clicked by the ids the activity assigns:
        // 1 all read, 2 close, 3 delete all, 4 settings, 5 help, 6 share.
        activity.onCreateOptionsMenu(menu);

        click(menu, 4);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(menu, 5);
        // Item 5 opens the help page selected by REQ_URL 14.
        assertEquals(14, shadowOf(activity).getNextStartedActivity().getIntExtra("REQ_URL", 0));
        click(menu, 6);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the store details path of the app's own package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=jp.selvania.chirami5"));

        click(menu, 1);
        assertEquals(app().getString(R.string.toast_allread_message), ShadowToast.getTextOfLatestToast());
        // Loads run one at a time: the reload that all read started ends before the next step.
        TestSupport.settle();
        // After all read, every friend row has an access time above 0.
        for (String time : column(FRIEND, "f_accesstime", null, null, null)) {
            assertTrue(Long.parseLong(time) > 0);
        }

        click(menu, 2);
        // Item 2 shows the same close dialog that Back shows.
        assertEquals(app().getString(R.string.dialog_appkill_message), shadowOf(latestDialog()).getMessage().toString());

        click(menu, 3);
        AlertDialog confirm = latestDialog();
        // The negative button on the delete-all confirmation leaves both friend names in place.
        TestSupport.press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, column(FRIEND, "f_name", null, null, null).size());
        click(menu, 3);
        // The positive button empties both the friend and log tables.
        TestSupport.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(column(FRIEND, "f_name", null, null, null).isEmpty());
        assertTrue(column(LOG, "f_name", null, null, null).isEmpty());
        // The list reloads after the delete, so settle comes before the list is read. The empty
        // view then shows.
        TestSupport.settle();
        assertEquals(0, list(activity).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void arrivalHintAndHeaderButtons() throws Exception {
        // With no ArrivalState stored, the arrival hint is gone. Storing 0 and starting a new
        // activity shows it.
        FriendActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutArrival).getVisibility());
        prefs.edit().putInt("ArrivalState", 0).commit();
        FriendActivity shown = start();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.linearLayoutArrival).getVisibility());

        // Clicking the hint opens ArrivalActivity. clickInfo opens the help page with REQ_URL 10.
        shown.findViewById(R.id.linearLayoutArrival).performClick();
        assertEquals(ArrivalActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        shown.clickInfo(null);
        assertEquals(10, shadowOf(shown).getNextStartedActivity().getIntExtra("REQ_URL", 0));
    }

    @Test
    public void backShowsTheRatingDialogOnceAfterItsDeadline() throws Exception {
        FriendActivity activity = start();
        // Starting the activity stores a rating deadline later than now.
        assertTrue(prefs.getLong("pref-key-next-show-faq", 0) > System.currentTimeMillis());

        // Before that deadline, Back shows the close dialog. In this test its positive button
        // leaves the activity not finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        AlertDialog close = latestDialog();
        assertEquals(app().getString(R.string.dialog_appkill_message), shadowOf(close).getMessage().toString());
        TestSupport.press(close, DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        // Moving the deadline 1 ms into the past makes the next Back show the rating dialog, the
        // one with the five-star view. The deadline is stored as -1 so the dialog appears once.
        prefs.edit().putLong("pref-key-next-show-faq", System.currentTimeMillis() - 1).commit();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(latestDialog().findViewById(R.id.app_rating_dialog_star5) != null);
        assertEquals(-1L, prefs.getLong("pref-key-next-show-faq", 0));

        // With CloseState 1, Back shows no dialog. reset clears the recorded dialogs so the null
        // check only sees a new one.
        prefs.edit().putInt("CloseState", 1).commit();
        ShadowDialog.reset();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
