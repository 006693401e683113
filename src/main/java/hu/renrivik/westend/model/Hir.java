/*
 * Stores news items, each with a date and an integer category, in one SQLite table whose create
 * statement goes to the DBAdapter base constructor. Rows are inserted with ids supplied by the
 * caller and are later found, changed or removed by that id. All reads that return several items
 * put the newest date first, and one of them returns only the three newest.
 */
package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

public class Hir extends DBAdapter{

	protected static String DATABASE_CREATE = "create table IF NOT EXISTS hirek (id integer primary key autoincrement, "
		 + "cim text not null, kep text not null, lead text not null, szoveg text not null, datum datetime not null, kategoria integer not null, surl text not null);";
	private static final String DATABASE_TABLE = "hirek";
	public static final String KEY_CIM = "cim";
	public static final String KEY_KEP = "kep";
	public static final String KEY_LEAD = "lead";
	public static final String KEY_SZOVEG = "szoveg";
	public static final String KEY_DATUM = "datum";
	public static final String KEY_KAT = "kategoria";
	public static final String KEY_SURL = "surl";
	public static final String KEY_ROWID = "id";
	
	public Hir(Context ctx){
		super(ctx, DATABASE_CREATE);				
	}
	
	/**
	 * Writes the caller's id, title, image, lead, body, date, category number and surl; an id that
	 * is already present conflicts with the primary key.
	 */
	public long insert(int id, String cim, String kep, String lead, String szoveg, String datum, int kat, String surl) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, id);
		initialValues.put(KEY_CIM, cim);
		initialValues.put(KEY_KEP, kep);
		initialValues.put(KEY_LEAD, lead);
		initialValues.put(KEY_SZOVEG, szoveg);
		initialValues.put(KEY_DATUM, datum);
		initialValues.put(KEY_KAT, kat);
		initialValues.put(KEY_SURL, surl);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean delete(long rowId) {
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Drops and recreates the table, removing all news; returns true once both statements have
	 * run.
	 */
	public boolean truncate(){
		db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
		db.execSQL(DATABASE_CREATE);
		return true;
	}

	/**
	 * Orders by the date column descending, so the newest items come first when dates sort
	 * correctly as stored.
	 */
	public Cursor getAll() {
		return db.query(DATABASE_TABLE, new String[] { 
				KEY_ROWID,
				KEY_CIM,
				KEY_KEP,
				KEY_LEAD, 
				KEY_SZOVEG,
				KEY_DATUM, 
				KEY_KAT,
				KEY_SURL}, 
				null, null, null, null, KEY_DATUM + " DESC");
	}
	
	/**
	 * Same order as getAll but limited to 3 rows; with fewer rows stored it returns what exists,
	 * and with none the cursor is empty and not positioned.
	 */
	public Cursor getTop3() throws SQLException {
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID,
				KEY_CIM, 
				KEY_KEP, 
				KEY_LEAD, 
				KEY_SZOVEG, 
				KEY_DATUM, 
				KEY_KAT, 
				KEY_SURL},
				null, null, null, null, KEY_DATUM + " DESC", "3");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Fetches one item by id and moves to its row so callers can read it directly.
	 */
	public Cursor get(long rowId) throws SQLException {
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID,
				KEY_CIM, 
				KEY_KEP, 
				KEY_LEAD, 
				KEY_SZOVEG, 
				KEY_DATUM, 
				KEY_KAT, 
				KEY_SURL},
				KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Overwrites all columns of the given id; false when no row has that id.
	 */
	public boolean update(int rowId, String cim, String kep, String lead, String szoveg, String datum, int kat, String surl){
		ContentValues args = new ContentValues();
		args.put(KEY_CIM, cim);
		args.put(KEY_KEP, kep);
		args.put(KEY_LEAD, lead);
		args.put(KEY_SZOVEG, szoveg);
		args.put(KEY_DATUM, datum);
		args.put(KEY_KAT, kat);
		args.put(KEY_SURL, surl);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
