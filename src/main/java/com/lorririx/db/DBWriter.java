/*
 * Runs the write side of the local video store: creating or resetting the media table, recording a
 * scan time, and adding or removing video rows. A lazily created shared instance holds one
 * writable handle, obtained once in the constructor. Each method wraps that handle in a new
 * LocalVideoAccess while holding the DatabaseHelper class lock, which the reader also takes, so a
 * write and a read never run at the same time.
 */
package com.lorririx.db;

import android.database.sqlite.SQLiteDatabase;

import com.lorririx.db.helper.impl.LocalVideoAccess;
import com.lorririx.entity.LocalVideo;
import com.lorririx.log.Log;
import com.lorririx.magiceye.StormApplication;

/**
 *
 * Database writer
 *
 */

public class DBWriter {

    private static final String TAG = DBWriter.class.getSimpleName();
    // database action type
    public enum DBAction{
        Add,
        Update,
        UpdatePID,
        QueryPID,
        Delete,
        Clear
    };

    // database writer
    private static DBWriter mDBWriter    = null;

    // database object
    private SQLiteDatabase  mDatabase    = null;

    /**
     * Public, so a writer can also be built outside getInstance; it still gets its handle from the
     * single helper.
     */
    public DBWriter() {
        super();
        mDatabase = DatabaseHelper.getInstance(StormApplication.getInstance()).getWritableDatabase();
    }

    /**
     * get database writer object
     *
     * @return database writer object
     */
    public static DBWriter getInstance(){
        // The lock is shared with DBReader and DatabaseHelper, so the first call may wait for any
        // database work in progress.
        synchronized(DatabaseHelper.class){
            // check for writer
            if(null == mDBWriter){
                mDBWriter = new DBWriter();
            }

            return mDBWriter;
        }
    }

    public void createMediaTableIfNotExists(){
        Log.i(TAG, "createMediaTableIfNotExists");
        synchronized(DatabaseHelper.class){
            LocalVideoAccess localMediaAccess = new LocalVideoAccess(mDatabase);
            localMediaAccess.createIfNotExists();
        }
    }

    public void removeMediaTableIfExistsAndCreate(){
        Log.i(TAG, "createMediaTableIfNotExists");
        synchronized(DatabaseHelper.class){
            LocalVideoAccess localMediaAccess = new LocalVideoAccess(mDatabase);
            localMediaAccess.removeIfExistsAndCreate();
        }
    }

    public void insertLastScanTime(){
        Log.i(TAG, "insertLastScanTime");
        synchronized(DatabaseHelper.class){
            LocalVideoAccess localMediaAccess = new LocalVideoAccess(mDatabase);
            localMediaAccess.insertLastScanTime();
        }
    }

    /**
     * Replaces the rows of the given dir with these videos. The varargs may be empty, and each
     * call uses a fresh LocalVideoAccess on the shared handle.
     */
    public void insertLocalVideo(String dir, LocalVideo... localVideo){
        Log.i(TAG, "updateByDir");
        synchronized(DatabaseHelper.class){
            LocalVideoAccess localMediaAccess = new LocalVideoAccess(mDatabase);
            localMediaAccess.insertLocalVideo(dir, localVideo);
        }
    }

    /**
     * Unlike the overload above, no dir is given, and the videos are handed to insert as they are.
     */
    public void insertLocalVideo(LocalVideo... localVideo){
        Log.i(TAG, "updateByDir");
        synchronized(DatabaseHelper.class){
            LocalVideoAccess localMediaAccess = new LocalVideoAccess(mDatabase);
            localMediaAccess.insert(localVideo);
        }
    }

    /**
     * Targets one file within one dir; both values are passed on to LocalVideoAccess.delete.
     */
    public void deleteLocalVideoFile(String dir, String file){
        Log.i(TAG, "updateByDir");
        synchronized(DatabaseHelper.class){
            LocalVideoAccess localMediaAccess = new LocalVideoAccess(mDatabase);
            localMediaAccess.delete(dir, file);
        }
    }
}
