/*
 * Stores keywords in a one-column SQLite table whose create statement goes to the DBAdapter base
 * constructor. Rows are inserted with ids supplied by the caller and are later found, changed or
 * removed by those ids through the inherited db handle.
 */
package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

public class Kulcsszo extends DBAdapter{

	protected static String DATABASE_CREATE = "create table IF NOT EXISTS kulcsszo (id integer primary key autoincrement, "
		 + "nev text not null);";
	/**
	 * Public, unlike the table name in the sibling model classes, so other code can refer to this
	 * table by name.
	 */
	public static final String DATABASE_TABLE = "kulcsszo";
	public static final String KEY_NEV = "nev";
	public static final String KEY_ROWID = "id";
	
	public Kulcsszo(Context ctx){
		super(ctx, DATABASE_CREATE);				
	}
	
	/**
	 * Stores the caller's id, overriding autoincrement; an existing id conflicts with the primary
	 * key.
	 */
	public long insert(int id, String nev) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, id);
		initialValues.put(KEY_NEV, nev);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean delete(long rowId) {
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Drops and recreates the table; returns true once both statements have run.
	 */
	public boolean truncate(){
		db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
		db.execSQL(DATABASE_CREATE);
		return true;
	}

	public Cursor getAll() {
		return db.query(DATABASE_TABLE, new String[] { 
				KEY_ROWID,
				KEY_NEV}, 
				null, null, null, null, null);
	}

	/**
	 * Moves to the first row so it can be read directly; an unknown id yields an empty cursor.
	 */
	public Cursor get(long rowId) throws SQLException {
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID,
				KEY_NEV},
				KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Changes only the name; true when at least one row matched.
	 */
	public boolean update(int rowId, String nev){
		ContentValues args = new ContentValues();
		args.put(KEY_NEV, nev);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
