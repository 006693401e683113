package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

/**
 * Link table pairing kartya_id with shop_id. Row ids are generated here rather than supplied by
 * the caller.
 */
public class ShopBankkartya extends DBAdapter
{
    private static final String DATABASE_TABLE = "shop_kartya";
    
    public static final String KEY_ROWID = "id";
    public static final String KEY_ITEM = "kartya_id";
    public static final String KEY_SHOP = "shop_id";
    
    protected static String DATABASE_CREATE =
        "create table IF NOT EXISTS shop_kartya (id integer primary key autoincrement, kartya_id integer not null, shop_id integer not null);";

    public ShopBankkartya(Context ctx)
    {
        super(ctx, DATABASE_CREATE);
    }

    /**
     * Create a new ShopBankkartya.
     */
    public long insert(int kartyaid, int shopid)
    {
        ContentValues initialValues = new ContentValues();
        // No uniqueness constraint exists, so the same kartya/shop pair can be inserted more than
        // once.
        initialValues.put(KEY_ITEM, kartyaid);
        initialValues.put(KEY_SHOP, shopid);

        return db.insert(DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * Delete a row by unique id.
     */
    public boolean delete(long rowId)
    {
        // Deletes by the generated link id, not by shop or card. The method returns false when
        // nothing matched.
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Drops and recreates the table, which empties it and restarts the autoincrement ids. It
     * always returns true.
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
                KEY_ITEM,
                KEY_SHOP}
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
                KEY_ITEM,
                KEY_SHOP}
        , KEY_ROWID + "=" + rowId, null, null, null, null, null);
        if (mCursor != null) {
            // The cursor is positioned on the first row, or is empty when the id does not exist.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Update the row.
     */
    public boolean update(int rowId, int kartyaid, int shopid)
    {
        ContentValues args = new ContentValues();

        args.put(KEY_ITEM, kartyaid);
        args.put(KEY_SHOP, shopid);

        // Both foreign ids are overwritten. It returns false if rowId matched no row.
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

}
