/*
 * Stores one encoded string per text Id in the ApplicationData table and reads it back. save
 * replaces any earlier value under the same Id, and load returns the decoded string or null.
 */
package com.prilavik.one.viewmodel.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prilavik.one.util.Logger;

public class ApplicationDataDao extends BaseDao {

    public void save(String id, String data) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

        try {
            // Null or empty data, or a codec failure, gives null bytes here.
            byte[] jsonData = this.encode(data);

            ContentValues values = new ContentValues();
            values.put("Id", id);
            values.put("Data", jsonData);

            db.insertWithOnConflict(this.getTableName(), "Id", values, SQLiteDatabase.CONFLICT_REPLACE);

        } catch(Exception exc) {
            // If logging the first message throws, the second exception's message is logged
            // instead.
            try {
                Logger.warn(exc.getMessage());
            } catch (Exception ex) {
                Logger.warn(ex.getMessage());
            }
        }
    }

    public String load(String id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

        String[] projection = {
            "Data"
        };
        String selection = "Id = ?";
        // The id is bound as a query argument rather than joined into the SQL text.
        String[] selectionArgs = {id};

        String jsonString = null;
        Cursor cursor = null;
        try {
            cursor = db.query(this.getTableName(), projection, selection, selectionArgs, null, null, null);
            // With no matching row, or when decoding fails, jsonString stays null. The finally
            // block closes the cursor even if the query throws.
            if (cursor.moveToFirst()) {
                jsonString = this.decode(cursor.getBlob(cursor.getColumnIndexOrThrow("Data")));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return jsonString;
    }

    @Override
    protected String getTableName() {
        return "ApplicationData";
    }

}
