/*
 * Stores info entries, each with a title, a lead and a body, in one SQLite table whose create
 * statement goes to the DBAdapter base constructor. Rows are inserted with ids supplied by the
 * caller and are later found, changed or removed by those ids through the inherited db handle.
 */
package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

public class Info extends DBAdapter{

	protected static String DATABASE_CREATE = "create table IF NOT EXISTS infok (id integer primary key autoincrement, "
		 + "cim text not null, lead text not null, szoveg text not null);";
	private static final String DATABASE_TABLE = "infok";
	public static final String KEY_CIM = "cim";
	public static final String KEY_LEAD = "lead";
	public static final String KEY_SZOVEG = "szoveg";
	public static final String KEY_ROWID = "id";
	
	public Info(Context ctx){
		super(ctx, DATABASE_CREATE);				
	}
	
	/**
	 * Uses the caller's id rather than autoincrement; a repeated id conflicts with the primary
	 * key.
	 */
	public long insert(int id, String cim, String lead, String szoveg) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, id);
		initialValues.put(KEY_CIM, cim);
		initialValues.put(KEY_LEAD, lead);
		initialValues.put(KEY_SZOVEG, szoveg);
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
	 * No filter and no ORDER BY, so the row order is whatever SQLite produces.
	 */
	public Cursor getAll() {
		return db.query(DATABASE_TABLE, new String[] { 
				KEY_ROWID,
				KEY_CIM,
				KEY_LEAD, 
				KEY_SZOVEG}, 
				null, null, null, null, null);
	}

	/**
	 * Moves to the first row so columns can be read at once; an unknown id leaves the cursor
	 * empty.
	 */
	public Cursor get(long rowId) throws SQLException {
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID,
				KEY_CIM,
				KEY_LEAD,
				KEY_SZOVEG},
				KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Replaces the title, lead and body; true when the id matched a row.
	 */
	public boolean update(int rowId, String cim, String lead, String szoveg){
		ContentValues args = new ContentValues();
		args.put(KEY_CIM, cim);
		args.put(KEY_LEAD, lead);
		args.put(KEY_SZOVEG, szoveg);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
