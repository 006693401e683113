/*
 * Stores issues keyed by a text id in one SQLite table whose create statement goes to the
 * DBAdapter base constructor. Every lookup, update and delete passes the id as a bound ? argument,
 * not as text joined into the SQL. Reads list the content column before the date, which differs
 * from the order in the create statement.
 */
package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

public class Ikon extends DBAdapter{

	/**
	 * The id is a text primary key without autoincrement, so every insert must supply it.
	 */
	protected static String DATABASE_CREATE = "create table IF NOT EXISTS ikon_lapszamok (id text primary key, "
		 + "title text not null, lead text not null, data text not null, data_length text not null, datum datetime not null, content text not null);";
	private static final String DATABASE_TABLE = "ikon_lapszamok";
	public static final String KEY_CIM = "title";
	public static final String KEY_LEAD = "lead";
	public static final String KEY_DATA = "data";
	public static final String KEY_DATA_LEN = "data_length";
	public static final String KEY_DATUM = "datum";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_ROWID = "id";
	
	public Ikon(Context ctx){
		super(ctx, DATABASE_CREATE);				
	}
	
	/**
	 * A duplicate id conflicts with the primary key; data_length is kept as text, not as a number.
	 */
	public long insert(String id, String cim, String lead, String data, String data_l, String datum, String content) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, id);
		initialValues.put(KEY_CIM, cim);
		initialValues.put(KEY_LEAD, lead);
		initialValues.put(KEY_DATA, data);
		initialValues.put(KEY_DATA_LEN, data_l);
		initialValues.put(KEY_DATUM, datum);
		initialValues.put(KEY_CONTENT, content);		
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Binds the id as a selection argument; true when at least one row was removed.
	 */
	public boolean delete(String rowId) {
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}
	
	/**
	 * Drops and recreates the table, removing all issues; returns true once both statements have
	 * run.
	 */
	public boolean truncate(){
		db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
		db.execSQL(DATABASE_CREATE);
		return true;
	}

	/**
	 * Column indexes are 0 id, 1 title, 2 lead, 3 data, 4 data_length, 5 content, 6 datum, so
	 * callers that read by position get content at 5 and the date at 6.
	 */
	public Cursor getAll() {
		return db.query(DATABASE_TABLE, new String[] { 
				KEY_ROWID,
				KEY_CIM,
				KEY_LEAD, 
				KEY_DATA,
				KEY_DATA_LEN,
				KEY_CONTENT,
				KEY_DATUM}, 
				null, null, null, null, null);
	}
	
	/**
	 * Newest 4 issues by datum, with the same column order as getAll; the cursor is moved to the
	 * first row.
	 */
	public Cursor getTop4() throws SQLException {
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID,
				KEY_CIM, 
				KEY_LEAD, 
				KEY_DATA, 
				KEY_DATA_LEN, 
				KEY_CONTENT,
				KEY_DATUM}, 
				null, null, null, null, KEY_DATUM + " DESC", "4");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Returns at most one row because the id is the primary key; an unknown id gives an empty
	 * cursor.
	 */
	public Cursor get(String rowId) throws SQLException {
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID,
				KEY_CIM, 
				KEY_LEAD, 
				KEY_DATA, 
				KEY_DATA_LEN,
				KEY_CONTENT,
				KEY_DATUM}, 
				KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Leaves the id unchanged and overwrites the other six columns; true when at least one row
	 * matched.
	 */
	public boolean update(String id, String cim, String lead, String data, String data_l, String datum, String content){
		ContentValues args = new ContentValues();
		args.put(KEY_CIM, cim);
		args.put(KEY_LEAD, lead);
		args.put(KEY_DATA, data);
		args.put(KEY_DATA_LEN, data_l);
		args.put(KEY_DATUM, datum);
		args.put(KEY_CONTENT, content);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=?", new String[] { String.valueOf(id) }) > 0;
	}
}
