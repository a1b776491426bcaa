/*
 * Stores signal log records and plain SMS strings in a local SQLite database with two tables. The
 * schema is built once in onCreate, and a version change makes onUpgrade drop both tables and
 * rebuild them, losing every stored row. createSignal maps each field of an AllSignalModel into
 * one row keyed by its time value. getAllSignals maps the rows back, and deleteSignals removes a
 * row by that same time key. The SMS table holds one text column, written by createSMS, read by
 * getAllSMS and emptied by deleteSmsTable.
 */
package com.quameren.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quameren.model.AllSignalModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * SQLite database handler to save signals
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // Logcat tag
    private static final String LOG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    private final Context contextDb;

    // Database Name
    private static final String DATABASE_NAME = "Orbis";

    // Table Names
    private static final String TABLE_SIGNALS = "tags";
    /**
     * Table for SMS strings; it has no key column, so duplicate strings become separate rows.
     */
    private static final String TABLE_SMS_SIGNAL = "sms";


    // Common column names
    private static final String KEY_ID = "id";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_STATUS = "status";


    //Column names
    private static final String KEY_DATE = "date";
    /**
     * Column "time" is the primary key of the signal table, so a second signal with an equal time
     * value is rejected on insert.
     */
    private static final String KEY_DB_TIME = "time";
    private static final String KEY_IEMI = "imei";
    private static final String KEY_PHONE_NUMBER = "phone_number";
    private static final String KEY_MESSAGE_TYPE = "message_type";

    /**
     * Every signal column is declared TEXT, so coordinates, interval and speed are stored and
     * compared as strings, not numbers.
     */
    private static final String KEY_CURRENT_LAT = "current_lat";
    private static final String KEY_CURRENT_LNG = "current_lng";
    private static final String KEY_INTERVAL = "interval";
    private static final String KEY_SPEED = "speed";

    private static final String KEY_POST_DATE_TIME = "post_date_time";
    private static final String KEY_POST_TYPE = "post_type";
    private static final String KEY_STATUS_TYPE = "status_type";
    private static final String KEY_SMS_NAME = "smsname";


    // Table Create Statements
    // Signals table create statement
    private static final String CREATE_TABLE_SIGNAL ="CREATE TABLE " + TABLE_SIGNALS + "("
            + KEY_DATE + " TEXT," + KEY_DB_TIME + " TEXT PRIMARY KEY," + KEY_IEMI + " TEXT," + KEY_PHONE_NUMBER + " TEXT," + KEY_MESSAGE_TYPE + " TEXT,"
            + KEY_CURRENT_LAT + " TEXT," + KEY_CURRENT_LNG + " TEXT," + KEY_POST_DATE_TIME + " TEXT," + KEY_POST_TYPE + "  TEXT  ,"
            + KEY_STATUS_TYPE + "  TEXT  ," + KEY_INTERVAL + " TEXT,"  + KEY_SPEED + " TEXT" +")";

    private static final String CREATE_SMS_SIGNAL ="CREATE TABLE " + TABLE_SMS_SIGNAL + "("
            + KEY_SMS_NAME + " TEXT"+")";

    public DatabaseHelper(Context context) {
        // Raising DATABASE_VERSION later makes the superclass call onUpgrade, which wipes both
        // tables.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.contextDb=context;
    }

    /**
     * Runs only when the database file does not exist yet, creating both tables in one pass.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TABLE_SIGNAL);
        db.execSQL(CREATE_SMS_SIGNAL);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SIGNALS);
        // Both tables are dropped first, because CREATE TABLE in onCreate fails if the table still
        // exists.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SMS_SIGNAL);

        // Create new table
        onCreate(db);
    }



    /**
     * Storing Signal Logs into database
     */
    public long createSignal(AllSignalModel allSignalModel) {
        // Opens the database, or creates it and runs onCreate on first use.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_DATE, allSignalModel.getDate());
        values.put(KEY_IEMI, allSignalModel.getImei());
        values.put(KEY_PHONE_NUMBER, allSignalModel.getNumber());
        values.put(KEY_MESSAGE_TYPE, allSignalModel.getMessageType());
        values.put(KEY_CURRENT_LAT, allSignalModel.getCurrentLat());

        values.put(KEY_CURRENT_LNG, allSignalModel.getCurrentLng());
        values.put(KEY_POST_DATE_TIME, allSignalModel.getPostDateTime());

        values.put(KEY_POST_TYPE, allSignalModel.getPostType());
        values.put(KEY_STATUS_TYPE, allSignalModel.getStatusType());
        values.put(KEY_INTERVAL, allSignalModel.getInterval());

        values.put(KEY_SPEED, allSignalModel.getSpeed());

        // The time value is the row key; deleteSignals later matches rows on it.
        values.put(KEY_DB_TIME, allSignalModel.getTime());

        // insert row
        long tag_id = db.insert(TABLE_SIGNALS, null, values);

        // The new row id, or -1 if the insert failed, for example when a row with the same time
        // already exists.
        return tag_id;
    }

    /**
     * Storing an SMS entry into database
     */
    public long createSMS(String stringList) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The string is stored as given; no check is made for an equal entry.
        values.put(KEY_SMS_NAME, stringList);

        // insert row
        long tag_id = db.insert(TABLE_SMS_SIGNAL, null, values);

        return tag_id;
    }


    /**
     * Getting all stored signal logs
     */
    public List<AllSignalModel> getAllSignals() {
        List<AllSignalModel> tags = new ArrayList<AllSignalModel>();

        String selectQuery = "SELECT  * FROM "
                + TABLE_SIGNALS;

        // Logs the query text at error level on every call.
        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            Cursor c = db.rawQuery(selectQuery, null);


            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                // A do-while is used because moveToFirst already placed the cursor on the first
                // row; an empty table skips the loop and returns an empty list.
                do {
                    AllSignalModel t = new AllSignalModel();

                    // Columns are found by name, so the column order in the create statement does
                    // not affect this mapping.
                    t.setDate(c.getString(c.getColumnIndex(KEY_DATE)));
                    t.setImei(c.getString(c.getColumnIndex(KEY_IEMI)));
                    t.setNumber(c.getString(c.getColumnIndex(KEY_PHONE_NUMBER)));
                    t.setMessageType(c.getString(c.getColumnIndex(KEY_MESSAGE_TYPE)));

                    t.setCurrentLat(c.getString(c.getColumnIndex(KEY_CURRENT_LAT)));
                    t.setCurrentLng(c.getString(c.getColumnIndex(KEY_CURRENT_LNG)));

                    t.setPostDateTime(c.getString(c.getColumnIndex(KEY_POST_DATE_TIME)));

                    t.setPostType(c.getString(c.getColumnIndex(KEY_POST_TYPE)));
                    t.setStatusType(c.getString(c.getColumnIndex(KEY_STATUS_TYPE)));

                    t.setInterval(c.getString(c.getColumnIndex(KEY_INTERVAL)));
                    t.setSpeed(c.getString(c.getColumnIndex(KEY_SPEED)));

                    // The time is read back so the caller can pass it to deleteSignals to remove
                    // this row.
                    t.setTime(c.getString(c.getColumnIndex(KEY_DB_TIME)));

                    tags.add(t);

                } while (c.moveToNext());
            }
        }
        return tags;
    }

    public List<String> getAllSMS() {
        List<String> tags = new ArrayList<String>();

        String selectQuery = "SELECT  * FROM "
                + TABLE_SMS_SIGNAL;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            Cursor c = db.rawQuery(selectQuery, null);


            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {

                    // Each row contributes its single smsname value, in the order the query
                    // returns the rows.
                    tags.add(c.getString(c.getColumnIndex(KEY_SMS_NAME)));


                } while (c.moveToNext());
            }
        }
        return tags;
    }


    /**
     * Opens the database for a signal log update; no row is changed and 0 is returned
     */
    public int updateSignals(AllSignalModel tag) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        return 0;
    }

    /**
     * Deleting a Signal log
     */
    public void deleteSignals(String tag) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Removes at most one row, since time is the primary key. For example,
        // deleteSignals("10:15:30") removes the row whose time is "10:15:30", and deletes nothing
        // if no row matches.
        db.delete(TABLE_SIGNALS, KEY_DB_TIME + " = ?",
                new String[]{String.valueOf(tag)});
    }

    // closing database
    public void closeDB() {
        // Opens the handle if it is not open yet, then closes it; the isOpen check avoids closing
        // an already closed handle.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * get datetime
     */
    private String getDateTime() {
        // Pattern gives a 24-hour timestamp with year, month and day first, then hours, minutes
        // and seconds, formatted in the device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public void deleteAll() {
        final SQLiteDatabase db = getWritableDatabase();

        // Removes all rows but keeps the table, so createSignal can insert again without
        // recreating the schema.
        db.execSQL("delete from " + TABLE_SIGNALS );
        // Closes the shared handle; the next helper call reopens it through getWritableDatabase or
        // getReadableDatabase.
        db.close();
    }
    public void deleteSmsTable(){
        final SQLiteDatabase db = getWritableDatabase();

        // Clears every stored SMS string while keeping the table, then closes the handle like
        // deleteAll.
        db.execSQL("delete from " + TABLE_SMS_SIGNAL);
        db.close();
    }
}
