/*
 * Caches a card list in the Card table, one encoded row per card Id. saveAll clears the table and
 * inserts every card from a {"List": [...]} document. loadAll joins the Action table to flag cards
 * that have a queued action, then returns the same {"List": [...]} shape. Errors are logged rather
 * than thrown.
 */
package com.prilavik.one.viewmodel.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prilavik.one.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardDao extends BaseDao {

    public void saveAll(String json) {
        try {
            // clear runs before the JSON is parsed and outside the transaction. Invalid input
            // therefore still leaves the table empty.
            this.clear();

            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

            JSONObject cardList = new JSONObject(json);
            JSONArray cards = cardList.getJSONArray("List");

            try {
                db.beginTransaction();

                for (int i = 0; i < cards.length(); i++) {
                    JSONObject card = cards.getJSONObject(i);
                    String id = card.getString("Id");
                    byte[] jsonData = this.encode(card.toString());

                    ContentValues values = new ContentValues();
                    values.put("Id", id);
                    values.put("JsonData", jsonData);

                    db.insertWithOnConflict(this.getTableName(), "Id", values, SQLiteDatabase.CONFLICT_REPLACE);
                }

                // Without this mark, endTransaction rolls the inserts back instead of committing
                // them.
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        } catch (Exception exc) {
            Logger.warn(exc.getMessage());
        }
    }

    public String loadAll() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

        // The LEFT OUTER JOIN keeps every card. Action.Id is null for a card with no row of the
        // same Id in Action.
        String rawQuery = "SELECT Action.Id, Card.JsonData FROM Card LEFT OUTER JOIN Action ON Card.Id = Action.Id;";

        JSONArray cards = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(rawQuery, null);
            // If there are no rows, cards stays null and loadAll returns null rather than an empty
            // list.
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                cards = new JSONArray();
                while (!cursor.isAfterLast()) {
                    String actionId = cursor.getString(0);
                    String jsonString = this.decode(cursor.getBlob(1));
                    JSONObject json = null;
                    try {
                        json = new JSONObject(jsonString);
                        // cards with a pending action are marked dirty
                        if (actionId != null && !actionId.isEmpty()) {
                            json.put("IsDirty", true);
                        }
                    } catch (Exception ex) {
                        // A card whose data cannot be decoded or parsed is logged and left out of
                        // the result.
                        Logger.error("CardDal - Could not create JsonObject from JsonString: " + jsonString, ex);
                    }

                    if (json != null) {
                        cards.put(json);
                    }
                    cursor.moveToNext();
                }
            }

        } catch(Exception ex) {
            Logger.error("CardDal - Error getting cards", ex);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String json = null;
        if (cards != null) {
            // Two cards, one with a queued action, become {"List":[{...,"IsDirty":true},{...}]}.
            json = this.toSyncJson(cards);
        }

        return json;
    }

    private String toSyncJson(JSONArray cards) {
        JSONObject syncData = new JSONObject(); // { List: [] }
        try {
            syncData.put("List", cards);

        } catch (JSONException e) {
            Logger.error("Error creating SyncData from DB", e);
        }
        // If the put fails, the result is still "{}" with no List key.
        return syncData.toString();
    }

    @Override
    protected String getTableName() {
        return "Card";
    }
}
