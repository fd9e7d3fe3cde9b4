/*
 * Tests MyContentProvider through the ContentResolver. It covers the seed rows of a new database,
 * the table-path and row-id URI forms, the limit query parameter, and the refusal of unknown
 * tables and URIs. The upgrade tests hand-write mydatabase.db at version 1 or 2 before anything
 * opens it, so opening it through MyDatabaseHelper brings it to version 3. assertUpgraded then
 * checks that old rows survive, that the f_comment_emoji column exists, and that the t_log_copy
 * path accepts inserts.
 */
package jp.selvania.chirami5;

import static jp.selvania.chirami5.TestSupport.FRIEND;
import static jp.selvania.chirami5.TestSupport.LOG;
import static jp.selvania.chirami5.TestSupport.app;
import static jp.selvania.chirami5.TestSupport.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The provider's URI forms over the database, its seed rows and its upgrades. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Resolver of the Robolectric application that is set up for each test.
     */
    private final ContentResolver resolver = app().getContentResolver();

    @Test
    public void seedRowsAndTheThreeUriForms() {
        // t_log_copy is reached through the same table-path form as t_friend and t_log.
        Uri copy = Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_log_copy");
        String welcome = app().getString(R.string.initialdata_comment);
        for (Uri table : new Uri[] {FRIEND, LOG, copy}) {
            // Each of the three tables starts with a single row holding initialdata_comment.
            assertEquals(Collections.singletonList(welcome), column(table, "f_comment", null, null, null));
        }
        // The seed log's f_gettext is "Chirami : " plus the comment, the same name-plus-comment
        // form that insertLog writes.
        assertEquals(Collections.singletonList("Chirami : " + welcome), column(LOG, "f_gettext", null, null, null));

        ContentValues v = new ContentValues();
        v.put("f_message", 7L);
        // Inserting on the bare t_linemessage URI returns a row URI carrying the new id, which
        // then serves for query, update and delete.
        Uri row = resolver.insert(MyContentProvider.LINEMESSAGE_CONTENT_URI, v);
        // The column is read with getString, so the stored 7L comes back as "7".
        assertEquals(Collections.singletonList("7"), column(row, "f_message", null, null, null));
        v.put("f_message", 8L);
        // The update through the row URI changes one row, and the base URI then lists that single
        // row with the new value.
        assertEquals(1, resolver.update(row, v, null, null));
        assertEquals(Collections.singletonList("8"),
                column(MyContentProvider.LINEMESSAGE_CONTENT_URI, "f_message", null, null, null));
        assertEquals(1, resolver.delete(row, null, null));

        for (int i = 0; i < 4; i++) {
            // Uptimes 100000 ms in the future plus i keep these rows newer than the seed row, so
            // f_uptime desc puts n3 first.
            TestSupport.insertLog("LINE", "n" + i, "c" + i, "c" + i, System.currentTimeMillis() + 100000 + i);
        }
        // limit=2 caps the result: of the five rows ordered newest first, only n3 and n2 come
        // back.
        Uri limited = LOG.buildUpon().appendQueryParameter("limit", "2").build();
        assertEquals(Arrays.asList("n3", "n2"), column(limited, "f_name", null, null, "f_uptime desc"));
        // Without the parameter, all five rows come back: the seed row plus the four inserted.
        assertEquals(5, column(LOG, "f_name", null, null, null).size());
        // A delete on the table URI with a selection removes only the matching row.
        assertEquals(1, resolver.delete(LOG, "f_name = ?", new String[] {"n0"}));
    }

    @Test
    public void unknownTablesAndUrisAreRefused() {
        try {
            // A table path naming no provider table throws IllegalArgumentException, even when it
            // names an existing SQLite table.
            resolver.query(Uri.parse("content://jp.selvania.chirami5/t_linemessage/sqlite_master"), null, null, null, null);
            fail("unknown table was read");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.query(Uri.parse("content://jp.selvania.chirami5/other"), null, null, null, null);
            fail("unknown uri was read");
        } catch (IllegalArgumentException expected) {
        }
        ContentValues v = new ContentValues();
        v.put("f_message", 1L);
        // An insert on a row-id URI returns null instead of throwing, and a delete on an unknown
        // URI reports 0 rows.
        assertNull(resolver.insert(Uri.parse("content://jp.selvania.chirami5/t_linemessage/3"), v));
        assertEquals(0, resolver.delete(Uri.parse("content://jp.selvania.chirami5/other"), null, null));
    }

    /**
     * Writes the database file by hand at the given version, with one t_log row named Old whose
     * comment is kept and no seed rows. withEmoji decides whether t_friend and t_log have
     * f_comment_emoji: the version 1 call omits it, and the version 2 call includes it.
     */
    private static void oldDatabase(int version, boolean withEmoji) {
        File file = app().getDatabasePath("mydatabase.db");
        // The databases folder may not exist yet in a new app, and openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        String emoji = withEmoji ? "f_comment_emoji TEXT NOT NULL, " : "";
        db.execSQL("CREATE TABLE t_linemessage (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_message LONG)");
        db.execSQL("CREATE TABLE t_friend (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_app TEXT NOT NULL, f_name TEXT NOT NULL, "
                + "f_comment TEXT NOT NULL, " + emoji + "f_uptime LONG NOT NULL, f_accesstime LONG NOT NULL, f_status INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE t_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_app TEXT NOT NULL, f_name TEXT NOT NULL, "
                + "f_comment TEXT NOT NULL, " + emoji + "f_uptime LONG NOT NULL, f_gettext TEXT NOT NULL, "
                + "f_getpackage TEXT NOT NULL, f_status INTEGER NOT NULL)");
        db.execSQL("INSERT INTO t_log (f_app, f_name, f_comment, " + (withEmoji ? "f_comment_emoji, " : "")
                + "f_uptime, f_gettext, f_getpackage, f_status) VALUES ('LINE', 'Old', 'kept', "
                + (withEmoji ? "'kept', " : "") + "1, 'Old : kept', 'p', 0)");
        // The stored user_version is what the helper compares against 3 when it opens the file.
        db.setVersion(version);
        db.close();
    }

    private void assertUpgraded() {
        MyDatabaseHelper helper = new MyDatabaseHelper(app());
        // Opening through the helper upgrades the file; the version read back must be 3.
        assertEquals(3, helper.getReadableDatabase().getVersion());
        helper.close();
        // Only the old row is present, so the upgrade kept it and added no welcome row.
        assertEquals(Collections.singletonList("kept"), column(LOG, "f_comment", null, null, null));
        Cursor c = resolver.query(LOG, null, null, null, null);
        // An index of -1 would mean the column is absent after the upgrade.
        assertTrue(c.getColumnIndex("f_comment_emoji") >= 0);
        c.close();
        Uri copy = Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_log_copy");
        // A t_log row and a copy row are inserted with the same values; the copy query returning
        // only New shows the copy table started empty and is separate from t_log, which now holds
        // Old and New.
        TestSupport.insertLog("LINE", "New", "n", "n", 2);
        ContentValues v = new ContentValues();
        v.put("f_app", "LINE");
        v.put("f_name", "New");
        v.put("f_comment", "n");
        v.put("f_comment_emoji", "n");
        v.put("f_uptime", 2);
        v.put("f_gettext", "New : n");
        v.put("f_getpackage", "p");
        v.put("f_status", 0);
        resolver.insert(copy, v);
        assertEquals(Collections.singletonList("New"), column(copy, "f_name", null, null, null));
    }

    @Test
    public void upgradeFromVersion1() {
        oldDatabase(1, false);
        assertUpgraded();
        // The version 1 row gets an empty f_comment_emoji from the upgrade.
        assertEquals(Collections.singletonList(""), column(LOG, "f_comment_emoji", "f_name = ?", new String[] {"Old"}, null));
    }

    @Test
    public void upgradeFromVersion2() {
        // The emoji column is already present, and the upgrade must still reach version 3 with the
        // old row intact.
        oldDatabase(2, true);
        assertUpgraded();
    }
}
