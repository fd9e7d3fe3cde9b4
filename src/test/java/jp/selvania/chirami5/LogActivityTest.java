/*
 * Robolectric tests of LogActivity, which shows one friend's messages chosen by the "app" and
 * "name" extras. The tests cover the first page and the older page, new rows appended after a
 * content-change notification, the empty state and store link, the row menus, the image viewer
 * fragment, the HTTP sticker fetch and deleting the friend. The helpers open the activity and
 * settle, read the adapter's cursor back as comment strings, and find a laid-out row by its
 * ViewHolder.
 */
package jp.selvania.chirami5;

import static jp.selvania.chirami5.TestSupport.FRIEND;
import static jp.selvania.chirami5.TestSupport.LOG;
import static jp.selvania.chirami5.TestSupport.app;
import static jp.selvania.chirami5.TestSupport.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.selvania.chirami5.fragments.ViewImageDialogFragment;

/** One friend's log, paged, appended, with its row menus, image viewer and friend delete. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    /**
     * Builds LogActivity with the "app" and "name" extras that pick the log, runs setup and
     * settles. The other test classes in the package can call it too.
     */
    static LogActivity open(String app, String name) throws Exception {
        Intent intent = new Intent(app(), LogActivity.class).putExtra("app", app).putExtra("name", name);
        LogActivity activity = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    /**
     * Walks the adapter's cursor from position 0 until moveToPosition fails and collects f_comment
     * in cursor order. A null cursor, before any load, gives an empty list.
     */
    static List<String> shown(LogCursorAdapter adapter) {
        List<String> out = new ArrayList<String>();
        Cursor c = adapter.getCursor();
        if (c == null) {
            return out;
        }
        for (int i = 0; c.moveToPosition(i); i++) {
            out.add(c.getString(c.getColumnIndex("f_comment")));
        }
        return out;
    }

    /**
     * Writes a PNG of the given size to a temp file and returns its bytes, which the sticker test
     * uses as the HTTP body.
     */
    static byte[] png(int width, int height) throws Exception {
        File file = File.createTempFile("sticker", ".png");
        TestSupport.writePng(file, width, height);
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /** The row view of the list that shows the given comment. */
    static View rowOf(ListView list, String comment) {
        // Only laid-out children are searched, so the row must be on screen. A row that is not
        // found raises AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof LogCursorAdapter.ViewHolder) {
                LogCursorAdapter.ViewHolder h = (LogCursorAdapter.ViewHolder) tag;
                // A row matches on its shown text, or when comment_emoji ends with the given text.
                // The photo test finds its row by "p.thumb" through the second check.
                if (h.textComment.getText().toString().equals(comment) || h.comment_emoji.endsWith(comment)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + comment);
    }

    @Test
    public void pagesOfThirtyOlderPageAtTheTopAndNewRowsAppended() throws Exception {
        // Bob's 35 messages share Ann's times, so the list must filter by name and not by time.
        long t = System.currentTimeMillis();
        TestSupport.insertFriend("LINE", "Ann", "m35", t, 0);
        for (int i = 1; i <= 35; i++) {
            TestSupport.insertLog("LINE", "Ann", "m" + i, "m" + i, t + i);
            TestSupport.insertLog("LINE", "Bob", "b" + i, "b" + i, t + i);
        }
        TestSupport.touchMode();
        LogActivity activity = open("LINE", "Ann");
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.headerCenter)).getText().toString());
        // Opening the log stores an access time for Ann that is not earlier than t.
        assertTrue(Long.parseLong(column(FRIEND, "f_accesstime", "f_name = ?", new String[] {"Ann"}, null).get(0)) >= t);

        // The first load shows the newest 30 of 35 rows, m6 to m35, in ascending order.
        TestSupport.waitFor(() -> shown(activity.mLogCursorAdapter).size() >= 30);
        List<String> page = shown(activity.mLogCursorAdapter);
        assertEquals("m6", page.get(0));
        assertEquals("m35", page.get(page.size() - 1));

        ListView list = activity.findViewById(R.id.listView1);
        // Scrolling to the top loads the 5 older rows above the page, so m1 becomes first and the
        // total becomes 35.
        list.setSelection(0);
        TestSupport.waitFor(() -> shown(activity.mLogCursorAdapter).size() == 35);
        assertEquals("m1", shown(activity.mLogCursorAdapter).get(0));
        // No header view is left in the list once the older rows are in.
        assertEquals(0, list.getHeaderViewsCount());

        // A new row plus a notification appends m36 at index 35 instead of reloading the page.
        TestSupport.insertLog("LINE", "Ann", "m36", "m36", t + 36);
        app().getContentResolver().notifyChange(MyContentProvider.LINEMESSAGE_CONTENT_URI, null);
        TestSupport.waitFor(() -> shown(activity.mLogCursorAdapter).size() == 36);
        assertEquals("m36", shown(activity.mLogCursorAdapter).get(35));
    }

    @Test
    public void emptyLogHidesTheAppButtonAndOpensTheStorePage() throws Exception {
        // For an unknown app with no rows, the app button is hidden and the empty view shows.
        LogActivity activity = open("Unknown", "Nobody");
        assertEquals(View.GONE, activity.findViewById(R.id.buttonAppBg).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

        LogActivity line = open("LINE", "Nobody");
        // For LINE the button uses the LINE start image, and clicking it opens the store page of
        // the LINE package.
        assertEquals(R.drawable.btn_start_line_text,
                shadowOf(((ImageView) line.findViewById(R.id.buttonApp)).getDrawable()).getCreatedFromResId());
        line.findViewById(R.id.buttonAppBg).performClick();
        assertEquals("market://details?id=jp.naver.line.android",
                shadowOf(line).getNextStartedActivity().getData().toString());

        // Back starts FriendActivity.
        line.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(FriendActivity.class.getName(), shadowOf(line).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsAfterAnEmptyLoadAppendOnceAndDestroyStopsObserving() throws Exception {
        Intent intent = new Intent(app(), LogActivity.class).putExtra("app", "LINE").putExtra("name", "Ann");
        ActivityController<LogActivity> controller = Robolectric.buildActivity(LogActivity.class, intent).setup();
        TestSupport.settle();
        LogActivity activity = controller.get();
        long t = System.currentTimeMillis();
        TestSupport.insertLog("LINE", "Ann", "a", "a", t + 1);
        TestSupport.insertLog("LINE", "Ann", "b", "b", t + 2);
        app().getContentResolver().notifyChange(MyContentProvider.LINEMESSAGE_CONTENT_URI, null);
        TestSupport.waitFor(() -> shown(activity.mLogCursorAdapter).size() == 2);
        TestSupport.insertLog("LINE", "Ann", "c", "c", t + 3);
        app().getContentResolver().notifyChange(MyContentProvider.LINEMESSAGE_CONTENT_URI, null);
        // The wait uses >= so a duplicate would still end the wait and be caught by the exact
        // comparison.
        TestSupport.waitFor(() -> shown(activity.mLogCursorAdapter).size() >= 3);
        TestSupport.settle();
        assertEquals(Arrays.asList("a", "b", "c"), shown(activity.mLogCursorAdapter));

        // After destroy, no observer stays registered on the message URI.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app().getContentResolver()).getContentObservers(MyContentProvider.LINEMESSAGE_CONTENT_URI).isEmpty());
    }

    @Test
    public void textRowMenuCopiesDeletesAndShares() throws Exception {
        long t = System.currentTimeMillis();
        TestSupport.insertLog("LINE", "Ann", "first", "first", t + 1);
        TestSupport.insertLog("LINE", "Ann", "second", "second", t + 2);
        LogActivity activity = open("LINE", "Ann");
        ListView list = activity.findViewById(R.id.listView1);
        TestSupport.waitFor(() -> list.getChildCount() >= 2);

        // A long press on a text row opens the item dialog. Item 0 copies the shown text to the
        // clipboard.
        rowOf(list, "first").findViewById(R.id.linearLayout1).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first", clip.getPrimaryClip().getItemAt(0).getText().toString());

        rowOf(list, "first").findViewById(R.id.linearLayout1).performLongClick();
        // Item 2 shares the text as EXTRA_TEXT.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("first", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        rowOf(list, "first").findViewById(R.id.linearLayout1).performLongClick();
        // Item 1 asks for confirmation. Settle lets that dialog appear before the test takes it as
        // the latest dialog.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        TestSupport.settle();
        TestSupport.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button removes the row from the table and from the adapter's cursor.
        assertEquals(Collections.singletonList("second"), column(LOG, "f_comment", "f_name = ?", new String[] {"Ann"}, null));
        assertEquals(Collections.singletonList("second"), shown(activity.mLogCursorAdapter));
    }

    @Test
    public void photoRowOpensTheImageViewerAndCanBeDeleted() throws Exception {
        // A 40x20 PNG is written to the file that the stored path below points to.
        TestSupport.writePng(new File(TestSupport.lineChatDir("c1"), "p.thumb"), 40, 20);
        TestSupport.insertLog("LINE", "Ann", "写真を送信しました", "jp.naver.line.android/storage/mo/c1/p.thumb",
                System.currentTimeMillis());
        LogActivity activity = open("LINE", "Ann");
        ListView list = activity.findViewById(R.id.listView1);
        TestSupport.waitFor(() -> list.getChildCount() >= 1);
        View row = rowOf(list, "p.thumb");
        // A photo row shows the image layout and hides the text layout.
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageLayout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.linearLayout1).getVisibility());

        // Clicking the image opens ViewImageDialogFragment under its TAG. Its picture is 40 wide,
        // like the file.
        row.findViewById(R.id.imageLayout).performClick();
        TestSupport.settle();
        ViewImageDialogFragment viewer = (ViewImageDialogFragment)
                activity.getFragmentManager().findFragmentByTag(ViewImageDialogFragment.TAG);
        assertNotNull(viewer);
        Drawable picture = ((ImageView) viewer.getView().findViewById(R.id.cl_full_image_view)).getDrawable();
        assertEquals(40, picture.getIntrinsicWidth());

        // The long press is consumed, so no click opens the viewer over the menu.
        assertTrue(row.findViewById(R.id.imageLayout).performLongClick());
        // In the photo menu, item 0 is delete, and it asks for confirmation like text rows do.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        TestSupport.settle();
        TestSupport.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(column(LOG, "f_comment", "f_name = ?", new String[] {"Ann"}, null).isEmpty());
    }

    @Test
    public void stickerPictureIsFetchedOverHttp() throws Exception {
        byte[] body = png(30, 10);
        // Port 0 makes the server bind a free local port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server sends the PNG with status 200 and its exact length.
        server.createContext("/s.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Drawable sticker = LogCursorAdapter.doGetDrawable(base + "/s.png");
            // The drawable keeps the PNG's 30x10 size.
            assertEquals(30, sticker.getIntrinsicWidth());
            assertEquals(10, sticker.getIntrinsicHeight());
            // No context matches /missing.png, so the server answers 404 and doGetDrawable returns
            // null.
            assertNull(LogCursorAdapter.doGetDrawable(base + "/missing.png"));
        } finally {
            // The server stops even when an assertion fails, with no delay.
            server.stop(0);
        }
    }

    @Test
    public void friendDeleteFromTheMenuAndTheTrashButton() throws Exception {
        long t = System.currentTimeMillis();
        // Ann has a friend row and one message, and Bob has only a friend row. Counts below also
        // include the friend row the test does not insert.
        TestSupport.insertFriend("LINE", "Ann", "x", t, 0);
        TestSupport.insertLog("LINE", "Ann", "x", "x", t);
        TestSupport.insertFriend("LINE", "Bob", "y", t, 0);
        LogActivity activity = open("LINE", "Ann");

        // The trash button asks first, and the negative answer keeps all 3 friend rows.
        activity.clickTrash(null);
        TestSupport.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, column(FRIEND, "f_name", null, null, null).size());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(1)).click();
        // Menu item 1 asks with the app in brackets before the name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[LINE]Ann and all messages will be deleted.",
                shadowOf(dialog).getMessage().toString());
        // Confirming removes Ann's messages and friend row and leaves Bob as the only LINE friend.
        TestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(column(LOG, "f_name", "f_name = ?", new String[] {"Ann"}, null).isEmpty());
        assertEquals(Collections.singletonList("Bob"), column(FRIEND, "f_name", "f_app = ?", new String[] {"LINE"}, null));
    }
}
