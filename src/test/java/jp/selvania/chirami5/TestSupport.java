package jp.selvania.chirami5;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Shared test helpers: the provider's tables and waiting for the app's worker threads. */
final class TestSupport {

    /**
     * Tables are addressed as the path segment after t_linemessage on the provider's authority.
     */
    static final Uri FRIEND = Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_friend");
    static final Uri LOG = Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_log");

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; worker threads and AsyncTasks post back to it. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10000 ms with an AssertionError. The condition is checked after each
        // drain of the looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    /** Puts the windows in touch mode, as on a phone: list selections then clamp to the last row. */
    static void touchMode() throws Exception {
        ((android.app.Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                .getMethod("getInstrumentation").invoke(null)).setInTouchMode(true);
    }

    /** Presses a dialog button; the dialog delivers the click through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A posted notification of another app, with the extras the listener reads. */
    static StatusBarNotification notification(String pkg, String title, String text, Bundle extras) {
        Notification n = new Notification();
        n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        // The caller's extras go in after title and text, so they can replace them.
        n.extras.putAll(extras);
        // pkg is used both as package and as op package. Id 1 and post time 5000 are fixed, so two
        // notifications from one package share an id.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 5000L);
    }

    /** Lets the app's worker threads finish and the main looper drain. */
    static void settle() throws Exception {
        // About 200 ms: 20 drains with 10 ms sleeps, then a final drain. Unlike waitFor nothing is
        // checked, so slower work may still be running.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void insertFriend(String app, String name, String comment, long uptime, long accesstime) {
        ContentValues v = new ContentValues();
        v.put("f_app", app);
        v.put("f_name", name);
        v.put("f_comment", comment);
        v.put("f_comment_emoji", comment);
        v.put("f_uptime", uptime);
        v.put("f_accesstime", accesstime);
        v.put("f_status", 0);
        app().getContentResolver().insert(FRIEND, v);
    }

    static long insertLog(String app, String name, String comment, String commentEmoji, long uptime) {
        ContentValues v = new ContentValues();
        v.put("f_app", app);
        v.put("f_name", name);
        v.put("f_comment", comment);
        v.put("f_comment_emoji", commentEmoji);
        v.put("f_uptime", uptime);
        v.put("f_gettext", name + " : " + comment);
        v.put("f_getpackage", "pkg");
        v.put("f_status", 0);
        // The provider returns the new row's URI, whose last segment is its _id. A null URI throws
        // NullPointerException here.
        return Long.parseLong(app().getContentResolver().insert(LOG, v).getLastPathSegment());
    }

    /** The folder where LINE keeps a chat's pictures, beside this app's external files folder. */
    static File lineChatDir(String chat) {
        // Strips this app's package and files segments, so "/x/jp.selvania.chirami5/files" becomes
        // "/x/" and the other package's folder sits beside it.
        String ext = app().getExternalFilesDir(null).toString().replace("jp.selvania.chirami5/files", "");
        File dir = new File(ext + "jp.naver.line.android/storage/mo/" + chat);
        // The mkdirs result is ignored; an existing folder is fine.
        dir.mkdirs();
        return dir;
    }

    /** Writes a PNG picture of the given size. */
    static void writePng(File file, int width, int height) throws Exception {
        // An all-black RGB image; only the size matters.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    /** One column of a table, in the given order. */
    static List<String> column(Uri table, String column, String selection, String[] args, String order) {
        List<String> out = new ArrayList<String>();
        Cursor c = app().getContentResolver().query(table, null, selection, args, order);
        while (c.moveToNext()) {
            // The column must be one the query returns. Otherwise getColumnIndex gives -1 and
            // getString fails.
            out.add(c.getString(c.getColumnIndex(column)));
        }
        c.close();
        return out;
    }
}
