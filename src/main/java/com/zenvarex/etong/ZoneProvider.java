package com.zenvarex.etong;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class ZoneProvider extends ContentProvider {
	public static final String TAG = "=== ZoneProvider ===";

	// DATABASE TABLE FEILD
	private static final String DATABASE_TABLE_NAV   = "navi_table";
	private static final String DATABASE_TABLE_MSG   = "message_table";
    private static final String DATABASE_TABLE_SER   = "service_table";
    private static final String DATABASE_TABLE_STORE = "store_table";
    private static final String DATABASE_TABLE_NOT   = "notice_table";

	// PROVIDER TABLE ID
	private static final int CONTENT_ITEM_CODE_NAV     = 101;
	private static final int CONTENT_ITEM_CODE_NAV_ID  = 102;
	private static final int CONTENT_ITEM_CODE_MSG     = 201;
	private static final int CONTENT_ITEM_CODE_MSG_ID  = 202;
	private static final int CONTENT_ITEM_CODE_SER     = 301;
	private static final int CONTENT_ITEM_CODE_SER_ID  = 302;
	private static final int CONTENT_ITEM_CODE_STORE   = 401;
	private static final int CONTENT_ITEM_CODE_STORE_ID = 402;
    private static final int CONTENT_ITEM_CODE_NOTICE      = 501;
    private static final int CONTENT_ITEM_CODE_NOTICE_ID   = 502;	

	// PROVIDER PARAM
	public static final String AUTHORITY = "com.zenvarex.etong.provider";

	/**
	 * Built once in the static block; any URI not listed matches NO_MATCH, which falls into every
	 * method's default branch and throws IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "navi", CONTENT_ITEM_CODE_NAV);
		uriMatcher.addURI(AUTHORITY, "navi/#", CONTENT_ITEM_CODE_NAV_ID);
		uriMatcher.addURI(AUTHORITY, "message", CONTENT_ITEM_CODE_MSG);
		uriMatcher.addURI(AUTHORITY, "message/#", CONTENT_ITEM_CODE_MSG_ID);
		uriMatcher.addURI(AUTHORITY, "service", CONTENT_ITEM_CODE_SER);
		uriMatcher.addURI(AUTHORITY, "service/#", CONTENT_ITEM_CODE_SER_ID);
		uriMatcher.addURI(AUTHORITY, "store", CONTENT_ITEM_CODE_STORE);
		uriMatcher.addURI(AUTHORITY, "store/#", CONTENT_ITEM_CODE_STORE_ID);
        uriMatcher.addURI(AUTHORITY, "notice", CONTENT_ITEM_CODE_NOTICE);
        uriMatcher.addURI(AUTHORITY, "notice/#", CONTENT_ITEM_CODE_NOTICE_ID);		
	}

	/**
	 * Creates the five tables on first open and rebuilds them when DATABASE_VERSION changes. Each
	 * table has an autoincrement _id that the row URIs address. Navigation, message and service
	 * rows also keep a separate text column "id".
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "zone_database.db";
		private static final int DATABASE_VERSION = 1;

		DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + DATABASE_TABLE_NAV + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "id TEXT," 
					+ "type TEXT,"
					+ "addtime TEXT,"
					+ "city TEXT,"
					+ "name TEXT,"
					+ "code TEXT,"
                    + "codetype TEXT,"
                    + "address TEXT"
					+ ");");
            db.execSQL("CREATE TABLE " + DATABASE_TABLE_MSG + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "id TEXT," 
                    + "type TEXT,"
                    + "title TEXT,"
                    + "contents TEXT,"
                    + "images TEXT,"
                    + "addtime TEXT,"
                    + "servnum TEXT"
                    + ");");	
            db.execSQL("CREATE TABLE " +  DATABASE_TABLE_SER + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "id TEXT," 
                    + "content TEXT,"
                    + "typename TEXT,"
                    + "addtime TEXT"
                    + ");");	            
            // Unlike the other tables, which hold only TEXT columns, store rows keep coordinates
            // as DOUBLE and type as INTEGER.
            db.execSQL("CREATE TABLE " + DATABASE_TABLE_STORE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT," 
                    + "city TEXT,"
                    + "addr TEXT,"
                    + "lat DOUBLE,"
                    + "lon DOUBLE,"
                    + "type INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE " + DATABASE_TABLE_NOT + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "number TEXT,"
                    + "type TEXT,"
                    + "time TEXT,"
                    + "content TEXT"
                    + ");");            

		}

		/**
		 * Any version change drops all five tables and recreates them empty, so stored rows are
		 * lost rather than migrated.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAV);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MSG);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SER);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_STORE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NOT);
			onCreate(db);
		}

	}

	private SQLiteDatabase mDb;

	/**
	 * getWritableDatabase opens the file, creating it through DatabaseHelper.onCreate on first
	 * use. The provider reports success only when a database handle was returned.
	 */
	@Override
	public boolean onCreate() {
		Context context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		mDb = dbHelper.getWritableDatabase();
		return (mDb == null) ? false : true;
	}

	/**
	 * Picks the table from the URI, adds an _id restriction for row URIs, and supplies a default
	 * sort order for collection URIs. Row queries get no default order because they return at most
	 * one row.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.d(TAG, "query() >>>>> " + uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case CONTENT_ITEM_CODE_NAV:
			qb.setTables(DATABASE_TABLE_NAV);
			// An empty sortOrder means newest first: "_id DESC" orders by insertion order
			// reversed.
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "_id DESC";
			}
			break;
		case CONTENT_ITEM_CODE_NAV_ID:
			qb.setTables(DATABASE_TABLE_NAV);
			// pathSegments is ["navi", "7"] for "navi/7", so get(1) is the row number. The
			// matcher's "#" ensures it is digits. The builder combines this clause with any caller
			// selection using AND.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		case CONTENT_ITEM_CODE_MSG:
            qb.setTables(DATABASE_TABLE_MSG);
            if (TextUtils.isEmpty(sortOrder)) {
                // Messages sort by the text column id, not _id. Because that column is TEXT,
                // values compare as strings: "9" sorts above "10" in descending order.
                sortOrder = "id DESC";
            }
            break;
        case CONTENT_ITEM_CODE_MSG_ID:
            qb.setTables(DATABASE_TABLE_MSG);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
			
		case CONTENT_ITEM_CODE_SER:
            qb.setTables(DATABASE_TABLE_SER);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id DESC";
            }
            break;
        case CONTENT_ITEM_CODE_SER_ID:
            qb.setTables(DATABASE_TABLE_SER);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
			
		case CONTENT_ITEM_CODE_STORE:
            qb.setTables(DATABASE_TABLE_STORE);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id DESC";
            }
            break;
        case CONTENT_ITEM_CODE_STORE_ID:
            qb.setTables(DATABASE_TABLE_STORE);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        case CONTENT_ITEM_CODE_NOTICE:
            qb.setTables(DATABASE_TABLE_NOT);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id DESC";
            }
            break;
        case CONTENT_ITEM_CODE_NOTICE_ID:
            qb.setTables(DATABASE_TABLE_NOT);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;

        default:
            throw new IllegalArgumentException("Unknown URI : " + uri);
		}

		// No GROUP BY or HAVING; the caller's projection, selection and arguments are passed
		// through unchanged.
		Cursor c = qb.query(mDb, projection, selection, selectionArgs, null,
				null, sortOrder);

		// Registers the cursor with the content resolver so observers of this URI can be told to
		// reload when a change is announced for it.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	/**
	 * Collection codes return a "vnd.android.cursor.dir/..." type and row codes return a
	 * "vnd.android.cursor.item/..." type, one pair per table.
	 */
	@Override
	public String getType(Uri uri) {
		Log.d(TAG, "getType() >>>>> " + uri);
		switch (uriMatcher.match(uri)) {
		case CONTENT_ITEM_CODE_NAV:
			return "vnd.android.cursor.dir/vnd.zenvarex.navi";
		case CONTENT_ITEM_CODE_NAV_ID:
			return "vnd.android.cursor.item/vnd.zenvarex.navi";
		
		case CONTENT_ITEM_CODE_MSG:
            return "vnd.android.cursor.dir/vnd.zenvarex.message";
        case CONTENT_ITEM_CODE_MSG_ID:
            return "vnd.android.cursor.item/vnd.zenvarex.message";
			
		case CONTENT_ITEM_CODE_SER:
            return "vnd.android.cursor.dir/vnd.zenvarex.service";
        case CONTENT_ITEM_CODE_SER_ID:
            return "vnd.android.cursor.item/vnd.zenvarex.service";
            
		case CONTENT_ITEM_CODE_STORE:
            return "vnd.android.cursor.dir/vnd.zenvarex.store";
        case CONTENT_ITEM_CODE_STORE_ID:
            return "vnd.android.cursor.item/vnd.zenvarex.store";
            
        case CONTENT_ITEM_CODE_NOTICE:
            return "vnd.android.cursor.dir/vnd.zenvarex.notice";
        case CONTENT_ITEM_CODE_NOTICE_ID:
            return "vnd.android.cursor.item/vnd.zenvarex.notice";

		default:
			throw new IllegalArgumentException("Unknown URI : " + uri);
		}

	}

	/**
	 * Only the five collection codes insert. Row URIs such as "message/7" reach the default branch
	 * and throw IllegalArgumentException. On success it returns the new row id appended to the
	 * CONTENT_URI of the item class named in that case. For example, new message row 5 gives
	 * MessageItem.CONTENT_URI + "/5".
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		Log.d(TAG, "insert() >>>>> " + uri);

		Uri insertedRowUri = null;
		long rowId = 0;
		switch (uriMatcher.match(uri)) {
		case CONTENT_ITEM_CODE_NAV:
			// SQLiteDatabase.insert returns -1 on failure, which fails the rowId > 0 test, leaves
			// insertedRowUri null, and leads to the SQLException below.
			rowId = mDb.insert(DATABASE_TABLE_NAV, null, initialValues);
			if (rowId > 0) {
				insertedRowUri = ContentUris
						.withAppendedId(CallcenterItem.CONTENT_URI, rowId);
			}
			break;
			
		case CONTENT_ITEM_CODE_MSG:
            rowId = mDb.insert(DATABASE_TABLE_MSG, null, initialValues);
            if (rowId > 0) {
                insertedRowUri = ContentUris
                        .withAppendedId(MessageItem.CONTENT_URI, rowId);
            }
            break;
			
		case CONTENT_ITEM_CODE_SER:
            rowId = mDb.insert(DATABASE_TABLE_SER, null, initialValues);
            if (rowId > 0) {
                insertedRowUri = ContentUris
                        .withAppendedId(ServiceItem.CONTENT_URI, rowId);
            }
            break;
			
		case CONTENT_ITEM_CODE_STORE:
            rowId = mDb.insert(DATABASE_TABLE_STORE, null, initialValues);
            if (rowId > 0) {
                insertedRowUri = ContentUris
                        .withAppendedId(NaviItem.CONTENT_URI, rowId);
            }
            break;
            
        case CONTENT_ITEM_CODE_NOTICE:
            rowId = mDb.insert(DATABASE_TABLE_NOT, null, initialValues);
            if (rowId > 0) {
                insertedRowUri = ContentUris
                        .withAppendedId(NoticeItem.CONTENT_URI, rowId);
            }
            break;            

		default:
			throw new IllegalArgumentException("Unknown URI : " + uri);
		}

		if (insertedRowUri == null) {
			throw new SQLException("Failed to insert into : " + uri);
		}

		return insertedRowUri;

	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		Log.d(TAG, "delete() >>>>> " + uri);

		// Returns how many rows were removed; zero when nothing matched.
		int numRow = 0;

		switch (uriMatcher.match(uri)) {
		// With a null or empty where, SQLiteDatabase.delete removes every row of the table.
		case CONTENT_ITEM_CODE_NAV:
			numRow = mDb
					.delete(DATABASE_TABLE_NAV, where, selectionArgs);
			break;
		case CONTENT_ITEM_CODE_NAV_ID:
			// Builds the clause from the row number plus any caller condition. For example,
			// "navi/7" with where "type=?" gives "_id=7 AND (type=?)". The parentheses keep an OR
			// inside the caller's clause from escaping the _id restriction. The selectionArgs
			// still bind to the caller's placeholders.
			numRow = mDb.delete(
					DATABASE_TABLE_NAV,
					"_id"
							+ "="
							+ uri.getPathSegments().get(1)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), selectionArgs);
			break;
		
		case CONTENT_ITEM_CODE_MSG:
            numRow = mDb
                    .delete(DATABASE_TABLE_MSG, where, selectionArgs);
            break;
        case CONTENT_ITEM_CODE_MSG_ID:
            numRow = mDb.delete(
                    DATABASE_TABLE_MSG,
                    "_id"
                            + "="
                            + uri.getPathSegments().get(1)
                            + (!TextUtils.isEmpty(where) ? " AND (" + where
                                    + ')' : ""), selectionArgs);
            break;
			
		case CONTENT_ITEM_CODE_SER:
            numRow = mDb
                    .delete(DATABASE_TABLE_SER, where, selectionArgs);
            break;
        case CONTENT_ITEM_CODE_SER_ID:
            numRow = mDb.delete(
                    DATABASE_TABLE_SER,
                    "_id"
                            + "="
                            + uri.getPathSegments().get(1)
                            + (!TextUtils.isEmpty(where) ? " AND (" + where
                                    + ')' : ""), selectionArgs);
            break;
			
		case CONTENT_ITEM_CODE_STORE:
            numRow = mDb
                    .delete(DATABASE_TABLE_STORE, where, selectionArgs);
            break;
        case CONTENT_ITEM_CODE_STORE_ID:
            numRow = mDb.delete(
                    DATABASE_TABLE_STORE,
                    "_id"
                            + "="
                            + uri.getPathSegments().get(1)
                            + (!TextUtils.isEmpty(where) ? " AND (" + where
                                    + ')' : ""), selectionArgs);
            break;
        case CONTENT_ITEM_CODE_NOTICE:
            numRow = mDb
                    .delete(DATABASE_TABLE_NOT, where, selectionArgs);
            break;
        case CONTENT_ITEM_CODE_NOTICE_ID:
            numRow = mDb.delete(
                    DATABASE_TABLE_NOT,
                    "_id"
                    + "="
                    + uri.getPathSegments().get(1)
                    + (!TextUtils.isEmpty(where) ? " AND (" + where
                            + ')' : ""), selectionArgs);
            break;

		default:
			throw new IllegalArgumentException("Unknown URI : " + uri);
		}

		return numRow;
	}

	/**
	 * Same routing as delete: collection URIs update every row matching the caller's where, or all
	 * rows when it is empty. Row URIs prefix the _id condition joined with AND. The result is the
	 * number of rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] selectionArgs) {

		Log.d(TAG, "update() >>>>> " + uri);

		int numRow = 0;

		switch (uriMatcher.match(uri)) {
		case CONTENT_ITEM_CODE_NAV:
			numRow = mDb.update(DATABASE_TABLE_NAV,
					values, where, selectionArgs);
			break;
		case CONTENT_ITEM_CODE_NAV_ID:
			// For example, "navi/3" with where "city=?" updates under "_id=3 AND (city=?)". With
			// no where it updates under "_id=3" alone, changing at most one row.
			numRow = mDb.update(DATABASE_TABLE_NAV, values,
					"_id"
							+ "="
							+ uri.getPathSegments().get(1)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), selectionArgs);
			break;

		case CONTENT_ITEM_CODE_MSG:
            numRow = mDb.update(DATABASE_TABLE_MSG,
                    values, where, selectionArgs);
            break;
        case CONTENT_ITEM_CODE_MSG_ID:
            numRow = mDb.update(DATABASE_TABLE_MSG, values,
                    "_id"
                            + "="
                            + uri.getPathSegments().get(1)
                            + (!TextUtils.isEmpty(where) ? " AND (" + where
                                    + ')' : ""), selectionArgs);
            break;

		case CONTENT_ITEM_CODE_SER:
            numRow = mDb.update(DATABASE_TABLE_SER,
                    values, where, selectionArgs);
            break;
        case CONTENT_ITEM_CODE_SER_ID:
            numRow = mDb.update(DATABASE_TABLE_SER, values,
                    "_id"
                            + "="
                            + uri.getPathSegments().get(1)
                            + (!TextUtils.isEmpty(where) ? " AND (" + where
                                    + ')' : ""), selectionArgs);
            break;

		case CONTENT_ITEM_CODE_STORE:
            numRow = mDb.update(DATABASE_TABLE_STORE,
                    values, where, selectionArgs);
            break;
        case CONTENT_ITEM_CODE_STORE_ID:
            numRow = mDb.update(DATABASE_TABLE_STORE, values,
                    "_id"
                            + "="
                            + uri.getPathSegments().get(1)
                            + (!TextUtils.isEmpty(where) ? " AND (" + where
                                    + ')' : ""), selectionArgs);
            break;
        case CONTENT_ITEM_CODE_NOTICE:
            numRow = mDb.update(DATABASE_TABLE_NOT,
                    values, where, selectionArgs);
            break;
        case CONTENT_ITEM_CODE_NOTICE_ID:
            numRow = mDb.update(DATABASE_TABLE_NOT, values,
                    "_id"
                    + "="
                    + uri.getPathSegments().get(1)
                    + (!TextUtils.isEmpty(where) ? " AND (" + where
                            + ')' : ""), selectionArgs);
            break;            

		default:
			throw new IllegalArgumentException("Unknown URI : " + uri);
		}

		// Zero means no row matched; it is not an error, so no exception is thrown here, unlike
		// insert.
		return numRow;
	}

}
