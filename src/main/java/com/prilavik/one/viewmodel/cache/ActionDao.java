/*
 * Keeps queued actions in the Action table, each stored as an integer id, a URL and an encoded
 * JSON body. save writes one row, getAll reads every row back as ActionRecord objects with decoded
 * bodies, and deleteByIds removes the given rows. Write failures are only logged as warnings,
 * while read failures in getAll reach the caller.
 */
package com.prilavik.one.viewmodel.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.prilavik.one.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ActionDao extends BaseDao {

    public void save(int id, String url, String actionJson) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

        try {
            // A null or empty body skips encode and is stored as null.
            byte[] action = actionJson == null || actionJson.isEmpty() ? null : this.encode(actionJson);

            ContentValues values = new ContentValues();
            values.put("Id", id);
            values.put("Url", url);
            values.put("Action", action);

            // CONFLICT_REPLACE means a second save with the same id overwrites both the url and
            // the action.
            db.insertWithOnConflict(this.getTableName(), "Id", values, SQLiteDatabase.CONFLICT_REPLACE);

        } catch(Exception exc) {
            Logger.warn(exc.getMessage());
        }
    }

    public List<ActionRecord> getAll() {
        List<ActionRecord> res = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

        String[] projection = {
            "Id",
            "Url",
            "Action"
        };

        Cursor cursor = null;
        try {
            // With no selection or order, every row is returned in whatever order the query
            // yields. A query exception propagates to the caller, but the finally block still
            // closes the cursor.
            cursor = db.query(this.getTableName(), projection, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("Id"));
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("Url"));
                    // decode returns null for an empty blob or when decoding fails, so rec.action
                    // may be null.
                    String actionJson = this.decode(cursor.getBlob(cursor.getColumnIndexOrThrow("Action")));
                    ActionRecord rec = new ActionRecord();
                    rec.id = id;
                    rec.url = url;
                    rec.action = actionJson;
                    res.add(rec);
                    cursor.moveToNext();
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;
    }

    public void deleteByIds(List<Integer> ids) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

        try {
            // The ids are joined straight into the statement: [3, 7] becomes "DELETE FROM Action
            // WHERE Id IN (3, 7);".
            db.execSQL(String.format("DELETE FROM %s WHERE Id IN (%s);", this.getTableName(), TextUtils.join(", ", ids)));
        } catch(Exception exc) {
            Logger.warn(exc.getMessage());
        }
    }

    @Override
    protected String getTableName() {
        return "Action";
    }

    /**
     * An inner class, so each record belongs to the ActionDao instance that created it in getAll.
     */
    public class ActionRecord {
        public int id;
        public String url;
        public String action;
    }
}
