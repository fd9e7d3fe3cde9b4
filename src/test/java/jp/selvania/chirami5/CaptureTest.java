/*
 * Robolectric tests of the notification listener service: each test posts notifications built from
 * a package, title, text and extras straight into onNotificationPosted, then reads the log and
 * friend tables back through the content resolver. They cover LINE and other messengers' parsing
 * rules, emoji markup and escaping, sticker and photo rows, dropped notices, repeats and unknown
 * packages, and whether a status-bar notification or a popup toast follows from the stored
 * settings.
 */
package jp.selvania.chirami5;

import static jp.selvania.chirami5.TestSupport.FRIEND;
import static jp.selvania.chirami5.TestSupport.LOG;
import static jp.selvania.chirami5.TestSupport.app;
import static jp.selvania.chirami5.TestSupport.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** onNotificationPosted turns other apps' notifications into log and friend rows. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private MyNotificationListenerService service;
    /**
     * The default locale is saved before each test and restored after, since one case switches it
     * to Japan.
     */
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        // setupService creates the service and runs its onCreate, giving each test a fresh
        // instance.
        service = Robolectric.setupService(MyNotificationListenerService.class);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private void post(String pkg, String title, String text) {
        post(pkg, title, text, new Bundle());
    }

    private void post(String pkg, String title, String text, Bundle extras) {
        service.onNotificationPosted(TestSupport.notification(pkg, title, text, extras));
    }

    /** "app/name/comment" of every log row, oldest first, without the seed row. */
    private List<String> logged() {
        List<String> out = new ArrayList<String>();
        Cursor c = app().getContentResolver().query(LOG, null, "f_app <> ?", new String[] {"Chirami"}, "_id");
        while (c.moveToNext()) {
            // Each entry joins app, name and comment with slashes, so a failed comparison shows
            // all three at once.
            out.add(c.getString(c.getColumnIndex("f_app")) + "/" + c.getString(c.getColumnIndex("f_name")) + "/"
                    + c.getString(c.getColumnIndex("f_comment")));
        }
        c.close();
        return out;
    }

    @Test
    public void lineMessageIsLoggedWithEmojiAndNotified() {
        // One message checks both emoji conversion and HTML escaping: (love) becomes an em_love
        // img tag, the newline becomes a br tag, and the ampersand and angle brackets are escaped.
        post("jp.naver.line.android", "Alice", "Hi (love)\n& <you>");

        String emoji = "Hi <img src=\"em_love\"><br />&amp; &lt;you&gt;";
        assertEquals(Collections.singletonList(emoji),
                column(LOG, "f_comment_emoji", "f_name = ?", new String[] {"Alice"}, null));
        // The same emoji text must also land in the copy table below the message URI.
        assertEquals(Collections.singletonList(emoji), column(
                android.net.Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_log_copy"),
                "f_comment_emoji", "f_name = ?", new String[] {"Alice"}, null));
        assertEquals(Collections.singletonList("LINE"),
                column(FRIEND, "f_app", "f_name = ?", new String[] {"Alice"}, null));
        assertEquals(Collections.singletonList("5000"),
                column(FRIEND, "f_uptime", "f_name = ?", new String[] {"Alice"}, null));

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's own notification is posted under the app_name id; its title joins sender and
        // app in full-width brackets, and tapping it opens that sender's log.
        Notification posted = shadowOf(nm).getNotification(R.string.app_name);
        assertEquals("Alice［LINE］", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(LogActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("LINE", tap.getStringExtra("app"));
        assertEquals("Alice", tap.getStringExtra("name"));
        // Observers of the message URI are told of the new row.
        assertTrue(shadowOf(app().getContentResolver()).getNotifiedUris().stream()
                .anyMatch(u -> u.uri.equals(MyContentProvider.LINEMESSAGE_CONTENT_URI)));
    }

    @Test
    public void lineGenericTitleBodyAndCallPatterns() {
        // Under the generic LINE title the sender comes from the body: the spaced colon form, the
        // free-call phrase and the missed form each give a row with the comment shown in the
        // expected list.
        post("jp.naver.line.android", "LINE", "Bob : hello");
        post("jp.naver.line.android", "LINE", "Free call with Carol");
        post("jp.naver.line.android", "LINE", "Dave:Missed");
        // The generic title with a body no pattern knows gives nothing.
        post("jp.naver.line.android", "LINE", "something else");
        // The last two bodies are posted with the default locale set to Japan, where they are
        // expected to yield Eve and Frank as senders.
        Locale.setDefault(Locale.JAPAN);
        post("jp.naver.line.android", "LINE", "Eve：こんにちは(キュンキュン)");
        post("jp.naver.line.android", "LINE", "FrankがスタンプAを送信しました。");

        assertEquals(Arrays.asList("LINE/Bob/hello", "LINE/Carol/Call", "LINE/Dave/Missed call",
                "LINE/Eve/こんにちは(キュンキュン)", "LINE/Frank/スタンプAを送信しました。"), logged());
        // Only f_comment_emoji turns the Japanese emoji keyword into the em_love tag; f_comment
        // keeps the raw text.
        assertEquals(Collections.singletonList("こんにちは<img src=\"em_love\">"),
                column(LOG, "f_comment_emoji", "f_name = ?", new String[] {"Eve"}, null));
    }

    @Test
    public void lineStickerIsLoggedOnceAndNoticesAreDropped() {
        // With the sticker URL extra, the row's emoji column holds the URL itself rather than
        // markup.
        Bundle sticker = new Bundle();
        sticker.putCharSequence("line.sticker.url", "https://stickershop.line-scdn.net/s/1.png");
        post("jp.naver.line.android", "Alice", "sent a sticker", sticker);
        // The identical second sticker post is a repeat and logs nothing more.
        post("jp.naver.line.android", "Alice", "sent a sticker", sticker);
        // This LINE notice text and any notification from com.dena.comm produce no row.
        post("jp.naver.line.android", "Alice", "新着メッセージがあります。");
        post("com.dena.comm", "Group", "hello");

        assertEquals(Collections.singletonList("LINE/Alice/スタンプを送信しました"), logged());
        assertEquals(Collections.singletonList("https://stickershop.line-scdn.net/s/1.png"),
                column(LOG, "f_comment_emoji", "f_name = ?", new String[] {"Alice"}, null));
    }

    @Test
    public void linePhotosNewThumbnailsAreLoggedOnce() throws Exception {
        // Three files in the chat folder: b.thumb is fresh, a.thumb is aged by 600000 ms, which is
        // ten minutes, and c.jpg lacks the thumb suffix.
        File dir = TestSupport.lineChatDir("chat1");
        File fresh = new File(dir, "b.thumb");
        File old = new File(dir, "a.thumb");
        File other = new File(dir, "c.jpg");
        for (File f : new File[] {fresh, old, other}) {
            assertTrue(f.createNewFile());
        }
        assertTrue(old.setLastModified(System.currentTimeMillis() - 600000));
        Bundle chat = new Bundle();
        // The chat id extra names the folder searched for the photo's thumbnail.
        chat.putCharSequence("line.chat.id", "chat1");

        post("jp.naver.line.android", "Alice", "写真を送信しました", chat);
        // Two posts still give one row, pointing at the fresh b.thumb; neither the aged thumbnail
        // nor the jpg is picked.
        post("jp.naver.line.android", "Alice", "写真を送信しました", chat);

        assertEquals(Collections.singletonList("jp.naver.line.android/storage/mo/chat1/b.thumb"),
                column(LOG, "f_comment_emoji", "f_name = ?", new String[] {"Alice"}, null));
        assertEquals(Collections.singletonList("写真を送信しました"),
                column(FRIEND, "f_comment", "f_name = ?", new String[] {"Alice"}, null));
        // The newest-first lookup of unsaved thumbnails now finds only the old one.
        assertEquals("a.thumb", service.getPhotoFileName(dir, "chat1"));
    }

    @Test
    public void otherAppsRulesAndExclusions() {
        // Each app has its own rules: summary titles and message counts, call states, group chats,
        // system notices and activity on posts are dropped, while ordinary messages are logged
        // under the app's display name.
        post("com.kakao.talk", "KakaoTalk", "3 new messages");
        post("com.kakao.talk", "Kim", "annyeong");
        post("com.whatsapp", "Ann", "Incoming call");
        post("com.whatsapp", "Ann", "4 new messages");
        post("com.whatsapp", "2 missed calls", "Ann");
        post("com.whatsapp", "Ann", "hi");
        post("com.viber.voip", "Ben", "Call in progress (1:05)");
        post("com.viber.voip", "Friends Group", "hello all");
        // Some texts are rewritten rather than dropped: Viber's incoming call becomes Incoming
        // call, and the sender's leading name is cut from photo notices.
        post("com.viber.voip", "Ben", "Incoming Viber call");
        post("com.viber.voip", "Ben", "Ben sent you a photo");
        post("com.facebook.katana", "Facebook", "You have memories");
        post("com.facebook.katana", "Cy", "Cy commented on your post");
        post("com.facebook.katana", "Cy", "hey");
        post("com.facebook.orca", "Chat heads active", "x");
        post("com.facebook.orca", "Di", "Tap to return to call");
        post("com.facebook.orca", "Di", "Di sent a photo.");
        post("com.skype.raider", "Ed", "skype text");
        post("com.twitter.android", "New Highlights", "x");
        post("com.twitter.android", "Fay", "tweet");

        assertEquals(Arrays.asList("KakaoTalk/Kim/annyeong", "WhatsApp/Ann/hi", "Viber/Ben/Incoming call",
                "Viber/Ben/sent you a photo", "Facebook/Cy/hey", "Messenger/Di/sent a photo.",
                "Skype/Ed/skype text", "Twitter/Fay/tweet"), logged());
    }

    @Test
    public void repeatsOwnAndUnknownPackagesAreIgnored() {
        // A repeat of the same app, name and text logs once for WhatsApp and LINE alike; the app's
        // own package, an unknown package and an empty title log nothing.
        post("com.whatsapp", "Ann", "same");
        post("com.whatsapp", "Ann", "same");
        post("jp.naver.line.android", "Bob", "again");
        post("jp.naver.line.android", "Bob", "again");
        post("jp.selvania.chirami5", "Me", "own");
        post("org.example.other", "Zed", "unknown");
        post("com.whatsapp", "", "no title");

        assertEquals(Arrays.asList("WhatsApp/Ann/same", "LINE/Bob/again"), logged());
    }

    @Test
    public void notificationAndPopupFollowTheirSettings() throws Exception {
        // With these two values no status-bar notification is posted and a popup toast is shown
        // instead.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putInt("NotificationState", 1).putInt("PopupState", 0).commit();
        // The app's own process is reported as cached, so it is not in the foreground when the
        // message arrives.
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo();
        own.processName = "jp.selvania.chirami5";
        own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(own));

        // Threads alive before the post are recorded so that any thread started for the popup can
        // be singled out afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        post("com.skype.raider", "Ed", "popup (love)");

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.string.app_name));
        // The toast is awaited by polling rather than expected at once; it must show the plain
        // text with (love) unconverted.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast.getView());
        assertEquals("Ed［Skype］", ((TextView) toast.getView().findViewById(R.id.textName)).getText().toString());
        assertEquals("popup (love)", ((TextView) toast.getView().findViewById(R.id.textComment)).getText().toString());
        // No thread is left looping for the popup.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                assertFalse(Arrays.stream(thread.getStackTrace()).anyMatch(
                        f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().contains("loop")));
            }
        }
    }
}
