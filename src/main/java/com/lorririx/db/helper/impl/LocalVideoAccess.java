/*
 * Stores scanned local video files in a local_media table and scan timestamps in a last_scan
 * table, on a SQLiteDatabase supplied through the constructor. Each local_media row holds a
 * directory, a file name, a size and a modification time. The handle sits in a static field, so
 * every instance uses the database from the most recent constructor call. createIfNotExists or
 * removeIfExistsAndCreate must run before the other calls, and only the latter also creates
 * last_scan. The query and write methods catch their own exceptions and log them, so failures show
 * up as empty lists, -1 or skipped writes.
 */
package com.lorririx.db.helper.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorririx.db.DatabaseHelper;
import com.lorririx.entity.LocalFile;
import com.lorririx.entity.LocalVideo;
import com.lorririx.log.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 本地视频表
 */
public class LocalVideoAccess {

	private static SQLiteDatabase mDatabase;

	/**
	 * 建表语句
	 */
	public static final String CREATOR = "CREATE TABLE if not exists [local_media] ("
			+ "[dir] TEXT NOT NULL, [file] TEXT NOT NULL, [size] INTEGER DEFAULT 0,[lastModified] INTEGER DEFAULT 0"
			+ ");"
			+ "CREATE INDEX if not exists [dir_index] ON [local_media] ([dir]);"
			+ "CREATE INDEX if not exists [file_index] ON [local_media] ([file]);";

	/**
	 * This table gets one row per insertLastScanTime call. Nothing here deletes from it, and
	 * DROPTABLE leaves it in place.
	 */
	public static final String LAST_SCAN_CREATOR = "CREATE TABLE if not exists [last_scan] ("
			+ "[last_scan_time] INTEGER DEFAULT 0"
			+ ");";
	public static final String DROPTABLE = "DROP TABLE if exists [local_media];";
	
	public static final String PATH_NAME = "dir";
	public static final String LOCAL_FILE_NAME = "file";
	public static final String FILE_SIZE = "size";
	public static final String LAST_MODIFIED = "lastModified";
	private static final String LOCAL_MEDIA_TABLE_NAME = "local_media";
	private static final String LAST_SCAN_TABLE_NAME = "last_scan";

	public static final String DIR_COUNT = "count(*)";
	
	/** 更新状态 */
	public static final int OP_CREATE = 1;
	public static final int OP_UPDATE = 2;
	public static final int OP_DONE = 3;
	public static final int OP_DIR_DONE = 4;
	public static final int OP_DELETE = 5;
	private static final String LAST_SCAN_TIME = "last_scan_time";
	private final static String TAG = LocalVideoAccess.class.getSimpleName();

	/**
	 * 构造函数，必须传递该参数才能操作数据库
	 * 
	 * @param mDatabase
	 */
	public LocalVideoAccess(SQLiteDatabase mDatabase) {
		this.mDatabase = mDatabase;
	}

	/**
	 * Maps an entity to the four local_media columns. The dir column takes the entity's own path,
	 * not any path argument of the caller.
	 */
	private static ContentValues getContentValues(LocalVideo contentInfo) {
		ContentValues cvs = new ContentValues();
		cvs.put(LocalVideoAccess.PATH_NAME, contentInfo.getPath());
		cvs.put(LocalVideoAccess.LOCAL_FILE_NAME, contentInfo.getLocalName());
		cvs.put(LocalVideoAccess.FILE_SIZE, contentInfo.getTotalSize());
		cvs.put(LocalVideoAccess.LAST_MODIFIED, contentInfo.getLastModified());
		return cvs;
	}
	
	public void insertLastScanTime() {
		Log.i(TAG, "insertLastScanTime");
		try {
			ContentValues cvs =  new ContentValues();
			// Each call adds a new row rather than updating one, so the table grows by one row per
			// call.
			cvs.put(LAST_SCAN_TIME, System.currentTimeMillis());
			mDatabase.insert(LAST_SCAN_TABLE_NAME, null ,cvs);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "insertLastScanTime Exception");
		} 
	}
	
	public Collection<String> queryLocalFileAllDirs() {
		Log.i(TAG, "queryAllDirs begin");
		Collection<String> dirList = new ArrayList<String>();

		Cursor cursor = null;
		try {
			// GROUP BY dir yields each distinct directory once; for example, three files in /a and
			// one in /b give [/a, /b].
			String sql = "SELECT " + PATH_NAME + " from " + LOCAL_MEDIA_TABLE_NAME + " GROUP BY " + PATH_NAME + ";";
			cursor = mDatabase.rawQuery(sql,null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					String entityPath = cursor.getString(cursor
							.getColumnIndex(PATH_NAME));
					dirList.add(entityPath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "queryLocalFileAllDirs Exception");
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(TAG, "queryLocalFileAllDirs Throwable");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dirList;
	}

	public ArrayList<LocalFile> queryAllDir() {
		Log.i(TAG, "queryAllLocalFile begin");
		ArrayList<LocalFile> dirList = new ArrayList<LocalFile>();

		Cursor cursor = null;
		try {
			// Rows come newest modification time first, and each row becomes a LocalFile of type
			// 1. The result therefore lists files, one per row, rather than distinct directories.
			String sql = "SELECT " + PATH_NAME + " , " + LOCAL_FILE_NAME + ", " + FILE_SIZE + ", " + LAST_MODIFIED + " FROM " + LOCAL_MEDIA_TABLE_NAME + " order by " + LAST_MODIFIED + " desc;";
			cursor = mDatabase.rawQuery(sql,null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					LocalFile localFile = new LocalFile();
					localFile.setType(1);
					localFile.setPath(cursor.getString(cursor.getColumnIndex(PATH_NAME)));
					localFile.setName(cursor.getString(cursor.getColumnIndex(LOCAL_FILE_NAME)));
					localFile.setSize(cursor.getLong(cursor.getColumnIndex(FILE_SIZE)));
					Log.i(TAG, "queryAllLocalFile LastModified " + cursor.getLong(cursor.getColumnIndex(LAST_MODIFIED)));
					localFile.setLastModified(cursor.getLong(cursor.getColumnIndex(LAST_MODIFIED)));
					
					dirList.add(localFile);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "queryAllLocalFile Exception");
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(TAG, "queryAllLocalFile Throwable");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dirList;
	}

	public ArrayList<LocalFile> getFileByDir(String path) {
		Log.i(TAG, "getFileByDir begin");
		ArrayList<LocalFile> dirList = new ArrayList<LocalFile>();

		Cursor cursor = null;
		try {
			String sql = "SELECT * FROM " + LOCAL_MEDIA_TABLE_NAME + " WHERE " + PATH_NAME + "=?;";
			// The path is bound as an argument and must match the stored dir exactly. lastModified
			// is left unset on these results.
			cursor = mDatabase.rawQuery(sql, new String[]{path});
			if (null != cursor) {
				while (cursor.moveToNext()) {
					LocalFile localFile = new LocalFile();
					localFile.setType(LocalFile.TYPE_FILE);
					localFile.setName(cursor.getString(cursor.getColumnIndex(LOCAL_FILE_NAME)));
					localFile.setPath(cursor.getString(cursor.getColumnIndex(PATH_NAME)));
					localFile.setSize(cursor.getLong(cursor.getColumnIndex(FILE_SIZE)));
					dirList.add(localFile);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "getFileByDir Exception");
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(TAG, "getFileByDir Throwable");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dirList;
	}

	public long queryLastScanTime() {
		Log.i(TAG, "queryLastScanTime begin");
		long time = -1;

		Cursor cursor = null;
		try {
			String sql = "select " + LAST_SCAN_TIME + " from " +  LAST_SCAN_TABLE_NAME + ";";
			cursor = mDatabase.rawQuery(sql, null);
			if (null != cursor) {
				// With several rows, time ends as the value of the last row the cursor visits.
				// With no rows, or on failure, -1 is returned.
				while (cursor.moveToNext()) {
					time = cursor.getLong(cursor.getColumnIndex(LAST_SCAN_TIME));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "queryLastScanTime Exception");
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(TAG, "queryLastScanTime Throwable");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return time;
	}

	/**
	 * Replaces the rows of the dir path with the given entities (none: the dir's rows are only
	 * removed). Nothing is done when path is empty; each new row's dir comes from the entity.
	 */
	public void insertLocalVideo(String path, LocalVideo... contentInfo) {
		Log.i(TAG, "insertLocalVideo path = " + path);
		try {
			if (!TextUtils.isEmpty(path)) {
				// The delete and the inserts are not wrapped in a transaction. An exception during
				// the loop therefore leaves the old rows deleted and only the earlier entities
				// inserted.
				mDatabase.delete(LOCAL_MEDIA_TABLE_NAME, PATH_NAME + "=?", new String[]{path});
			}
			if (!TextUtils.isEmpty(path) && contentInfo != null && contentInfo.length > 0) {
					
				// An entity whose path differs from path is still inserted under its own dir, and
				// the earlier deletion does not touch that dir.
				for (LocalVideo info : contentInfo ) {
					ContentValues cvs = getContentValues(info);
					mDatabase.insert(LOCAL_MEDIA_TABLE_NAME, null, cvs);
				}
		
			}
		} catch (Exception e) {
			Log.e(TAG, "updateByDir Exception");
			e.printStackTrace();
		} 
	}
	
	/**
	 * Appends without deleting anything. local_media has no unique constraint, so inserting the
	 * same file twice gives two rows.
	 */
	public void insert(LocalVideo... contentInfo) {
		if (contentInfo == null || contentInfo.length == 0) {
			return;
		}
		try {
			for (LocalVideo info : contentInfo) {
				ContentValues cvs = getContentValues(info);
				mDatabase.insert(LOCAL_MEDIA_TABLE_NAME, null, cvs);
			}
		} catch (Exception e) {
			Log.e(TAG, "insert Exception");
		} 

	}

	public void delete(String path, String file) {
		Log.i(TAG, "delete");
		// Both values must be non-empty. Every row matching the pair is removed, which may be more
		// than one when insert has added duplicates.
		if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(file)) {
			try {
				mDatabase.delete(LOCAL_MEDIA_TABLE_NAME, PATH_NAME + "=? AND " + LOCAL_FILE_NAME + "= ?", new String[]{path, file});
			} catch (Exception e) {
				Log.e(TAG, "updateByDir Exception");
				e.printStackTrace();
			} 
		}
	}

	/**
	 * 创建表
	 */
	public void createIfNotExists() {
		Log.i(TAG, "createIfNotExists ");
		try {
			// Creates local_media and its two indexes only, and last_scan is not created here.
			// CREATOR holds three statements and goes through DatabaseHelper.execSQLs.
			DatabaseHelper.execSQLs(mDatabase, LocalVideoAccess.CREATOR);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "createIfNotExists Exception");
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(TAG, "createIfNotExists Throwable");
		} 
	}

	/**
	 * 删除、建表
	 */
	public void removeIfExistsAndCreate() {
		Log.i(TAG, "removeIfExistsAndCreate begin");
		try {
			//全量删除，重新创建
			mDatabase.execSQL(LocalVideoAccess.DROPTABLE);
			// Recreates local_media empty. LAST_SCAN_CREATOR uses if not exists, so an existing
			// last_scan table and its times are kept.
			DatabaseHelper.execSQLs(mDatabase, LocalVideoAccess.CREATOR);
			mDatabase.execSQL(LocalVideoAccess.LAST_SCAN_CREATOR);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "removeIfExistsAndCreate Exception");
		} 
	}


}
