package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import hu.renrivik.common.db.DBAdapter;

/**
 * Link table between shops and kategoria_id values. Its table name is public, while most of the
 * other adapters keep theirs private.
 */
public class ShopKategoria extends DBAdapter
{
    public static final String DATABASE_TABLE = "shop_kategoria";
    
    public static final String KEY_ROWID = "id";
    public static final String KEY_ITEM = "kategoria_id";
    public static final String KEY_SHOP = "shop_id";
    
    protected static String DATABASE_CREATE =
        "create table IF NOT EXISTS shop_kategoria (id integer primary key autoincrement, kategoria_id integer not null, shop_id integer not null);";

    public ShopKategoria(Context ctx)
    {
        super(ctx, DATABASE_CREATE);
    }

    /**
     * Create a new ShopKategoria.
     */
    public long insert(int kategoriaid, int shopid)
    {
        ContentValues initialValues = new ContentValues();
        // The parameter named kategoriaid is stored as kategoria_id. Duplicate pairs are not
        // prevented.
        initialValues.put(KEY_ITEM, kategoriaid);
        initialValues.put(KEY_SHOP, shopid);

        return db.insert(DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * Delete a row by unique id.
     */
    public boolean delete(long rowId)
    {
        // Deletes by link row id. It returns true only if a row was removed.
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Empties the table by drop and recreate, which also resets the autoincrement ids. It always
     * returns true.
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
            // The cursor is positioned on the first row, or is empty if there is no match.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Update the row.
     */
    public boolean update(int rowId, int kategoriaid, int shopid)
    {
        ContentValues args = new ContentValues();

        args.put(KEY_ITEM, kategoriaid);
        args.put(KEY_SHOP, shopid);

        // Overwrites both ids of the link row. It returns false when rowId is unknown.
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

}
