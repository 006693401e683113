/*
 * Keeps banner image URLs and link targets in one SQLite table whose create statement goes to the
 * DBAdapter base constructor. Rows are written, read, changed and removed through the inherited db
 * handle, and each row is found by its id.
 */
package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

public class Banner extends DBAdapter{

	protected static String DATABASE_CREATE = "create table IF NOT EXISTS banner (id integer primary key autoincrement, "
		 + "kepurl text not null, link text not null);";
	private static final String DATABASE_TABLE = "banner";
	public static final String KEY_KEPURL = "kepurl";
	public static final String KEY_LINK = "link";
	public static final String KEY_ROWID = "id";
	
	public Banner(Context ctx){
		super(ctx, DATABASE_CREATE);				
	}
	
	/**
	 * Sets no id, so the table's autoincrement key assigns one; the value db.insert returns is
	 * passed back unchanged.
	 */
	public long insert(String kep, String link) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_KEPURL, kep);
		initialValues.put(KEY_LINK, link);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean delete(long rowId) {
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Empties the table by dropping and recreating it; returns true once both statements have run.
	 */
	public boolean truncate(){
		db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
		db.execSQL(DATABASE_CREATE);
		return true;
	}

	/**
	 * Sorts by image URL text descending, so the order follows string comparison, not insertion.
	 */
	public Cursor getAll() {
		return db.query(DATABASE_TABLE, new String[] { 
				KEY_ROWID,
				KEY_KEPURL,
				KEY_LINK}, 
				null, null, null, null, KEY_KEPURL + " DESC");
	}

	/**
	 * Positions on the first row for direct reads; an unknown id yields an empty cursor.
	 */
	public Cursor get(long rowId) throws SQLException {
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID,
				KEY_KEPURL,
				KEY_LINK},
				KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public boolean update(int rowId, String kep, String link){
		ContentValues args = new ContentValues();
		args.put(KEY_KEPURL, kep);
		args.put(KEY_LINK, link);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
