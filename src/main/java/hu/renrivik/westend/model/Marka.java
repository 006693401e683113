package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

/**
 * Table adapter for "marka"; the open database handle db and table creation come from DBAdapter,
 * which receives the create statement here.
 */
public class Marka extends DBAdapter
{
    private static final String DATABASE_TABLE = "marka";
    
    public static final String KEY_ROWID = "id";
    public static final String KEY_NEV = "nev";
    
    protected static String DATABASE_CREATE =
        "create table IF NOT EXISTS marka (id integer primary key autoincrement, nev text not null);";

    public Marka(Context ctx)
    {
        super(ctx, DATABASE_CREATE);
    }

    /**
     * Create a new Marka.
     */
    public long insert(int id, String nev)
    {
        ContentValues initialValues = new ContentValues();
        // The caller supplies the id, so inserting an id that already exists fails; insert then
        // returns -1 instead of a new row id.
        initialValues.put(KEY_ROWID, id);
        initialValues.put(KEY_NEV, nev);

        return db.insert(DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * Delete a row by unique id.
     */
    public boolean delete(long rowId)
    {
        // The id is a long and is concatenated into the where clause. The method returns false
        // when no row matched.
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Dropping and recreating the table empties it and also resets the autoincrement counter. It
     * always returns true; a failure surfaces as an exception from execSQL.
     */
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
                KEY_NEV}
        , null, null, null, null, null);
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
        Cursor mCursor =

        db.query(true, DATABASE_TABLE, new String[] {
                KEY_ROWID, 
                KEY_NEV}
        , KEY_ROWID + "=" + rowId, null, null, null, null, null);
        if (mCursor != null) {
            // The cursor is positioned on the first row. On no match it stays empty, so callers
            // must check its count before reading.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Update the row.
     */
    public boolean update(int rowId, String nev)
    {
        ContentValues args = new ContentValues();

        args.put(KEY_NEV, nev);

        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

}
