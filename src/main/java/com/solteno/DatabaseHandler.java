/*
 * Stores booking rows in the SQLite table "booking" of database bookingManager. addStatus always
 * appends a row, updateStatus rewrites every existing row with the given values or inserts one
 * when the table is empty, and getStatus reads the status of the row with the highest id. Each
 * call opens the database through the helper, so no call order is needed beyond the context passed
 * in at construction.
 */
package com.solteno;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the booking status ("true" while an order is running) in one table. The newest row
 * holds the current status.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run, which drops the table, so all stored rows are lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "bookingManager";

    private static final String TABLE_BOOKING = "booking";

    /**
     * AUTOINCREMENT keeps ids rising, so the newest row has the highest id, which the ordering in
     * getStatus depends on.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_STATUS = "status";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_BOOKING + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_EMAIL + " TEXT, " + KEY_PASSWORD + " TEXT, " + KEY_STATUS + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKING);
        onCreate(db);
    }

    /**
     * Appends without looking at existing rows, so two calls leave two rows and getStatus reports
     * the later one.
     */
    public void addStatus(Booking booking) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_EMAIL, booking.getEmail());
        values.put(KEY_PASSWORD, booking.getPassword());
        values.put(KEY_STATUS, booking.getStatus());
        db.insert(TABLE_BOOKING, null, values);
    }

    /**
     * Inserts the first row; later calls overwrite every row, so the newest one carries the
     * status too.
     */
    public void updateStatus(String email, String password, String status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_EMAIL, email);
        values.put(KEY_PASSWORD, password);
        values.put(KEY_STATUS, status);
        // A null where clause makes update touch every row and return how many it changed; 0
        // happens only on an empty table.
        if (db.update(TABLE_BOOKING, values, null, null) == 0) {
            db.insert(TABLE_BOOKING, null, values);
        }
    }

    /**
     * Status of the newest row, "false" when there is none.
     */
    public String getStatus() {
        String status = "false";
        // Ordering by id descending with limit "1" fetches only the newest row; a null status in
        // it keeps the "false" default.
        Cursor cursor = getReadableDatabase().query(TABLE_BOOKING, new String[] { KEY_STATUS },
                null, null, null, null, KEY_ID + " DESC", "1");
        if (cursor.moveToFirst() && cursor.getString(0) != null) {
            status = cursor.getString(0);
        }
        // Only the cursor is closed; the database stays open and is held by the helper.
        cursor.close();
        return status;
    }
}
