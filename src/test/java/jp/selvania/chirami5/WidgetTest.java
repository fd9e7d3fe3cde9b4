/*
 * Tests the two home-screen widget providers the way a launcher host uses them. place creates a
 * widget in the shadow AppWidgetManager, takes the adapter Intent out of the RemoteViews the
 * provider set, and binds an ExAppWidgetRemoteViews factory from it; the factory's rows are
 * applied into real views for checks. RemoteViews exposes neither its actions nor the host's last
 * views, so the helpers read private fields of RemoteViews and ShadowAppWidgetManager by
 * reflection and depend on those field names. The tests cover the ten-row cap and order of both
 * lists, emoji and picture comments, tap intents, the empty view, and the refresh after a new
 * notification or menu item 1.
 */
package jp.selvania.chirami5;

import static jp.selvania.chirami5.TestSupport.LOG;
import static jp.selvania.chirami5.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The by-friend and by-time widgets, through their providers and ExAppWidgetRemoteViews. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The shadow of this manager records each created widget along with the views it last
     * received.
     */
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app());

    /** The RemoteViews that the provider last gave the placed widget, as the host keeps them. */
    private RemoteViews remoteViews(int widgetId) throws Exception {
        // widgetInfos maps widget ids to the shadow's per-widget records, and lastRemoteViews
        // holds the newest views the provider pushed for that id.
        Field infos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
        infos.setAccessible(true);
        Object info = ((Map<?, ?>) infos.get(shadowOf(manager))).get(widgetId);
        Field last = info.getClass().getDeclaredField("lastRemoteViews");
        last.setAccessible(true);
        return (RemoteViews) last.get(info);
    }

    /** The first value of the given type that the RemoteViews' actions carry. */
    private static <T> T carried(RemoteViews views, Class<T> type) throws Exception {
        // Scans the recorded actions in order and returns the first value of the type, so when two
        // actions carry an Intent, the earlier one wins.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (List<?>) actions.get(views)) {
            T value = field(action, type, true);
            if (value != null) {
                return value;
            }
        }
        // A missing value fails the test here rather than returning null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A field of the given type, also one level down in RemoteViews' own holder objects. */
    private static <T> T field(Object holder, Class<T> type, boolean deeper) throws Exception {
        // Walks the superclasses too, so inherited fields are searched as well.
        for (Class<?> c = holder.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                Object value = f.get(holder);
                if (value != null && type.isInstance(value)) {
                    return type.cast(value);
                }
                // Descends only one level, and only into RemoteViews' nested classes, because the
                // recursive call passes false.
                if (deeper && value != null && value.getClass().getName().startsWith("android.widget.RemoteViews$")) {
                    T inner = field(value, type, false);
                    if (inner != null) {
                        return inner;
                    }
                }
            }
        }
        return null;
    }

    /** Places a widget and binds its list the way the host does, through the adapter intent. */
    private RemoteViewsService.RemoteViewsFactory place(Class<? extends AppWidgetProvider> provider, int[] id) throws Exception {
        // createWidget runs the provider for the new id, so its RemoteViews are already stored.
        // The id comes back through the one-element array because the method returns the factory.
        id[0] = shadowOf(manager).createWidget(provider, R.layout.widget_layout);
        // The first Intent in the actions is the remote adapter intent, which must target
        // ExAppWidgetRemoteViews.
        Intent adapter = carried(remoteViews(id[0]), Intent.class);
        assertEquals(ExAppWidgetRemoteViews.class.getName(), adapter.getComponent().getClassName());
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.setupService(ExAppWidgetRemoteViews.class).onGetViewFactory(adapter);
        // Called in the host's order, with onDataSetChanged loading the rows before getCount or
        // getViewAt is used.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private static View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // Applies the row's RemoteViews into a throwaway parent, giving an inflated view to
        // inspect.
        return factory.getViewAt(position).apply(app(), new FrameLayout(app()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void byFriendShowsTheTenNewestFriendsAndOpensTheirLog() throws Exception {
        // A base 100000 ms in the future keeps these friends newer than the seed row.
        long t = System.currentTimeMillis() + 100000;
        for (int i = 1; i <= 12; i++) {
            // f12 gets uptime t+12000 and accesstime 0, while every other friend's accesstime of
            // t+99999 is later than its uptime, so only f12 shows w_imageNew.
            TestSupport.insertFriend("LINE", "f" + i, i == 12 ? "hi (love)" : "c" + i, t + i * 1000, i == 12 ? 0 : t + 99999);
        }
        // With f11 gone, newest first reads f12, f10, f9 down to f2, which is ten rows, leaving
        // out f1 and the seed row.
        app().getContentResolver().delete(TestSupport.FRIEND, "f_name = ?", new String[] {"f11"});
        // The emoji column holds HTML with an img tag; the row renders it as an ImageSpan whose
        // source is the src value.
        app().getContentResolver().update(TestSupport.FRIEND, emoji("hi <img src=\"em_love\">"), "f_name = ?", new String[] {"f12"});
        int[] id = new int[1];
        RemoteViewsService.RemoteViewsFactory factory = place(MyWidgetProviderbyName.class, id);

        // Twelve rows exist, the seed row plus eleven friends, but the list stops at ten.
        assertEquals(10, factory.getCount());
        View first = row(factory, 0);
        assertEquals("LINE", text(first, R.id.w_textApp));
        assertEquals("f12", text(first, R.id.w_textName));
        Spanned comment = (Spanned) ((TextView) first.findViewById(R.id.w_textComment)).getText();
        assertEquals("em_love", comment.getSpans(0, comment.length(), ImageSpan.class)[0].getSource());
        assertEquals(View.VISIBLE, first.findViewById(R.id.w_imageNew).getVisibility());
        View second = row(factory, 1);
        assertEquals("f10", text(second, R.id.w_textName));
        assertEquals(View.INVISIBLE, second.findViewById(R.id.w_imageNew).getVisibility());
        assertEquals("f2", text(row(factory, 9), R.id.w_textName));

        // Each row carries a fill-in Intent with app and name; the host merges it into the
        // widget's PendingIntent template, which targets LogActivity.
        Intent fillIn = carried(factory.getViewAt(1), Intent.class);
        assertEquals("LINE", fillIn.getStringExtra("app"));
        assertEquals("f10", fillIn.getStringExtra("name"));
        PendingIntent template = carried(remoteViews(id[0]), PendingIntent.class);
        assertEquals(LogActivity.class.getName(), shadowOf(template).getSavedIntent().getComponent().getClassName());
    }

    private static android.content.ContentValues emoji(String html) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("f_comment_emoji", html);
        return v;
    }

    @Test
    public void byTimeShowsTheTenNewestMessagesWithPlainTextForPictures() throws Exception {
        long t = System.currentTimeMillis() + 100000;
        // s1 to s10 get uptimes t+1 to t+10, and the two LINE rows t+20 and t+30, so the sticker
        // row is first, the picture row second and s10 third; ten rows leave out s1, s2 and the
        // seed row.
        for (int i = 1; i <= 10; i++) {
            TestSupport.insertLog("Skype", "s" + i, "m" + i, "m" + i, t + i);
        }
        // When f_comment_emoji holds a LINE storage path or a sticker URL, the row shows the plain
        // f_comment text instead.
        TestSupport.insertLog("LINE", "Ann", "写真を送信しました", "jp.naver.line.android/storage/mo/c/p.thumb", t + 20);
        TestSupport.insertLog("LINE", "Ann", "スタンプを送信しました", "https://stickershop.line-scdn.net/s/1.png", t + 30);
        int[] id = new int[1];
        RemoteViewsService.RemoteViewsFactory factory = place(MyWidgetProviderbyTime.class, id);

        assertEquals(10, factory.getCount());
        assertEquals("スタンプを送信しました", text(row(factory, 0), R.id.w_textComment));
        assertEquals("写真を送信しました", text(row(factory, 1), R.id.w_textComment));
        View message = row(factory, 2);
        assertEquals("s10", text(message, R.id.w_textName));
        assertEquals(View.INVISIBLE, message.findViewById(R.id.w_imageNew).getVisibility());
    }

    @Test
    public void emptyListAndRefreshOfBothWidgets() throws Exception {
        // Deleting every t_log row, the seed row included, leaves the by-time list with no rows.
        app().getContentResolver().delete(LOG, null, null);
        int[] byTime = new int[1];
        assertEquals(0, place(MyWidgetProviderbyTime.class, byTime).getCount());
        int[] byName = new int[1];
        place(MyWidgetProviderbyName.class, byName);
        // getViewFor returns the view the host applied; its list's empty view must be
        // wEmpty_textview.
        ListView list = shadowOf(manager).getViewFor(byTime[0]).findViewById(R.id.wMesseages_listview);
        assertEquals(R.id.wEmpty_textview, list.getEmptyView().getId());

        // A new message and all-read each give both widgets fresh views.
        RemoteViews timeBefore = remoteViews(byTime[0]);
        RemoteViews nameBefore = remoteViews(byName[0]);
        // Posting a Skype notification to the listener pushes new RemoteViews objects to both
        // widgets. assertNotSame only shows that the objects were replaced, not that their content
        // changed.
        Robolectric.setupService(MyNotificationListenerService.class).onNotificationPosted(
                TestSupport.notification("com.skype.raider", "Ed", "hello", new android.os.Bundle()));
        assertNotSame(timeBefore, remoteViews(byTime[0]));
        assertNotSame(nameBefore, remoteViews(byName[0]));

        timeBefore = remoteViews(byTime[0]);
        nameBefore = remoteViews(byName[0]);
        // Clicking menu item 1 on the friends screen causes the second refresh of both widgets.
        FriendActivity friends = Robolectric.buildActivity(FriendActivity.class).create().get();
        RoboMenu menu = new RoboMenu(friends);
        friends.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(1)).click();
        assertNotSame(timeBefore, remoteViews(byTime[0]));
        assertNotSame(nameBefore, remoteViews(byName[0]));
        // After the refresh, each widget's adapter intent still carries its own listType, byName
        // or byTime.
        assertEquals("byName", carried(remoteViews(byName[0]), Intent.class).getStringExtra("listType"));
        assertEquals("byTime", carried(remoteViews(byTime[0]), Intent.class).getStringExtra("listType"));
    }
}
