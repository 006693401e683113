package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

/**
 * Link table between shops and brands (marka_id).
 */
public class ShopMarka extends DBAdapter
{
    private static final String DATABASE_TABLE = "shop_marka";
   
    public static final String KEY_ROWID = "id";
    public static final String KEY_ITEM = "marka_id";
    public static final String KEY_SHOP = "shop_id";
    
    protected static String DATABASE_CREATE =
        "create table IF NOT EXISTS shop_marka (id integer primary key autoincrement, marka_id integer not null, shop_id integer not null);";

    public ShopMarka(Context ctx)
    {
        super(ctx, DATABASE_CREATE);
    }

    /**
     * Create a new ShopMarka.
     */
    public long insert(int markaid, int shopid)
    {
        ContentValues initialValues = new ContentValues();
        // The parameter markaid is stored as marka_id. No uniqueness constraint prevents
        // duplicate pairs.
        initialValues.put(KEY_ITEM, markaid);
        initialValues.put(KEY_SHOP, shopid);

        return db.insert(DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * Delete a row by unique id.
     */
    public boolean delete(long rowId)
    {
        // Deletes by link row id. It returns false when nothing matched.
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Drop and recreate empties the table and resets the ids. It always returns true.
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
            // The cursor is positioned on the first row, or is empty when there is no match.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Update the row.
     */
    public boolean update(int rowId, int markaid, int shopid)
    {
        ContentValues args = new ContentValues();

        args.put(KEY_ITEM, markaid);
        args.put(KEY_SHOP, shopid);

        // Replaces both ids. It returns false for an unknown rowId.
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

}
