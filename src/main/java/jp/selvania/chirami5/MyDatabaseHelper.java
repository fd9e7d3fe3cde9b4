/*
 * Owns the app's SQLite file, mydatabase.db at schema version 3, creating and upgrading four
 * tables: t_linemessage, t_friend, and the two log tables t_log and t_log_copy, which share one
 * column layout. On first creation it seeds one starter row into t_log, t_log_copy and t_friend
 * from string resources. The generic delete, insert and update methods each run a single statement
 * inside its own transaction, and query passes straight through. insertLog writes the same values
 * to both log tables, and updateFriend updates a friend row found by app and name, inserting one
 * when none matched.
 */
package jp.selvania.chirami5;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Kept because onCreate runs later, on the first getReadableDatabase or getWritableDatabase
	 * call for a new file, and needs resources for the seed rows.
	 */
	private Context mContext = null;

	private static final String DB_NAME = "mydatabase.db";
	/**
	 * Raising this makes the framework call onUpgrade with the stored version, so each bump needs
	 * a matching branch there.
	 */
	private static final int DATABASE_VERSION = 3;

	public MyDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Table creation and all three seed inserts commit together; if any statement throws,
		// endTransaction runs without setTransactionSuccessful and everything is rolled back.
		db.beginTransaction();
		try {
			StringBuilder sql = new StringBuilder();
			{
				sql.append("CREATE TABLE IF NOT EXISTS ").append("t_linemessage").append(" (");
				sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");	// ID
				// A type name of LONG contains no INT, so under SQLite's affinity rules these
				// columns get NUMERIC rather than INTEGER affinity.
				sql.append(",").append("f_message").append(" LONG");
				sql.append(");");
				db.execSQL(sql.toString());
			}

			StringBuilder friendsql = new StringBuilder();
			{
				friendsql.append("CREATE TABLE IF NOT EXISTS ").append("t_friend").append(" (");
				friendsql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(", ");
				friendsql.append("f_app").append(" TEXT NOT NULL").append(", ");
				friendsql.append("f_name").append(" TEXT NOT NULL").append(", ");
				friendsql.append("f_comment").append(" TEXT NOT NULL").append(", ");
				friendsql.append("f_comment_emoji").append(" TEXT NOT NULL").append(", ");
				friendsql.append("f_uptime").append(" LONG NOT NULL").append(", ");
				friendsql.append("f_accesstime").append(" LONG NOT NULL").append(", ");
				friendsql.append("f_status").append(" INTEGER NOT NULL");
				friendsql.append(");");
				db.execSQL(friendsql.toString());
			}

			StringBuilder logsql = new StringBuilder();
			{
				logsql.append("CREATE TABLE IF NOT EXISTS ").append("t_log").append(" (");
				logsql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(", ");
				logsql.append("f_app").append(" TEXT NOT NULL").append(", ");
				logsql.append("f_name").append(" TEXT NOT NULL").append(", ");
				logsql.append("f_comment").append(" TEXT NOT NULL").append(", ");
				logsql.append("f_comment_emoji").append(" TEXT NOT NULL").append(", ");
				logsql.append("f_uptime").append(" LONG NOT NULL").append(", ");
				logsql.append("f_gettext").append(" TEXT NOT NULL").append(", ");
				logsql.append("f_getpackage").append(" TEXT NOT NULL").append(", ");
				logsql.append("f_status").append(" INTEGER NOT NULL");
				logsql.append(");");
				db.execSQL(logsql.toString());
			}

			// Same definition as the one in onUpgrade; a column change here must be repeated there
			// so that upgraded installs match new ones.
			StringBuilder logcopysql = new StringBuilder();
			{
				logcopysql.append("CREATE TABLE IF NOT EXISTS ").append("t_log_copy").append(" (");
				logcopysql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(", ");
				logcopysql.append("f_app").append(" TEXT NOT NULL").append(", ");
				logcopysql.append("f_name").append(" TEXT NOT NULL").append(", ");
				logcopysql.append("f_comment").append(" TEXT NOT NULL").append(", ");
				logcopysql.append("f_comment_emoji").append(" TEXT NOT NULL").append(", ");
				logcopysql.append("f_uptime").append(" LONG NOT NULL").append(", ");
				logcopysql.append("f_gettext").append(" TEXT NOT NULL").append(", ");
				logcopysql.append("f_getpackage").append(" TEXT NOT NULL").append(", ");
				logcopysql.append("f_status").append(" INTEGER NOT NULL");
				logcopysql.append(");");
				db.execSQL(logcopysql.toString());
			}

			String app = mContext.getResources().getString(R.string.chirami_name);
			String name = mContext.getResources().getString(R.string.initialdata_name);
			String comment = mContext.getResources().getString(R.string.initialdata_comment);
			// Only a language code of "es" switches the seed comment; every other locale keeps the
			// default resource string.
			if(mContext.getResources().getConfiguration().locale.getLanguage().toLowerCase().equals("es")) {
				// スペイン語
				comment = mContext.getResources().getString(R.string.initialdata_comment_es);
			}
			// Only the platform line separator is replaced, e.g. with "\n" as separator
			// "Hi\nthere" becomes "Hi<br />there".
			String comment_emoji = comment.replace(System.getProperty("line.separator"), "<br />");
			long uptime = System.currentTimeMillis();
			// Joins name and comment with " : ", e.g. name "A" and comment "Hi" give "A : Hi".
			String gettext = name + " : " + comment;
			String getpackage = mContext.getResources().getString(R.string.chirami_package);
			// メイン
			db.execSQL(
					"insert into " + "t_log" + "(" +
							"f_app, f_name, f_comment, f_comment_emoji, " +
							"f_uptime, f_gettext, " +
							"f_getpackage, f_status) " + "values(?, ?, ?, ?, ?, ?, ?, 0);",
					new Object[]{app, name, comment, comment_emoji, uptime, gettext, getpackage});
			// コピー
			db.execSQL(
					"insert into " + "t_log_copy" + "(" +
							"f_app, f_name, f_comment, f_comment_emoji, " +
							"f_uptime, f_gettext, " +
							"f_getpackage, f_status) " + "values(?, ?, ?, ?, ?, ?, ?, 0);",
					new Object[]{app, name, comment, comment_emoji, uptime, gettext, getpackage});
			// The friend seed has no gettext or package columns; f_accesstime and f_status are
			// fixed at 0 in the SQL itself.
			db.execSQL(
					"insert into " + "t_friend" + "(" +
							"f_app, f_name, f_comment, f_comment_emoji, " +
							"f_uptime, " +
							"f_accesstime, f_status) " + "values(?, ?, ?, ?, ?, 0, 0);",
					new Object[]{app, name, comment, comment_emoji, uptime});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Steps are cumulative and run oldest first: from version 1 both the column additions and
		// the t_log_copy creation run, from version 2 only the creation.
		if(oldVersion < newVersion) {
			if(oldVersion == 1) {
				// Version2からの変更
				db.execSQL("ALTER TABLE " + "t_friend" + " ADD COLUMN f_comment_emoji TEXT NOT NULL DEFAULT ''");
				db.execSQL("ALTER TABLE " + "t_log" + " ADD COLUMN f_comment_emoji TEXT NOT NULL DEFAULT ''");
			}
			if(oldVersion <= 2) {
				// The copy table is only created here, so after an upgrade it starts empty while
				// t_log keeps its earlier rows.
				StringBuilder logcopysql = new StringBuilder();
				{
					logcopysql.append("CREATE TABLE IF NOT EXISTS ").append("t_log_copy").append(" (");
					logcopysql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(", ");
					logcopysql.append("f_app").append(" TEXT NOT NULL").append(", ");
					logcopysql.append("f_name").append(" TEXT NOT NULL").append(", ");
					logcopysql.append("f_comment").append(" TEXT NOT NULL").append(", ");
					logcopysql.append("f_comment_emoji").append(" TEXT NOT NULL").append(", ");
					logcopysql.append("f_uptime").append(" LONG NOT NULL").append(", ");
					logcopysql.append("f_gettext").append(" TEXT NOT NULL").append(", ");
					logcopysql.append("f_getpackage").append(" TEXT NOT NULL").append(", ");
					logcopysql.append("f_status").append(" INTEGER NOT NULL");
					logcopysql.append(");");
					db.execSQL(logcopysql.toString());
				}
			}
		} else {
			// When the version did not increase, onCreate runs again: IF NOT EXISTS leaves
			// existing tables alone, but the three seed rows are inserted again.
			this.onCreate(db);
		}
	}

	public int delete(String table, String selection, String[] whereArgs) {
		int ret = 0;
		// The first writable open may itself run onCreate or onUpgrade before the delete.
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			// Returns the number of rows removed; a null selection removes all rows.
			ret = db.delete(table, selection, whereArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return ret;

	}

	public long insert(String table, ContentValues cv) {
		long ret = 0;
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			// Returns the new row id, or -1 when the insert fails.
			ret = db.insert(table, null, cv);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return ret;
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderby) {
		SQLiteDatabase db = getReadableDatabase();
		// Runs outside any transaction and hands the open cursor to the caller, who must close it.
		return db.query(table, columns, selection, selectionArgs, null, null, orderby);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		int ret = 0;
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			// Returns the number of rows changed.
			ret = db.update(table, values, whereClause, whereArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return ret;
	}

	public void insertLog(ContentValues cv) {
		// 受信のログを挿入する
		SQLiteDatabase db = getWritableDatabase();
		if(db != null) {
			// ログテーブルに挿入
			db.insert("t_log", null, cv);
			// コピーテーブルに挿入
			db.insert("t_log_copy", null, cv);
		}
	}

	public void updateFriend(String app, String name, String comment, String comment_emoji, long uptime) {
		// 連絡先更新
		SQLiteDatabase db = getWritableDatabase();
		if(db != null) {
			ContentValues values = new ContentValues();
			values.put("f_comment", comment);
			values.put("f_comment_emoji", comment_emoji);
			values.put("f_uptime", uptime);
			// 書き換え
			int up = db.update("t_friend", values, "f_app = ? and f_name = ?", new String[]{app, name});
			// No row matched, so the same values gain the identity and zeroed columns and become a
			// new row; e.g. a first message from app "x", name "y" inserts a row with f_accesstime
			// 0, and later messages from that pair only update it.
			if(up < 1) {
				// 新規登録
				values.put("f_app", app);
				values.put("f_name", name);
				values.put("f_accesstime", 0);
				values.put("f_status", 0);
				db.insert("t_friend", null, values);
			}
		}
	}
}
