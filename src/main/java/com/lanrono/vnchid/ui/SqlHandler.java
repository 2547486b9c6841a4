/*
 * Stores VNC profiles in one SQLite table through SQLiteOpenHelper, and each method opens the
 * database, runs its statement and closes it again. Ids are kept as 1..n in list order: an insert
 * takes the next id, and deleteProfile shifts all higher ids down. This is what lets MainActivity
 * turn a list position plus one into an id.
 */
package com.lanrono.vnchid.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SqlHandler extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "VncProfiles";
	private static final String TABLE_PC = "PC";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_IP = "ipaddress";
	private static final String KEY_PASS = "password";
	private static final String KEY_PORT = "port";
	private static final String KEY_OS = "os";
	private static final String KEY_USERNAME = "username";

	public SqlHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// This column order fixes the cursor indices read in getProfile and getAllProfiles: 0 id,
		// 1 name, 2 username, 3 password, 4 ipaddress, 5 port, 6 os.
		String CREATE_PC_TABLE = "CREATE TABLE " + TABLE_PC + "(" + KEY_ID
				+ " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT," + KEY_USERNAME
				+ " TEXT," + KEY_PASS + " TEXT," + KEY_IP + " TEXT," + KEY_PORT
				+ " NUMBER," + KEY_OS + " NUMBER)";
		db.execSQL(CREATE_PC_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so all stored profiles are lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PC);
		onCreate(db);
	}

	public int addNewProfile(VncProfiles vnc) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, vnc._name);
		values.put(KEY_USERNAME, vnc._username);
		values.put(KEY_PASS, vnc._pass);
		values.put(KEY_IP, vnc._ip);
		values.put(KEY_PORT, vnc._port);
		values.put(KEY_OS, vnc._os);

		// insert returns the new row id, or -1 on error, which ProfileActivity treats as not
		// saved.
		int id = (int) db.insert(TABLE_PC, null, values);
		db.close();

		return id;
	}

	public VncProfiles getProfile(int id) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_PC, new String[] { KEY_ID, KEY_NAME,
				KEY_USERNAME, KEY_PASS, KEY_IP, KEY_PORT, KEY_OS }, KEY_ID
				+ "=?", new String[] { String.valueOf(id) }, null, null, null,
				null);

		if (cursor != null)
			cursor.moveToFirst();

		// Numeric columns are read as strings and parsed. An id with no row leaves the cursor
		// empty, so reading from it throws.
		VncProfiles vnc = new VncProfiles(Integer.parseInt(cursor.getString(0)),
				cursor.getString(1), cursor.getString(2), cursor.getString(3),
				cursor.getString(4), Integer.parseInt(cursor.getString(5)),
				Integer.parseInt(cursor.getString(6)));
		cursor.close();
		db.close();
		return vnc;
	}

	public List<VncProfiles> getAllProfiles() {
		List<VncProfiles> vncList = new ArrayList<VncProfiles>();
		String selectQuery = "SELECT  * FROM " + TABLE_PC;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// moveToFirst is false on an empty table, which gives an empty list.
		if (cursor.moveToFirst()) {
			do {
				VncProfiles vnc = new VncProfiles();
				vnc._id = Integer.parseInt(cursor.getString(0));
				vnc._name = cursor.getString(1);
				vnc._username = cursor.getString(2);
				vnc._pass = cursor.getString(3);
				vnc._ip = cursor.getString(4);
				vnc._port = Integer.parseInt(cursor.getString(5));
				vnc._os = Integer.parseInt(cursor.getString(6));
				vncList.add(vnc);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return vncList;
	}

	public int getProfilesCount() {
		// Counts the rows by fetching every row and taking the cursor size.
		String countQuery = "SELECT  * FROM " + TABLE_PC;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

	public int updateProfile(VncProfiles vnc, int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, vnc._name);
		values.put(KEY_USERNAME, vnc._username);
		values.put(KEY_PASS, vnc._pass);
		values.put(KEY_IP, vnc._ip);
		values.put(KEY_PORT, vnc._port);
		values.put(KEY_OS, vnc._os);

		// Returns the number of rows changed, which is 0 when no row has that id.
		int numrows = db.update(TABLE_PC, values, KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
		db.close();
		return numrows;
	}

	public void deleteProfile(VncProfiles vnc) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_PC, KEY_ID + " = ?",
				new String[] { String.valueOf(vnc._id) });

		// Closes the gap left by the delete: removing id 2 from ids 1 to 4 renumbers 3 to 2 and 4
		// to 3.
		String decrementQuery = "UPDATE " + TABLE_PC + " SET " + KEY_ID + " = "
				+ KEY_ID + " -1 WHERE " + KEY_ID + " > " + vnc._id;
		db.execSQL(decrementQuery);
		db.close();
	}
}
