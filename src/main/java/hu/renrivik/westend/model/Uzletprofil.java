package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

/**
 * Each row has a generated id plus an external sid. delete and get look rows up by sid, while
 * update uses id.
 */
public class Uzletprofil extends DBAdapter
{
    private static final String DATABASE_TABLE = "uzletprofil";
    
    public static final String KEY_ROWID = "id";
    public static final String KEY_NEV = "nev";
    public static final String KEY_PARENT = "kategoria_id";
    public static final String KEY_SUBID = "sid";
    
    protected static String DATABASE_CREATE =
        "create table IF NOT EXISTS uzletprofil (id integer primary key autoincrement, sid integer not null, nev text not null, kategoria_id integer not null);";

    public Uzletprofil(Context ctx)
    {
        super(ctx, DATABASE_CREATE);
    }

    /**
     * Create a new Uzletprofil.
     */
    public long insert(int id, String nev, String parent)
    {
        ContentValues initialValues = new ContentValues();
        // The id argument goes into sid, not into the primary key.
        initialValues.put(KEY_SUBID, id);
        initialValues.put(KEY_NEV, nev);
        // parent is a String put into an integer column, so SQLite stores a numeric string as an
        // integer by type affinity.
        initialValues.put(KEY_PARENT, parent);

        return db.insert(DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * Delete a row by unique id.
     */
    public boolean delete(long rowId)
    {
        // Deletes every row whose sid matches, which can be more than one because sid is not
        // unique.
        return db.delete(DATABASE_TABLE, KEY_SUBID + "=" + rowId, null) > 0;
    }
    
    public boolean truncate()
    {
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        db.execSQL(DATABASE_CREATE);        
        
        return true;
    }

    /**
     * Return a Cursor over the list of all things in the database.
     * 
     * @return Cursor over all rows
     */
    public Cursor getAll()
    {
        return db.query(DATABASE_TABLE, new String[] {
                KEY_ROWID, 
                KEY_SUBID,
                KEY_NEV,
                KEY_PARENT}
        , null, null, null, null, KEY_NEV+" ASC");
    }

    /**
     * Return a Cursor positioned at the row that matches the given unique id.
     * 
     * @param rowId id of row to retrieve.
     * @return Cursor positioned to the desired row, if found.
     * @throws SQLException if the query fails.
     */
    public Cursor get(long rowId) throws SQLException
    {
        // Looks up by sid. Because of distinct, this returns one row per distinct combination of
        // the four columns.
        Cursor mCursor =

        db.query(true, DATABASE_TABLE, new String[] {
                KEY_ROWID, 
                KEY_SUBID,
                KEY_NEV,
                KEY_PARENT}
        , KEY_SUBID + "=" + rowId, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Returns the rows belonging to one kategoria_id, sorted by name. The cursor is empty if there
     * are none.
     */
    public Cursor getForParent(long rowId) throws SQLException
    {
        Cursor mCursor =

        db.query(true, DATABASE_TABLE, new String[] {
                KEY_ROWID, 
                KEY_SUBID,
                KEY_NEV,
                KEY_PARENT}
        , KEY_PARENT + "=" + rowId, null, null, null, KEY_NEV + " ASC", null);
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }    

    /**
     * Update the row.
     */
    public boolean update(long rowId, String nev, String parent, String unused)
    {
        ContentValues args = new ContentValues();

        args.put(KEY_NEV, nev);
        args.put(KEY_PARENT, parent);

        // Matches on the primary key id, not on sid as delete and get do.
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

}
