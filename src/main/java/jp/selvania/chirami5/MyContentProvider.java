/*
 * Exposes the app's SQLite tables to content resolvers under the jp.selvania.chirami5 authority.
 * onCreate builds the URI matcher and the MyDatabaseHelper that query, insert, update and delete
 * then share. Each operation first sorts the URI into one of three cases: the whole t_linemessage
 * table, one t_linemessage row by numeric id, or a table named by the last path segment after
 * t_linemessage, which tableFromUri checks against a fixed list. Reads go through
 * SQLiteQueryBuilder on the readable database, while writes go to helper methods that run each
 * statement in its own transaction.
 */
package jp.selvania.chirami5;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * 通知用のContentProvider
 *
 */
public class MyContentProvider extends ContentProvider implements TableColumns {

	private MyDatabaseHelper mDatabaseHelper = null;        // データベースヘルパーオブジェクト
	private UriMatcher mUriMatcher = null;            // URIマッチング設定用オブジェクト

    public static final int CODE_LINEMESSAGE = 0;            // テーブル全体
    public static final int CODE_LINEMESSAGE_ID = 1;        // _id指定
    public static final int CODE_LINEMESSAGE_TABLE = 2;    // テーブル名指定

    public static final String AUTHORITY = "jp.selvania.chirami5";
    public static final String CONTENT_AUTHORITY = "content://" + AUTHORITY + "/";

	public static final Uri LINEMESSAGE_CONTENT_URI = Uri.parse(CONTENT_AUTHORITY + "t_linemessage");

	// MyDatabaseHelperで作成されるテーブル
	private static final String[] TABLES = { "t_linemessage", "t_friend", "t_log", "t_log_copy" };

	/**
	 * Accepts the last path segment only if it equals an entry of TABLES, so no other text reaches
	 * SQL as a table name; for example .../t_linemessage/t_log yields "t_log", while
	 * .../t_linemessage/t_other throws IllegalArgumentException.
	 */
	private static String tableFromUri(Uri uri) {
		String table = uri.getLastPathSegment();
		for (String name : TABLES) {
			if (name.equals(table)) {
				return name;
			}
		}
		throw new IllegalArgumentException("Unknown URI");
	}

    @Override
    public boolean onCreate() {
    	// With NO_MATCH as the root code, match returns -1 for any URI not added below, which
    	// falls to each switch's default or to no case at all.
    	mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    	mUriMatcher.addURI(AUTHORITY, "t_linemessage", CODE_LINEMESSAGE);
    	// The "#" pattern is added before "*"; both can match a numeric segment and the first one
    	// added wins, so .../t_linemessage/5 is the id case and .../t_linemessage/t_friend the
    	// table case.
    	mUriMatcher.addURI(AUTHORITY, "t_linemessage" + "/#", CODE_LINEMESSAGE_ID);
    	mUriMatcher.addURI(AUTHORITY, "t_linemessage" + "/*", CODE_LINEMESSAGE_TABLE);
		mDatabaseHelper = new MyDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
    		String[] selectionArgs, String sortOrder) {
    	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    	// Unregistered URIs throw here, whereas delete and update return 0 and insert returns null
    	// for them.
    	switch(mUriMatcher.match(uri)) {
    	case CODE_LINEMESSAGE:
    		queryBuilder.setTables("t_linemessage");
    		break;
    	case CODE_LINEMESSAGE_ID:
    		queryBuilder.setTables("t_linemessage");
    		// parseId yields a long, so only digits enter this filter; the builder ANDs it with
    		// any caller selection.
    		queryBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
    		break;
    	case CODE_LINEMESSAGE_TABLE:
    		String table = tableFromUri(uri);
    		queryBuilder.setTables(table);
    		break;
    	default:
    		throw new IllegalArgumentException("Unknown URI");
    	}
		// Each query reads its own "limit" query parameter; null means no row limit.
		String limit = uri.getQueryParameter("limit");    // SELECTの取得件数

    	Cursor cursor = queryBuilder.query(
    			mDatabaseHelper.getReadableDatabase(),
    			projection,
    			selection,
    			selectionArgs, 
    			null,
    			null,
    			sortOrder,
    			limit
    			);
    	// Ties the cursor to the request URI so that a notifyChange on that URI marks it for
    	// reload.
    	cursor.setNotificationUri(getContext().getContentResolver(), uri);
    	return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	int deleteCount = 0;
    	switch(mUriMatcher.match(uri)) {
    	case CODE_LINEMESSAGE:
    		// A null selection deletes every row in the table.
    		deleteCount = mDatabaseHelper.delete("t_linemessage", selection, selectionArgs);
    		break;
    	case CODE_LINEMESSAGE_ID:
			// The id goes in as a bound argument, and any caller selection is ignored in this
			// case.
			long id = ContentUris.parseId(uri);
			deleteCount = mDatabaseHelper.delete("t_linemessage",
					"_id = ?",
					new String[]{ Long.toString(id) });
    		break;
    	case CODE_LINEMESSAGE_TABLE:
    		String table = tableFromUri(uri);
    		deleteCount = mDatabaseHelper.delete(table, selection, selectionArgs);
    		break;
    	}
    	return deleteCount;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	Uri resultUri = null;
    	// The id pattern has no case here, so an insert to .../t_linemessage/5 writes nothing and
    	// returns null.
    	switch(mUriMatcher.match(uri)) {
    	case CODE_LINEMESSAGE:
    		resultUri = ContentUris.withAppendedId(LINEMESSAGE_CONTENT_URI, mDatabaseHelper.insert("t_linemessage", values));
    		break;
    	case CODE_LINEMESSAGE_TABLE:
    		String table = tableFromUri(uri);
    		resultUri = ContentUris.withAppendedId(LINEMESSAGE_CONTENT_URI, mDatabaseHelper.insert(table, values));
    		break;
    	}
    	return resultUri;
    }

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
    	int updateCount = 0;
    	switch(mUriMatcher.match(uri)) {
    	case CODE_LINEMESSAGE:
    		updateCount = mDatabaseHelper.update("t_linemessage", values, selection, selectionArgs);
    		break;
    	case CODE_LINEMESSAGE_ID:
			long id = ContentUris.parseId(uri);
			updateCount = mDatabaseHelper.update("t_linemessage", values, "_id = ?", new String[]{ Long.toString(id) });
    		break;
    	case CODE_LINEMESSAGE_TABLE:
    		String table = tableFromUri(uri);
    		updateCount = mDatabaseHelper.update(table, values, selection, selectionArgs);
    		break;
    	}
    	return updateCount;
	}

}
