/*
 * Maps shop rows in a local SQLite table to and from ContentValues and Cursors, using the db
 * handle inherited from DBAdapter, which receives the create statement in the constructor. Writes
 * go through insert, update and the two flag setters. Reads return cursors over the shop table
 * alone or joined by shop_id with the category, keyword and profile link tables. The single-row
 * and joined lookups except getKatInfo move the cursor to its first row before returning it, and
 * the caller owns every returned cursor and must close it.
 */
package hu.renrivik.westend.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import hu.renrivik.common.db.DBAdapter;

public class Shop extends DBAdapter
{
    private static final String DATABASE_TABLE = "shop";
    
    /**
     * Column names used as ContentValues keys and query projections; DATABASE_CREATE spells the
     * same names as literals, so a rename here must be repeated there.
     */
    public static final String KEY_ROWID = "id";
    public static final String KEY_NEV = "nev";
    public static final String KEY_LOGO = "logo";
    public static final String KEY_KEP = "kep";
    public static final String KEY_KAT = "kategoria";
    public static final String KEY_CIM = "cim";
    public static final String KEY_NYITVA = "nyitvatartas";
    public static final String KEY_TEL = "telefonszam";
    public static final String KEY_CEG = "ceg";
    public static final String KEY_URL = "url";
    public static final String KEY_DESC = "desc";
    public static final String KEY_NOTE = "note";
    public static final String KEY_SZEKTOR = "szektor";
    public static final String KEY_SURL = "surl";
    public static final String KEY_COUPON = "coupon";
    public static final String KEY_CARD = "kartya";    
    
    /**
     * coupon and kartya are the only columns with a default (0); every other column is NOT NULL,
     * so insert and update must pass non-null strings for each of them.
     */
    protected static String DATABASE_CREATE =
        "create table IF NOT EXISTS shop (id integer primary key autoincrement, nev text not null, logo text not null, kep text not null, kategoria integer not null, cim text not null, nyitvatartas text not null, telefonszam text not null, ceg text not null, url text not null, desc text not null, note text not null, szektor text not null, surl text not null,coupon integer DEFAULT 0,kartya integer DEFAULT 0);";

    public Shop(Context ctx)
    {
        super(ctx, DATABASE_CREATE);
    }

    /**
     * Create a new Shop.
     */
    public long insert(int id, String nev, String logo, String kep, int kat, String cim, String nyitva, String surl, String tel, String ceg, String url, String desc, String note, String szektor)
    {
        // The caller's id is stored explicitly rather than left to autoincrement, so a duplicate
        // id makes db.insert return -1; coupon and kartya are not set and start at 0.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROWID, id);
        initialValues.put(KEY_NEV, nev);
        initialValues.put(KEY_LOGO, logo);
        initialValues.put(KEY_KEP, kep);
        initialValues.put(KEY_KAT, kat);
        initialValues.put(KEY_CIM, cim);
        initialValues.put(KEY_NYITVA, nyitva);
        initialValues.put(KEY_TEL, tel);
        initialValues.put(KEY_CEG, ceg);
        initialValues.put(KEY_URL, url);
        initialValues.put(KEY_DESC, desc);
        initialValues.put(KEY_NOTE, note);
        initialValues.put(KEY_SZEKTOR, szektor);
        initialValues.put(KEY_SURL, surl);

        return db.insert(DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * Delete a row by unique id.
     */
    public boolean delete(long rowId)
    {
        // Returns true only if a row matched; id is the primary key, so at most one row is
        // removed.
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean truncate()
    {
        // Drops and recreates the table, so it comes back empty with the current schema; failures
        // surface as SQLException from execSQL, which is why the result is always true.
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
        // The projection stops at coupon and leaves out kartya; UPPER makes the order
        // case-insensitive, e.g. 'apple' sorts before 'Banana'. The cursor is returned unmoved.
        return db.query(DATABASE_TABLE, new String[] {
                KEY_ROWID, 
                KEY_NEV,
                KEY_LOGO,
                KEY_KEP,
                KEY_KAT,
                KEY_CIM,
                KEY_NYITVA,
                KEY_TEL,
                KEY_CEG,
                KEY_URL,
                KEY_DESC,
                KEY_NOTE,
                KEY_SZEKTOR,
                KEY_SURL,
                KEY_COUPON}
        , null, null, null, null, "UPPER(" + KEY_NEV + ") ASC");
    }

    public Cursor getAllCoupons()
    {
        // Same projection and ordering as getAll, limited to rows whose coupon is exactly 1, so a
        // stored 2 is excluded.
        return db.query(DATABASE_TABLE, new String[] {
                KEY_ROWID, 
                KEY_NEV,
                KEY_LOGO,
                KEY_KEP,
                KEY_KAT,
                KEY_CIM,
                KEY_NYITVA,
                KEY_TEL,
                KEY_CEG,
                KEY_URL,
                KEY_DESC,
                KEY_NOTE,
                KEY_SZEKTOR,
                KEY_SURL,
                KEY_COUPON}
        , KEY_COUPON + "=" + "1", null, null, null, "UPPER(" + KEY_NEV + ") ASC");
    }    

    public Cursor findLike(String name)
    {
        // Prefix search: 'Ze' is bound as 'Ze%'. SQLite LIKE ignores ASCII case, but the plain
        // ascending order by name puts uppercase names first; % or _ inside name act as wildcards.
        return db.query(DATABASE_TABLE, new String[] {
                KEY_ROWID, 
                KEY_NEV,
                KEY_LOGO,
                KEY_KEP,
                KEY_KAT,
                KEY_CIM,
                KEY_NYITVA,
                KEY_TEL,
                KEY_CEG,
                KEY_URL,
                KEY_DESC,
                KEY_NOTE,
                KEY_SZEKTOR,
                KEY_SURL,
                KEY_COUPON}
        , KEY_NEV + " LIKE ?", new String[] { name + "%" }, null, null, KEY_NEV + " ASC");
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
        // The only shop lookup that also returns kartya. When no row matches, moveToFirst returns
        // false and the cursor is empty, not null.
        Cursor mCursor =

        db.query(true, DATABASE_TABLE, new String[] {
                KEY_ROWID, 
                KEY_NEV,
                KEY_LOGO,
                KEY_KEP,
                KEY_KAT,
                KEY_CIM,
                KEY_NYITVA,
                KEY_TEL,
                KEY_CEG,
                KEY_URL,
                KEY_DESC,
                KEY_NOTE,
                KEY_SZEKTOR,
                KEY_SURL,
                KEY_COUPON,
                KEY_CARD}
        , KEY_ROWID + "=" + rowId, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor getByKat(long katId) throws SQLException
    {        
        // A shop linked to the same category twice appears twice; select * returns the columns of
        // both tables, so two columns are named id.
        Cursor mCursor = db.rawQuery("select * from shop s " +
        		" join shop_kategoria sk on sk.shop_id=s.id " +
        		" where kategoria_id="+katId+" order by nev", null);
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor getByKatCoupon(long katId) throws SQLException
    {        
        // Same join as getByKat, further limited to shops whose coupon is 1.
        Cursor mCursor = db.rawQuery("select * from shop s " +
                " join shop_kategoria sk on sk.shop_id=s.id " +
                " where kategoria_id="+katId+" and s.coupon=1 order by nev", null);
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }    
    
    public Cursor getByKeyword(String kword) throws SQLException
    { 
        // Returns only shop_id, once per shop thanks to distinct, for shops with any keyword
        // containing kword; 'sale' is bound as '%sale%'.
        Cursor mCursor = db.rawQuery("select distinct sksz.shop_id FROM shop s " +
                " join shop_kulcsszo sksz on sksz.shop_id=s.id " +
                " join kulcsszo ksz on ksz.id=sksz.szo_id "+
                "where ksz.nev LIKE ?", new String[] { "%" + kword + "%" });
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }    
    
    public void updateCoupon(long shopid, long state) throws SQLException{
        // state is written verbatim, but the coupon readers treat only 1 as set. rawQuery runs the
        // statement only when the cursor is moved, which is why moveToFirst comes before close.
        Cursor mCursor = db.rawQuery("update shop set coupon=" + state + " where id="+shopid, null);
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        mCursor.close();
    }    
    
    public void updateCard(long shopid, long state) throws SQLException{
        // Same pattern as updateCoupon for kartya, which only get reads back.
        Cursor mCursor = db.rawQuery("update shop set kartya=" + state + " where id="+shopid, null);
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        mCursor.close();
    }
    
    public Cursor getByName(String name) throws SQLException{ 
        // Exact, case-sensitive match with name bound as an argument; the log shows the SQL text,
        // not the value.
        String sql = String.format("select * from %s where %s = ?", DATABASE_TABLE, KEY_NEV);
        Cursor mCursor = db.rawQuery(sql, new String[]{name});
        
        Log.i("rawquery", sql);
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }        

    public Cursor getKatInfo(long rowId) throws SQLException
    { 
        // Links shop_kategoria.kategoria_id to uzletprofil.sid, then uzletprofil.kategoria_id to
        // kategoria.id, exposing the aliases shop, uid, unev, kid and knev. The cursor is returned
        // unmoved, so callers must call moveToFirst or moveToNext before reading.
        Cursor mCursor = db.rawQuery("SELECT s.nev as shop, u.sid as uid, u.nev as unev, k.id as kid, k.nev as knev FROM shop s " +
        		"join shop_kategoria sk on sk.shop_id=s.id " +
        		"join uzletprofil u on u.sid=sk.kategoria_id " +
        		"join kategoria k on k.id=u.kategoria_id " +
        		"where s.id="+rowId, null);
        return mCursor;
    }        
    
    /**
     * Update the row.
     */
    public boolean update(int id, String nev, String logo, String kep, int kat, String cim, String nyitva, String surl, String tel, String ceg, String url, String desc, String note, String szektor)
    {
        // Rewrites every column except id, coupon and kartya, so the two flags survive an update;
        // returns false when no row has that id.
        ContentValues args = new ContentValues();

        args.put(KEY_NEV, nev);
        args.put(KEY_LOGO, logo);
        args.put(KEY_KEP, kep);
        args.put(KEY_KAT, kat);
        args.put(KEY_CIM, cim);
        args.put(KEY_NYITVA, nyitva);
        args.put(KEY_TEL, tel);
        args.put(KEY_CEG, ceg);
        args.put(KEY_URL, url);
        args.put(KEY_DESC, desc);
        args.put(KEY_NOTE, note);
        args.put(KEY_SZEKTOR, szektor);
        args.put(KEY_SURL, surl);        

        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
    }

}
