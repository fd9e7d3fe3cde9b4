/*
 * Robolectric tests of the arrivals screen: they seed log rows, open the activity, wait for its
 * adapter to fill, then check paging, appending after a change notification on the message URI,
 * each row's icon and labels, the photo viewer, long-press delete, the empty view and observer
 * removal on destroy.
 */
package jp.selvania.chirami5;

import static jp.selvania.chirami5.TestSupport.LOG;
import static jp.selvania.chirami5.TestSupport.app;
import static jp.selvania.chirami5.TestSupport.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.selvania.chirami5.fragments.ViewImageDialogFragment;

/** Every app's messages, paged and appended, with long-press delete. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalActivityTest {

    /**
     * Runs the full create-to-resume setup, then lets pending work settle before any assertion
     * reads the screen.
     */
    private static ArrivalActivity open() throws Exception {
        ArrivalActivity activity = Robolectric.buildActivity(ArrivalActivity.class).setup().get();
        TestSupport.settle();
        return activity;
    }

    @Test
    public void allAppsPagedAndNewRowsAppended() throws Exception {
        long t = System.currentTimeMillis();
        // The 35 rows alternate apps by parity, so odd i, the newest m35 included, is Skype;
        // timestamps t+1 to t+35 keep insertion order.
        for (int i = 1; i <= 35; i++) {
            TestSupport.insertLog(i % 2 == 0 ? "LINE" : "Skype", "n" + i, "m" + i, "m" + i, t + i);
        }
        TestSupport.touchMode();
        ArrivalActivity activity = open();
        assertEquals(app().getString(R.string.text_arrival),
                ((TextView) activity.findViewById(R.id.headerCenter)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonAppBg).getVisibility());
        // Rows load asynchronously, so the test polls until the first page of 30 rows is shown.
        TestSupport.waitFor(() -> LogActivityTest.shown(activity.mArrivalCursorAdapter).size() >= 30);
        List<String> page = LogActivityTest.shown(activity.mArrivalCursorAdapter);
        // The seed row and m1..m5 are left for the older page.
        assertEquals("m6", page.get(0));
        // The page is ordered oldest first, so the newest row sits last at index 29.
        assertEquals("m35", page.get(29));

        ListView list = activity.findViewById(R.id.listView1);
        View newest = LogActivityTest.rowOf(list, "m35");
        assertEquals("Skype", ((TextView) newest.findViewById(R.id.textApp)).getText().toString());
        assertEquals("n35", ((TextView) newest.findViewById(R.id.textName)).getText().toString());
        // The icon is checked through the shadow's source resource id, which must be the Skype
        // drawable for a Skype row.
        assertEquals(R.drawable.ic_app_skype,
                shadowOf(((ImageView) newest.findViewById(R.id.imageApp)).getDrawable()).getCreatedFromResId());

        // Scrolling to the top asks for the older page; the six rows left behind bring the count
        // from 30 to 36.
        list.setSelection(0);
        TestSupport.waitFor(() -> LogActivityTest.shown(activity.mArrivalCursorAdapter).size() == 36);

        // The new row shows only after the change notification, and it is appended at the end,
        // index 36, not inserted at the top.
        TestSupport.insertLog("WhatsApp", "w", "new", "new", t + 100);
        app().getContentResolver().notifyChange(MyContentProvider.LINEMESSAGE_CONTENT_URI, null);
        TestSupport.waitFor(() -> LogActivityTest.shown(activity.mArrivalCursorAdapter).size() == 37);
        assertEquals("new", LogActivityTest.shown(activity.mArrivalCursorAdapter).get(36));

        // Back opens the friends screen instead of only finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(FriendActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressDeletesAndPhotosOpenTheViewer() throws Exception {
        // A 40 by 20 PNG goes into chat folder c1 under the name that the photo row's stored path
        // ends in, so the row has an image to show and open.
        TestSupport.writePng(new File(TestSupport.lineChatDir("c1"), "p.thumb"), 40, 20);
        // All log rows, the seed among them, are cleared so the list holds exactly the two rows
        // inserted next.
        app().getContentResolver().delete(LOG, null, null);
        long t = System.currentTimeMillis();
        TestSupport.insertLog("LINE", "Ann", "写真を送信しました", "jp.naver.line.android/storage/mo/c1/p.thumb", t + 1);
        TestSupport.insertLog("KakaoTalk", "Kim", "bye", "bye", t + 2);
        ArrivalActivity activity = open();
        ListView list = activity.findViewById(R.id.listView1);
        TestSupport.waitFor(() -> list.getChildCount() == 2);

        // Rows are found by their stored comment text; the photo row shows the sender's name over
        // its image.
        View photo = LogActivityTest.rowOf(list, "p.thumb");
        assertEquals("Ann", ((TextView) photo.findViewById(R.id.imageTextName)).getText().toString());
        photo.findViewById(R.id.imageLayout).performClick();
        TestSupport.settle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(ViewImageDialogFragment.TAG));

        LogActivityTest.rowOf(list, "bye").findViewById(R.id.linearLayout1).performLongClick();
        // The long press opens a menu; item 1 leads to a confirmation dialog whose positive button
        // deletes the Kim row, leaving one row shown.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        TestSupport.settle();
        TestSupport.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(column(LOG, "f_name", "f_name = ?", new String[] {"Kim"}, null).isEmpty());
        assertEquals(1, LogActivityTest.shown(activity.mArrivalCursorAdapter).size());
    }

    @Test
    public void emptyListShowsTheEmptyViewThenAppendsArrivalsOnce() throws Exception {
        app().getContentResolver().delete(LOG, null, null);
        // The controller is kept so the activity can be driven through pause, stop and destroy at
        // the end.
        ActivityController<ArrivalActivity> controller = Robolectric.buildActivity(ArrivalActivity.class).setup();
        TestSupport.settle();
        ArrivalActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

        long t = System.currentTimeMillis();
        TestSupport.insertLog("LINE", "Ann", "a", "a", t + 1);
        TestSupport.insertLog("Skype", "Ed", "b", "b", t + 2);
        app().getContentResolver().notifyChange(MyContentProvider.LINEMESSAGE_CONTENT_URI, null);
        TestSupport.waitFor(() -> LogActivityTest.shown(activity.mArrivalCursorAdapter).size() == 2);
        // The second notification must append only the new row, not the two earlier ones again.
        TestSupport.insertLog("LINE", "Ann", "c", "c", t + 3);
        app().getContentResolver().notifyChange(MyContentProvider.LINEMESSAGE_CONTENT_URI, null);
        // Waiting for at least three and then settling lets a duplicate append show up in the
        // exact list compared next.
        TestSupport.waitFor(() -> LogActivityTest.shown(activity.mArrivalCursorAdapter).size() >= 3);
        TestSupport.settle();
        assertEquals(Arrays.asList("a", "b", "c"), LogActivityTest.shown(activity.mArrivalCursorAdapter));

        // After destroy no content observer may remain registered on the message URI.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app().getContentResolver()).getContentObservers(MyContentProvider.LINEMESSAGE_CONTENT_URI).isEmpty());
    }
}
