/*
 * Persists the user's saved spas as LocationStub rows in a single SQLite table and reads them
 * back. Each public method opens the database through the helper, does one insert, query or delete
 * and closes it again, so callers hold no connection between calls. addSpaGroup and clearSpaList
 * together let a caller replace the whole saved list.
 */
package com.dalnorio.book4time.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class MySpaDBHandler extends SQLiteOpenHelper {

    /**
     * Raising this version runs onUpgrade, which drops the table, so every saved spa is lost on
     * upgrade.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "mySpaList";

    private static final String TABLE_MY_SPAS = "myspas";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_RANGE = "range";
    private static final String KEY_STREET = "street";
    private static final String KEY_IMAGE = "imageUrl";
    /**
     * Column positions used by getMySpas; SELECT * returns columns in table order, so these must
     * follow the column order in onCreate.
     */
    private static final int INDEX_ID = 0;
    private static final int INDEX_NAME = 1;
    private static final int INDEX_RANGE = 2;
    private static final int INDEX_STREET = 3;
    private static final int INDEX_IMAGE = 4;

    public MySpaDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id has no key or unique constraint, so inserting the same spa twice stores two rows.
        String createTable = "CREATE TABLE " + TABLE_MY_SPAS + "("
                + KEY_ID + " INTEGER," + KEY_NAME + " TEXT," + KEY_RANGE
                + " FLOAT," + KEY_STREET + " TEXT," + KEY_IMAGE + " TEXT" + ")";
        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MY_SPAS);

        // Create tables again
        onCreate(db);
    }

    /**
     * Add to saved list
     *
     * @param spa
     */
    public void addSpa(LocationStub spa) {
        // Each call opens and closes the database, so addSpaGroup pays that cost once per spa.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, spa.getId());
        values.put(KEY_NAME, spa.getName());
        values.put(KEY_RANGE, spa.getRange());
        values.put(KEY_STREET, spa.getStreet());
        values.put(KEY_IMAGE, spa.getImageUrl());

        // Inserting Row
        db.insert(TABLE_MY_SPAS, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Add list of My Spas @param: spaList
     */
    public void addSpaGroup(ArrayList<LocationStub> spaList) {
        // An empty list inserts nothing; rows are added one by one with no transaction, so a
        // failure part way leaves the earlier rows in place.
        for (LocationStub spa : spaList) {
            addSpa(spa);
        }
    }

    /**
     * Return list of My Spas @return: spaList
     */
    public ArrayList<LocationStub> getMySpas() {

        ArrayList<LocationStub> spaList = new ArrayList<LocationStub>();
        String selectQuery = "SELECT * FROM " + TABLE_MY_SPAS;

        // An empty table makes moveToFirst return false, so an empty list is returned rather than
        // null.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to spas list
        if (cursor.moveToFirst()) {
            do {
                LocationStub spa = new LocationStub();

                spa.setId(cursor.getInt(INDEX_ID));
                spa.setName(cursor.getString(INDEX_NAME));
                spa.setRange(cursor.getDouble(INDEX_RANGE));
                spa.setStreet(cursor.getString(INDEX_STREET));
                spa.setImageUrl(cursor.getString(INDEX_IMAGE));

                spaList.add(spa);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return spaList;
    }

    /**
     * Remove from saved list @param: spa ID
     */
    public void deleteSpa(int spaID) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Removes every row whose id matches, duplicates included; an unknown id deletes nothing.
        db.delete(TABLE_MY_SPAS, KEY_ID + " = ?",
                new String[] { String.valueOf(spaID) });
        db.close();
    }

    /**
     * Clear whole list table
     */
    public void clearSpaList() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes all rows but keeps the table.
        db.delete(TABLE_MY_SPAS, null, null);
        db.close();
    }
}
