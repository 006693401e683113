/*
 * Keeps card names in one SQLite table whose create statement goes to the DBAdapter base
 * constructor; every method then works through the inherited db handle and picks rows by their
 * numeric id.
 */
package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

public class Bankkartya extends DBAdapter{

	protected static String DATABASE_CREATE = "create table IF NOT EXISTS bankkartya (id integer primary key autoincrement, "
		 + "nev text not null);";
	private static final String DATABASE_TABLE = "bankkartya";
	public static final String KEY_NEV = "nev";
	public static final String KEY_ROWID = "id";
	
	public Bankkartya(Context ctx){
		super(ctx, DATABASE_CREATE);				
	}
	
	/**
	 * Stores the caller's id explicitly instead of letting autoincrement choose one, so reusing an
	 * existing id conflicts with the primary key.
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
	 * Empties the table by dropping and recreating it from the same create statement; returns true
	 * once both statements have run.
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
	 * Moves to the first row so callers can read columns at once; with no match the cursor is
	 * empty and the false result of moveToFirst is ignored.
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
	 * Rewrites only the name; true when at least one row had the given id.
	 */
	public boolean update(int rowId, String nev){
		ContentValues args = new ContentValues();
		args.put(KEY_NEV, nev);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
