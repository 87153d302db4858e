/*
 * Base for the cache DAOs, all of which work on the single DatabaseHelper instance. Each subclass
 * only names its table, and this base supplies clear plus the pair of helpers that turn strings
 * into stored bytes and back through StringCodec. The constructor is package-private, so
 * subclasses can only be declared in this package.
 */
package com.prilavik.one.viewmodel.cache;

import android.database.sqlite.SQLiteDatabase;

import com.prilavik.one.util.Logger;
import com.prilavik.one.util.StringCodec;

public abstract class BaseDao {

    BaseDao() {}

    protected abstract String getTableName();

    public void clear() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

        try {
            // The where clause "1" is true for every row, so the whole table is emptied.
            db.delete(this.getTableName(), "1", null);

        } catch (Exception exc) {
            Logger.warn(exc.getMessage());
        }
    }

    byte[] encode(String value) {
        String encrypted = null;
        try {
            if (value != null && !value.isEmpty()) {
                encrypted = StringCodec.encode(value);
            }
        } catch(Exception ex) {
            Logger.error(ex.getMessage(), ex);
        }
        // Null or empty input, or a codec exception, returns null. getBytes here and new String in
        // decode both use the default charset, so the round trip matches.
        return encrypted != null ? encrypted.getBytes() : null;
    }

    String decode(byte[] encrypted) {
        String d = null;
        try {
            if (encrypted != null && encrypted.length > 0) {
                d = StringCodec.decode(new String(encrypted));
            }
        } catch(Exception ex) {
            Logger.error(ex.getMessage(), ex);
        }
        return d;
    }
}
