/*
 * Owns the single SQLite database file and its schema: a media table of files per directory,
 * indexed on dir and file, and a one-column table for the last scan time. Opening the database
 * goes through the class lock that the reader and writer also use. On upgrade, only the media
 * table is dropped and rebuilt; on downgrade, tables are only created if missing.
 */
package com.lorririx.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorririx.log.Log;
import com.lorririx.magiceye.StormApplication;

/**
 * Database helper
 */

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "stormmagic.db";

    /**
     * Raising this makes onUpgrade run on the next open, which discards every row in local_media.
     */
    private static final int DATABASE_VERSION = 31;

    private static DatabaseHelper mDBHelper = null;

    /**
     * get database helper object
     * @param context
     *            context
     * @return database helper object
     */
    public static DatabaseHelper getInstance(Context context){

        synchronized(DatabaseHelper.class){

            // check for creation
            if(null == mDBHelper){

                if(null == context){
                    context = StormApplication.getInstance();
                }

                // The application context is stored instead of the one passed in, so a caller's
                // activity is not held for the life of the process; after the first call the
                // argument is ignored.
                mDBHelper = new DatabaseHelper(context.getApplicationContext());
            }

            return mDBHelper;
        }
    }

    private DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public SQLiteDatabase getWritableDatabase(){

        synchronized(DatabaseHelper.class){
            return super.getWritableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase(){

        synchronized(DatabaseHelper.class){
            return super.getReadableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        operateTable(db, false);
    }

    private static void operateTable(SQLiteDatabase db, boolean isDrop) {
        synchronized (DatabaseHelper.class) {
            execSQLs(db, "CREATE TABLE if not exists [local_media] ([dir] TEXT NOT NULL, [file] TEXT NOT NULL, "
                    + "[size] INTEGER DEFAULT 0,[lastModified] INTEGER DEFAULT 0);"
                    + "CREATE INDEX if not exists [dir_index] ON [local_media] ([dir]);"
                    + "CREATE INDEX if not exists [file_index] ON [local_media] ([file]);");

            db.execSQL("CREATE TABLE if not exists [last_scan] ([last_scan_time] INTEGER DEFAULT 0);");
        }
    }

    /**
     * execSQL runs only the first statement of a script, so each statement is run on its own.
     */
    public static void execSQLs(SQLiteDatabase db, String sqls) {
        // String.split drops trailing empty pieces, so the media script, which ends in ';', yields
        // exactly three statements; no statement may contain ';' inside a literal, as split would
        // cut it there.
        for (String sql : sqls.split(";")) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Log.i(TAG, "onUpgrade");
        // For example, going from version 30 to 31 drops local_media and recreates it empty with
        // its indexes, while last_scan keeps its rows.
        if (newVersion > oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS local_media");
            execSQLs(db, "CREATE TABLE if not exists [local_media] ([dir] TEXT NOT NULL, [file] TEXT NOT NULL, "
                    + "[size] INTEGER DEFAULT 0,[lastModified] INTEGER DEFAULT 0);"
                    + "CREATE INDEX if not exists [dir_index] ON [local_media] ([dir]);"
                    + "CREATE INDEX if not exists [file_index] ON [local_media] ([file]);");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        
        synchronized (DatabaseHelper.class) {
            if (oldVersion <= newVersion) {
                return;
            }
            // Both creates use if not exists, so a downgrade keeps existing tables and rows and
            // only adds tables that are missing.
            operateTable(db, true);
        }
    }
}
