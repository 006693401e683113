/*
 * Stores coupons, each with a title, a logo, two images, start and end values and an surl, in one
 * SQLite table whose create statement goes to the DBAdapter base constructor. Rows are inserted
 * with ids supplied by the caller and are later read, changed or removed by those ids. The listing
 * applies no filter on the start and end values.
 */
package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

public class Kupon extends DBAdapter {

	/**
	 * Unlike the event table, start and end are declared text here, so they are stored exactly as
	 * the caller formats them.
	 */
	protected static String DATABASE_CREATE = "create table IF NOT EXISTS kupon (id integer primary key autoincrement, "
		 + "cim text not null, logo text not null, kep text not null, kep2 text not null, kezdo_datum text not null, veg_datum text not null, surl text not null);";
	private static final String DATABASE_TABLE = "kupon";
	/**
	 * Despite its name this key points at the cim column, which insert and update fill from the
	 * nev parameter.
	 */
	public static final String KEY_NEV = "cim";
	public static final String KEY_KEP = "kep";
	public static final String KEY_KEP2 = "kep2";
	public static final String KEY_LOGO = "logo";
	public static final String KEY_START = "kezdo_datum";
	public static final String KEY_END = "veg_datum";
	public static final String KEY_SURL = "surl";
	public static final String KEY_ROWID = "id";
	
	public Kupon(Context ctx){
		super(ctx, DATABASE_CREATE);				
	}
	
	/**
	 * Writes the caller's id and seven text fields; a duplicate id conflicts with the primary key.
	 */
	public long insert(int id, String nev, String logo, String kep, String kep2, String kezdet, String veg, String surl) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, id);
		initialValues.put(KEY_NEV, nev);
		initialValues.put(KEY_LOGO, logo);
		initialValues.put(KEY_KEP, kep);
		initialValues.put(KEY_KEP2, kep2);
		initialValues.put(KEY_START, kezdet);
		initialValues.put(KEY_END, veg);
		initialValues.put(KEY_SURL, surl);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean delete(long rowId) {
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Drops and recreates the table, removing all coupons; returns true once both statements have
	 * run.
	 */
	public boolean truncate(){
		db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
		db.execSQL(DATABASE_CREATE);
		return true;
	}

	/**
	 * Returns every coupon, including expired ones, in no set order; any date check is left to the
	 * caller.
	 */
	public Cursor getAll() {
		return db.query(DATABASE_TABLE, new String[] { 
				KEY_ROWID,
				KEY_NEV,
				KEY_LOGO,
				KEY_KEP,
				KEY_KEP2,
				KEY_START,
				KEY_END,
				KEY_SURL}, 
				null, null, null, null, null);
	}

	/**
	 * Moves to the first row so callers can read it at once; with no match the cursor is empty.
	 */
	public Cursor get(long rowId) throws SQLException {
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID,
				KEY_NEV,
				KEY_LOGO,
				KEY_KEP, 
				KEY_KEP2,
				KEY_START,
				KEY_END,
				KEY_SURL},
				KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Replaces all seven data columns of the given id; false when no row matched.
	 */
	public boolean update(int rowId, String nev, String logo, String kep, String kep2, String kezdet, String veg, String surl){
		ContentValues args = new ContentValues();
		args.put(KEY_NEV, nev);
		args.put(KEY_LOGO, logo);
		args.put(KEY_KEP, kep);
		args.put(KEY_KEP2, kep2);
		args.put(KEY_START, kezdet);
		args.put(KEY_END, veg);
		args.put(KEY_SURL, surl);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
