/*
 * Wraps the app's SQLite database, which holds a Gears table of installed gears and a Messages
 * table. open must run before any other method, since it creates the helper and the writable
 * handle that every query uses; close releases them.
 */
package com.elrovex.gearbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper {

	private static final String TAG = "GearboxDbAdapter";
	private static final String DATABASE_NAME = "gearbox";
	private static final int DATABASE_VERSION = 1;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// gearid is UNIQUE, so inserting a second row with the same gearid fails and
			// SQLiteDatabase.insert returns -1 instead of a row id; name may not be null.
			db.execSQL("CREATE TABLE Gears "
					+ "(_id INTEGER PRIMARY KEY, "
					+ "gearid TEXT UNIQUE, "
					+ "onlineid TEXT, "
					+ "name TEXT NOT NULL, "
					+ "version INTEGER, "
					+ "regex TEXT, "
					+ "description TEXT);");
			db.execSQL("CREATE TABLE Messages "
					+ "(_id INTEGER PRIMARY KEY, "
					+ "bodyout TEXT, "
					+ "stage TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS Gears;");
			db.execSQL("DROP TABLE IF EXISTS Messages;");
			onCreate(db);
		}
	}

	private final Context mCtx;
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	
	public DbHelper(Context ctx) {
		this.mCtx = ctx;
	}
	
	public DbHelper open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;		
	}
	
	public void close() {
		mDbHelper.close();
	}
	
	/**
	 * Writes the same columns as addCog; the version string goes into an INTEGER column, where
	 * SQLite stores numeric text as a number.
	 */
	public void insertOldCog(String gearid, String onlineid, String name,
			String version, String regex, String description) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("gearid", gearid);
		initialValues.put("onlineid", onlineid);
		initialValues.put("name", name);
		initialValues.put("regex", regex);
		initialValues.put("description", description);
		initialValues.put("version", version);
		mDb.insert("Gears", null, initialValues);
	}
	
	public void addCog(String gearid, String onlineid, String name, String version,
			String regex, String description) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("onlineid", onlineid);
		initialValues.put("name", name);
		initialValues.put("regex", regex);
		initialValues.put("description", description);
		initialValues.put("version", version);
		initialValues.put("gearid", gearid);
		mDb.insert("Gears", null, initialValues);
	}

	/**
	 * Removes every gear row and leaves Messages untouched; VACUUM then rebuilds the database file
	 * to give the freed pages back.
	 */
	public void empty() {
		mDb.delete("Gears", null, null);
		mDb.execSQL("VACUUM");
	}
	
	/**
	 * Looks up by the row _id, not by gearid, and returns at most one row.
	 */
	public Cursor fetchGear(String _id) {
		return mDb.query("Gears", null, "_id=?", new String[] { _id }, null, null, null, "1");
	}
	
	public Cursor fetchGears() {
		return mDb.query("Gears", null, null, null, null, null, null);
	}

	/**
	 * Matches on gearid and leaves onlineid and version unchanged; true means at least one row
	 * changed.
	 */
	public boolean updateGear(String gearid, String name, String regex, String description) {
		ContentValues args = new ContentValues();
		args.put("name", name);
		args.put("regex", regex);
		args.put("description", description);
		return mDb.update("Gears", args, "gearid=?", new String[] { gearid }) > 0;
	}
	
	/**
	 * Returns the oldest message first, ordered by _id ascending and limited to one row.
	 */
	public Cursor fetchNextMessage() {
		return mDb.query("Messages", null, null, null, null, null, "_id ASC" , "1");
	}
	
	public boolean deleteCog(String _id) {
		return mDb.delete("Gears", "_id=?", new String[] { _id }) > 0;
	}
	
	/**
	 * Sets bodyout on an existing message row and never creates one, so an unknown _id returns
	 * false.
	 */
	public boolean insertBodyOut(String _id, String bodyOut) {
		ContentValues args = new ContentValues();
		args.put("bodyout", bodyOut);
		return mDb.update("Messages", args, "_id=?", new String[] { _id }) > 0;
	}

	public boolean updateStage(String _id, String stage) {
		ContentValues args = new ContentValues();
		args.put("stage", stage);
		return mDb.update("Messages", args, "_id=?", new String[] { _id }) > 0;
	}
	
}
