/*
 * Stores categories, each with a name, a parent reference and an surl, in one SQLite table whose
 * create statement goes to the DBAdapter base constructor. Rows are inserted with ids supplied by
 * the caller and are later found, changed or removed by those ids. The full listing is sorted by
 * name.
 */
package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

public class Kategoria extends DBAdapter{

	/**
	 * The parent column is declared integer and not null, so a parent value must be supplied on
	 * every insert.
	 */
	protected static String DATABASE_CREATE = "create table IF NOT EXISTS kategoria (id integer primary key autoincrement, "
		 + "nev text not null, kategoria_parent integer not null, surl text not null);";
	private static final String DATABASE_TABLE = "kategoria";
	public static final String KEY_NEV = "nev";
	public static final String KEY_PARENT = "kategoria_parent";
	public static final String KEY_SURL = "surl";
	public static final String KEY_ROWID = "id";
	
	public Kategoria(Context ctx){
		super(ctx, DATABASE_CREATE);				
	}
	
	/**
	 * The parent comes in as a String and is stored in the integer column, where SQLite's integer
	 * affinity converts numeric text such as "12" to 12.
	 */
	public long insert(int id, String nev, String parent, String surl) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, id);
		initialValues.put(KEY_NEV, nev);
		initialValues.put(KEY_PARENT, parent);
		initialValues.put(KEY_SURL, surl);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean delete(long rowId) {
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Drops and recreates the table, removing every category; returns true once both statements
	 * have run.
	 */
	public boolean truncate(){
		db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
		db.execSQL(DATABASE_CREATE);
		return true;
	}

	/**
	 * Sorted by name in ascending text order, so callers get categories alphabetically.
	 */
	public Cursor getAll() {
		return db.query(DATABASE_TABLE, new String[] { 
				KEY_ROWID,
				KEY_NEV,
				KEY_PARENT,
				KEY_SURL}, 
				null, null, null, null, KEY_NEV+" ASC");
	}

	/**
	 * Positions on the single matching row; with no match the cursor is empty.
	 */
	public Cursor get(long rowId) throws SQLException {
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID,
				KEY_NEV,
				KEY_PARENT,
				KEY_SURL},
				KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * The parameters fill, in order, the name, parent and surl columns.
	 */
	public boolean update(long rowId, String nev, String parent, String surl){
		// Matches on the long id; returns false when no row has that id.
		ContentValues args = new ContentValues();
		args.put(KEY_NEV, nev);
		args.put(KEY_PARENT, parent);
		args.put(KEY_SURL, surl);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
