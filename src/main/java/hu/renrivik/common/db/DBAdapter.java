/*
 * Wraps one SQLite database whose connection is held in a static field, so every adapter instance
 * shares it. Each adapter carries its own statement, which open() runs on every call; the helper's
 * onCreate stays empty. open(dbref) can instead adopt a connection taken from getDbref() without
 * running the statement. beginTransaction and endTransaction pair up through each instance's
 * inTransaction flag.
 */
package hu.renrivik.common.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {
	private static final String TAG = "DBAdapter";

	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "renrivik";

	private static final String DATABASE_TABLE = "tbl";

	/**
	 * Shared across all instances; open(dbref) with a non-null argument replaces it for every
	 * adapter.
	 */
	protected static SQLiteDatabase db;

	/**
	 * Per instance, so a second adapter on the same connection does not see this flag.
	 */
	public boolean inTransaction = false;

	private String DB_CREATE = "";

	private final Context context;

	private DatabaseHelper DBHelper;

	public DBAdapter(Context ctx, String CREATE) {
		this.context = ctx;
		this.DB_CREATE = CREATE;
		DBHelper = new DatabaseHelper(context, CREATE);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		private String DATABASE_CREATE = "";

		DatabaseHelper(Context context, String CREATE) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

			DATABASE_CREATE = CREATE;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The schema is created in DBAdapter.open()
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}

	public DBAdapter open() throws SQLException {
		if (db == null || !db.isOpen()) {
			db = DBHelper.getWritableDatabase();
		}
		// Runs on every open, so the statement must succeed when repeated, or open() throws.
		db.execSQL(DB_CREATE);
		return this;
	}

	public DBAdapter open(SQLiteDatabase dbref) throws SQLException {
		if (dbref == null) {
			if (db == null || !db.isOpen()) {
				db = DBHelper.getWritableDatabase();
			}
		} else {
			db = dbref;
		}
		return this;
	}

	public SQLiteDatabase getDbref() {
		return db;
	}

	public void close() {
		// Closes the helper's database, which is the shared connection other adapters use.
		DBHelper.close();
	}

	public void beginTransaction(String tag) {
		if (db != null) {
			if (!inTransaction) {
				try {
					db.beginTransaction();
					inTransaction = true;
				} catch (Exception e) {
				}
			}
		}
	}

	public void endTransaction(String tag) {
		if (db != null) {
			if (inTransaction) {
				try {
					// Always marks success before ending, so these calls never roll back.
					db.setTransactionSuccessful();
					db.endTransaction();
					inTransaction = false;
				} catch (Exception e) {
				}
			}
		}
	}
}
