/*
 * Serves read-only queries on the local media tables through one lazily created instance, which
 * keeps a readable database handle for the life of the process. Every query takes the same
 * class-level lock used by the helper and the writer, so reads never overlap writes. Each query
 * wraps the shared handle in a new LocalVideoAccess.
 */
package com.lorririx.db;

import android.database.sqlite.SQLiteDatabase;

import com.lorririx.db.helper.impl.LocalVideoAccess;
import com.lorririx.entity.LocalFile;
import com.lorririx.log.Log;
import com.lorririx.magiceye.StormApplication;

import java.util.ArrayList;
import java.util.Collection;

/**
 *
 * Database reader
 *
 */

public class DBReader {

    private static final String TAG = DBReader.class.getSimpleName();

    // database reader
    private static DBReader  mDBReader        = null;

    private SQLiteDatabase   mSQLiteDatabase  = null;

    private DBReader(){

        // The helper's methods take the same monitor again; Java monitors are reentrant, so
        // calling them from inside getInstance cannot deadlock.
        mSQLiteDatabase = DatabaseHelper.getInstance(StormApplication.getInstance())
                .getReadableDatabase();
    }

    /**
     * get database reader object
     *
     * @return database reader object
     */
    public static DBReader getInstance(){

        // Locking on the helper class rather than on this class makes creation of the reader, the
        // writer and the helper mutually exclusive.
        synchronized(DatabaseHelper.class){
            // check for reader
            if(null == mDBReader){

                mDBReader = new DBReader();
            }
            return mDBReader;
        }
    }

    public Collection<String> queryAllLocalVideoName(){
        Log.i(TAG, "queryAllLocalVideoName");
        synchronized(DatabaseHelper.class){
            LocalVideoAccess localMediaAccess = 
                new LocalVideoAccess(mSQLiteDatabase);
            return localMediaAccess.queryLocalFileAllDirs();
        }
    }

    public ArrayList<LocalFile> queryAllLocalFile(){
        Log.i(TAG, "queryAllDirs");
        synchronized(DatabaseHelper.class){
            LocalVideoAccess localMediaAccess = 
                new LocalVideoAccess(mSQLiteDatabase);
            return localMediaAccess.queryAllDir();
        }
    }

    public long queryLastScanTime(){
        Log.i(TAG, "queryLastScanTime");
        synchronized(DatabaseHelper.class){
            LocalVideoAccess localMediaAccess = 
                new LocalVideoAccess(mSQLiteDatabase);
            return localMediaAccess.queryLastScanTime();
        }
    }
}
