/*
 * Stores events, each with a start and an end date, in one SQLite table whose create statement
 * goes to the DBAdapter base constructor. Rows are inserted with ids supplied by the caller and
 * are later read, changed or removed by that id. The full listing returns only the events that are
 * running at the moment of the query.
 */
package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

public class Esemeny extends DBAdapter{

	protected static String DATABASE_CREATE = "create table IF NOT EXISTS events (id integer primary key autoincrement, "
		 + "cim text not null, kep text not null, lead text not null, szoveg text not null, kezdo_datum datetime not null, veg_datum datetime not null, hely text not null, surl text not null);";
	private static final String DATABASE_TABLE = "events";
	public static final String KEY_CIM = "cim";
	public static final String KEY_KEP = "kep";
	public static final String KEY_LEAD = "lead";
	public static final String KEY_SZOVEG = "szoveg";
	public static final String KEY_START = "kezdo_datum";
	public static final String KEY_END = "veg_datum";
	public static final String KEY_HELY = "hely";
	public static final String KEY_SURL = "surl";
	public static final String KEY_ROWID = "id";
	
	public Esemeny(Context ctx){
		super(ctx, DATABASE_CREATE);				
	}
	
	/**
	 * The caller's id overrides autoincrement; start and end arrive as strings and are stored as
	 * given, so the listing's date filter depends on the format the caller uses.
	 */
	public long insert(int id, String cim, String kep, String lead, String szoveg, String kezdet, String veg, String hely, String surl) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, id);
		initialValues.put(KEY_CIM, cim);
		initialValues.put(KEY_KEP, kep);
		initialValues.put(KEY_LEAD, lead);
		initialValues.put(KEY_SZOVEG, szoveg);
		initialValues.put(KEY_START, kezdet);
		initialValues.put(KEY_END, veg);
		initialValues.put(KEY_HELY, hely);
		initialValues.put(KEY_SURL, surl);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean delete(long rowId) {
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Drops and recreates the table, removing every event; returns true once both statements have
	 * run.
	 */
	public boolean truncate(){
		db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
		db.execSQL(DATABASE_CREATE);
		return true;
	}

	/**
	 * The strict comparisons against date('now') exclude an event whose start or end equals
	 * today's date string, and the list puts the latest start first.
	 */
	public Cursor getAll() {
		return db.query(DATABASE_TABLE, new String[] { 
				KEY_ROWID,
				KEY_CIM,
				KEY_KEP,
				KEY_LEAD, 
				KEY_SZOVEG,
				KEY_START,
				KEY_END, 
				KEY_HELY,
				KEY_SURL}, 
				"kezdo_datum<date('now') AND veg_datum>date('now')", null, null, null, "kezdo_datum DESC");
	}

	/**
	 * Reads one event by id with no date filter, so ended events are still returned; positions on
	 * the first row.
	 */
	public Cursor get(long rowId) throws SQLException {
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID,
				KEY_CIM, 
				KEY_KEP, 
				KEY_LEAD, 
				KEY_SZOVEG, 
				KEY_START, 
				KEY_END, 
				KEY_HELY,
				KEY_SURL},
				KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Replaces every column except the id; true when at least one row matched.
	 */
	public boolean update(int rowId, String cim, String kep, String lead, String szoveg, String kezdet, String veg, String hely, String surl){
		ContentValues args = new ContentValues();
		args.put(KEY_CIM, cim);
		args.put(KEY_KEP, kep);
		args.put(KEY_LEAD, lead);
		args.put(KEY_SZOVEG, szoveg);
		args.put(KEY_START, kezdet);
		args.put(KEY_END, veg);
		args.put(KEY_HELY, hely);
		args.put(KEY_SURL, surl);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
