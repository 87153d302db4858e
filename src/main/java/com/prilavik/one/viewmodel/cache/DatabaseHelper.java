/*
 * Opens PrilavikOne.db, the cache shared by every DAO through getInstance. Its four tables are
 * each keyed by a text Id. Any change of version, up or down, drops every table and creates them
 * again empty, so cached cards, actions and data are lost. recreate does the same wipe on demand.
 */
package com.prilavik.one.viewmodel.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prilavik.one.PrilavikOne;
import com.prilavik.one.util.Logger;

/**
 * Single process-wide helper owning the PrilavikOne.db cache schema.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * A different value here makes the next open run onUpgrade or onDowngrade, which discards all
     * cached rows.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "PrilavikOne.db";

    /**
     * Built when the class loads, so PrilavikOne.getAppInstance() must already return the
     * application before first use.
     */
    private static final DatabaseHelper instance = new DatabaseHelper();
    public static DatabaseHelper getInstance() {
        return instance;
    }

    private DatabaseHelper() {
        // SQLiteOpenHelper opens nothing yet; the file is created or opened on the first
        // getWritableDatabase or getReadableDatabase call.
        super(PrilavikOne.getAppInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Failure to delete these two files is only logged, so table creation still goes
            // ahead.
            PrilavikOne.getAppInstance().deleteDatabase("so_crd_20163.db");
            PrilavikOne.getAppInstance().deleteDatabase("so_log_20163.db");
        } catch (Exception e) {
            Logger.warn("Could not delete old database.", e);
        }

        // defines the entire db structure
        db.execSQL("CREATE TABLE Card (" +
                "Id TEXT PRIMARY KEY NOT NULL," +
                "JsonData BLOB NOT NULL" +
                ")");

        // The DAOs join this table to Card on Id, so a card and its queued action share the same
        // Id text.
        db.execSQL("CREATE TABLE Action (" +
                "Id TEXT PRIMARY KEY NOT NULL," +
                "Url TEXT NOT NULL," +
                "Action BLOB NOT NULL" +
                ")");

        db.execSQL("CREATE TABLE ApplicationData (" +
                "Id TEXT PRIMARY KEY NOT NULL," +
                "Data BLOB NOT NULL" +
                ")");

        // Each image row also stores an integer DateAdded.
        db.execSQL("CREATE TABLE Image (" +
                "Id TEXT PRIMARY KEY NOT NULL," +
                "DateAdded INTEGER NOT NULL," +
                "Image BLOB NOT NULL" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // card_def is dropped as well, although onCreate never creates it.
        db.execSQL("DROP TABLE IF EXISTS card_def");
        db.execSQL("DROP TABLE IF EXISTS Card");
        db.execSQL("DROP TABLE IF EXISTS Action");
        db.execSQL("DROP TABLE IF EXISTS Image");
        db.execSQL("DROP TABLE IF EXISTS ApplicationData");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default downgrade throws, so routing it here lets a lower version
        // open by wiping the cache.
        onUpgrade(db, oldVersion, newVersion);
    }

    public void recreate() {
        // onUpgrade ignores both version numbers, so passing the current version twice just drops
        // and rebuilds every table.
        onUpgrade(getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
    }
}
