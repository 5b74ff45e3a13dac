/*
 * Singleton that finds video files on storage, records them through DBWriter and tells one
 * registered listener what changed. startScan builds a fresh RecursionScanner, registers the
 * shared LocalScannable on it and runs it on a ScanThread. The scanner's start, per-directory and
 * completion callbacks write to the database and post op codes. scanDir instead lists a single
 * directory's files directly, guarded by the mScanningDir flag under mScanLock. Every notification
 * is posted to mHandler, so listeners run on the background HandlerThread rather than on the
 * caller's thread.
 */
package com.lorririx.localmedia;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lorririx.constants.CommConst;
import com.lorririx.db.DBReader;
import com.lorririx.db.DBWriter;
import com.lorririx.db.helper.DBExecListener;
import com.lorririx.db.helper.DBQueryListListener;
import com.lorririx.db.helper.DBQueryListener;
import com.lorririx.entity.LocalFile;
import com.lorririx.entity.LocalVideo;
import com.lorririx.localmedia.scan.RecursionScanner;
import com.lorririx.localmedia.scan.Scannable;
import com.lorririx.localmedia.scan.Scanner;
import com.lorririx.localmedia.scan.filter.FileSizeFilter;
import com.lorririx.localmedia.scan.filter.FileSuffixFilter;
import com.lorririx.localmedia.scan.filter.Filter;
import com.lorririx.log.Log;
import com.lorririx.magiceye.StormApplication;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;

public class LocalVideoManager {
	
	private static final String TAG = LocalVideoManager.class.getSimpleName();
	/**
	 * Op codes passed to OnLocalMediaChangedListener.onChanged; OP_NULL is never sent by this
	 * class.
	 */
	public static final int OP_NULL = 0; // 空状态，无意义
	public static final int OP_CREATE = 1; // 创建操作
	public static final int OP_UPDATE = 2; // 更新操作
	public static final int OP_DONE = 3; // 操作完成
	public static final int OP_DIR_DONE = 4; // 新增目录操作完成
	public static final int OP_DELETE = 5;
	/**
	 * Created lazily by getInstance.
	 */
	private static LocalVideoManager _instance;
	/**
	 * One LocalScannable, registered on every new scanner that startScan creates.
	 */
	private final Scannable mScannable;
	/**
	 * Current scanner, null until the first startScan; replaced on each new scan.
	 */
	private Scanner mScanner;
	/** 上下文 */
	private Context mContext;
	/**
	 * Turns scanner lifecycle events into database writes and listener notifications.
	 */
	class LocalScannable implements Scannable {

		private LocalScannable() {}

		@Override
		public void onCompleted() {
			Log.i(TAG, "onCompleted:" + mScanner.getScannedNum());
			DBWriter.getInstance().insertLastScanTime();
			notifyChanged(LocalVideoManager.this, OP_DONE);
		}

		@Override
		public void onScanned(String dir, Collection<LocalVideo> files) {
			Log.i(TAG, "onScanned");
			// An empty dir skips the write, but OP_UPDATE is still posted with that dir; a null
			// files collection is passed on as a null array.
			if (!TextUtils.isEmpty(dir)) {
				DBWriter.getInstance().insertLocalVideo(
						dir,
						files == null ? null : files
								.toArray(new LocalVideo[0]));
			}
			notifyChanged(LocalVideoManager.this, OP_UPDATE, dir);
		}

		@Override
		public void onStart() {
			Log.i(TAG, "onStart");
			// 模式0为全量扫描，其余为增量扫描
			if (mScanner.getMode() == Scanner.MODE_SCAN_ALL) {
				DBWriter.getInstance().removeMediaTableIfExistsAndCreate();
				notifyChanged(LocalVideoManager.this, OP_CREATE);
			} else {
				DBWriter.getInstance().createMediaTableIfNotExists();
				notifyChanged(LocalVideoManager.this, OP_UPDATE);
			}
		}
	}

	/**
	 * Field initializers run before this body, so mHandlerthread already exists here; it must be
	 * started before getLooper, since HandlerThread.getLooper returns null for a thread that has
	 * not started.
	 */
	private LocalVideoManager() {
		mScannable = new LocalScannable();
		mHandlerthread.start();
		mHandler = new Handler(mHandlerthread.getLooper());
		mScanLock = new Object();
		mScanningDir = false;
		mContext = StormApplication.getInstance();
	}
	
	/**
	 * 获取视频文件所在的文件夹
	 */
	public void getAllLocalFile(final DBQueryListListener<LocalFile> listener) {
		// Runs synchronously on the caller's thread and always reports success; the listener gets
		// a copy of the rows, or null when the reader returned null.
		Log.i(TAG, "getAllLocalFile begin");
		ArrayList<LocalFile> localFiles = DBReader.getInstance()
				.queryAllLocalFile();
		ArrayList<LocalFile> temp = null;
		if (localFiles != null) {
			temp = new ArrayList<LocalFile>(localFiles);
		}
		listener.onResult(temp, true);
	}
	
	
	public boolean isScanning() {
		// False before the first scan has been started.
		return mScanner != null ? mScanner.isScanning() : false;
	}
	
	
	public void scan(final boolean isForceRefresh) {
		Log.i(TAG, "scan begin");
		// A forced refresh runs a full scan of CommConst.RESOURCE_PATH only, starting it from a
		// new thread; the incremental branch calls startScan on the caller's thread, which then
		// spawns the scan thread itself.
		if (isForceRefresh) {
			Thread scanThread = new Thread() {
				@Override
				public void run() {
					Collection<String> videoDirs = new ArrayList<String>();
					videoDirs.add((CommConst.RESOURCE_PATH));
					startScan(true, videoDirs.toArray(new String[0]));
				}
			};
			scanThread.setName("scan_all_thread");
			scanThread.start();
		} else {
			// 增量扫描
			// With no stored directories the incremental scan is skipped entirely and no
			// notification is sent.
			Collection<String> dirs = DBReader.getInstance().queryAllLocalVideoName();
			if (dirs != null && !dirs.isEmpty()) {
				startScan(false, dirs.toArray(new String[0]));
			}
		}
	}

	public void scanDir(final String dir) {
		// Ignored when dir is empty, does not exist, or another directory scan is still running.
		if (!TextUtils.isEmpty(dir)) {
			final File f = new File(dir);
			if (f.exists() && !isScanningDir()) {
				Thread thread = new ScanDirThread(f, dir);
				thread.setName("scan_dir_thread");
				thread.start();
			}
		}
	}

	public void setOnLocalMediaChangedListener(
			OnLocalMediaChangedListener listener) {
		// Only one listener is held; a new call replaces the previous one.
		mListener = listener;
	}

	/**
	 * isFullScan true selects MODE_SCAN_ALL (full rebuild) and false MODE_SCAN_MODIFIED (incremental).
	 * dirs must hold at least one entry, because dirs[0] is logged.
	 */
	public synchronized void startScan(boolean isFullScan, String... dirs) {
		
		Log.i(TAG, "startScan begin dir = " + dirs[0]);
		// A call made while a scan is running is ignored. The check and the replacement of
		// mScanner are synchronized, and each scan thread keeps the scanner it was created with.
		if (mScanner == null || !mScanner.isScanning()) {
			// The old scanner is not scanning at this point; cancelling and unregistering it stops
			// it from calling back into mScannable.
			stopScan();
			mScanner = new RecursionScanner();
			mScanner.registerScannable(mScannable);
			mScanner.setMode(isFullScan ? Scanner.MODE_SCAN_ALL : Scanner.MODE_SCAN_MODIFIED);
			Thread thread = new ScanThread(dirs);
			thread.setName("scan_thread");
			thread.start();
		}
	}
	
	/**
	 * Posts unconditionally; whether a listener exists is checked only when the runnable runs on
	 * mHandler's thread.
	 */
	void notifyChanged(LocalVideoManager manager, int op, String dir) {
		Log.i(TAG, "notifyChanged begin");
		manager.mHandler.post(new NotifyChangedThread(op, dir));
	}

	void notifyChanged(LocalVideoManager manager, int op) {
		manager.mHandler.post(new NotifyChangedThread(op, null));
	}

	/**
	 * These private overloads skip posting entirely when no listener is set at call time.
	 */
	private void notifyChanged(int op) {
		if (mListener != null) {
			mHandler.post(new NotifyChangedThread(op, null));
		}
	}

	private void notifyChanged(int op, String dir) {
		if (mListener != null) {
			mHandler.post(new NotifyChangedThread(op, dir));
		}
	}

	/**
	 * The external storage root is added by hand because getVideoDirFromMediaStore leaves it out;
	 * all directories are then scanned in full mode.
	 */
	private void scanAll() {
		Thread scanThread = new Thread() {
			@Override
			public void run() {
				Collection<String> videoDirs = getVideoDirFromMediaStore();
				if (videoDirs == null) {
					videoDirs = new ArrayList<String>();
				}
				videoDirs.add(Environment.getExternalStorageDirectory()
						.getAbsolutePath());
				startScan(true, videoDirs.toArray(new String[0]));
			}
		};
		scanThread.setName("scan_all_thread");
		scanThread.start();
	}
	
	/**
	 * Expects a grouped result with "dir" and "count(*)" columns, giving one directory entry per
	 * row with its child count. A null or empty cursor returns null without reading; any exception
	 * stops reading and keeps the rows read so far.
	 */
	private Collection<LocalFile> getAllDirs(Cursor cursor) {
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}
		Collection<LocalFile> localFiles = new ArrayList<LocalFile>();
		while (cursor.moveToNext()) {
			try {
				LocalFile localFile = new LocalFile();
				localFile.setType(LocalFile.TYPE_DIRECTOTY);
				String dir = cursor.getString(cursor.getColumnIndex("dir"));
				int count = cursor.getInt(cursor.getColumnIndex("count(*)"));
				localFile.setPath(dir);
				localFile.setChildSize(count);
				localFiles.add(localFile);
			} catch (Exception e) {
				break;
			}
		}
		cursor.close();
		return localFiles;
	}

	/**
	 * Expects "file", "size" and "dir" columns, giving one file entry per row; null and exception
	 * handling match getAllDirs.
	 */
	private Collection<LocalFile> getFiles(Cursor cursor) {
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}
		Collection<LocalFile> files = new ArrayList<LocalFile>();
		while (cursor.moveToNext()) {
			try {
				LocalFile localFile = new LocalFile();
				localFile.setType(LocalFile.TYPE_FILE);
				String name = cursor.getString(cursor.getColumnIndex("file"));
				long size = cursor.getLong(cursor.getColumnIndex("size"));
				String path = cursor.getString(cursor.getColumnIndex("dir"));
				localFile.setName(name);
				localFile.setSize(size);
				localFile.setPath(path);
				files.add(localFile);
			} catch (Exception e) {
				break;
			}
		}
		cursor.close();
		return files;
	}

	/**
	 * Posts OP_DELETE with the affected dir, and only when the database reports success.
	 */
	class DeleteFileExecListener implements DBExecListener {

		String dir;

		DeleteFileExecListener(String dir) {
			this.dir = dir;
		}

		@Override
		public void onResult(boolean isSuccess) {
			if (isSuccess) {
				notifyChanged(LocalVideoManager.this, OP_DELETE, dir);
			}
		}

	}

	/**
	 * Copies the directory rows into a list, or passes null when there were none, and forwards
	 * isSuccess unchanged.
	 */
	class GetAllDirQueryListener implements DBQueryListener {

		DBQueryListListener<LocalFile> mDBQueryListListener;

		GetAllDirQueryListener(DBQueryListListener<LocalFile> l) {
			mDBQueryListListener = l;
		}

		@Override
		public void onResult(Cursor cursor, boolean isSuccess) {
			Collection<LocalFile> collection = getAllDirs(cursor);
			ArrayList<LocalFile> temp = null;
			if (collection != null) {
				temp = new ArrayList<LocalFile>(collection);
			}
			mDBQueryListListener.onResult(temp, isSuccess);
		}
	}

	/**
	 * Converts the cursor the same way as GetAllDirQueryListener, through getAllDirs.
	 */
	class GetDirsQueryListener implements DBQueryListener {

		DBQueryListListener<LocalFile> mDBQueryListListener;

		GetDirsQueryListener(DBQueryListListener<LocalFile> l) {
			mDBQueryListListener = l;
		}

		@Override
		public void onResult(Cursor cursor, boolean isSuccess) {
			Collection<LocalFile> collection = getAllDirs(cursor);
			ArrayList<LocalFile> temp = null;
			if (collection != null) {
				temp = new ArrayList<LocalFile>(collection);
			}
			mDBQueryListListener.onResult(temp, isSuccess);
		}
	}

	/**
	 * Like the directory listeners, but reads file rows through getFiles.
	 */
	class GetFilesByDirQueryListener implements DBQueryListener {

		DBQueryListListener<LocalFile> mDBQueryListListener;

		GetFilesByDirQueryListener(DBQueryListListener<LocalFile> l) {
			mDBQueryListListener = l;
		}

		@Override
		public void onResult(Cursor cursor, boolean isSuccess) {
			Collection<LocalFile> collection = getFiles(cursor);
			ArrayList<LocalFile> temp = null;
			if (collection != null) {
				temp = new ArrayList<LocalFile>(collection);
			}
			mDBQueryListListener.onResult(temp, isSuccess);
		}

	}

	/**
	 * Runnable posted to mHandler; it reads mListener when it runs, so a listener set or cleared
	 * after posting decides whether the event is delivered.
	 */
	class NotifyChangedThread implements Runnable {

		int op;
		String dir;

		NotifyChangedThread(int op, String dir) {
			this.op = op;
			this.dir = dir;
		}

		@Override
		public void run() {
			if (mListener != null) {
				mListener.onChanged(op, dir);
			}
		}

	}

	public interface OnLocalMediaChangedListener {
		/**
		 * dir为发生变化的文件夹路径，没有时为NULL
		 */
		public void onChanged(int op, String dir);
	}
	
	public void stopScan() {
		// Does nothing before the first scan. mScanner stays set, so isScanning afterwards reports
		// the cancelled scanner's state.
		if (mScanner != null) {
			mScanner.cancel();
			mScanner.unregisterScannable();
		}
	}
	
	/** 单实例模式 */
	public static synchronized LocalVideoManager getInstance() {
		if (_instance == null) {
			_instance = new LocalVideoManager();
		}
		return _instance;
	}
	
	/**
	 * Collects the distinct parent directories of MediaStore video paths, leaving out the external
	 * storage root. With root /sdcard, the files /sdcard/Movies/a.mp4, /sdcard/Movies/b.mp4 and
	 * /sdcard/c.mp4 give just [/sdcard/Movies]. It throws when there is no context, and returns
	 * null for a null or empty cursor or for any exception or error.
	 */
	private Collection<String> getVideoDirFromMediaStore() {
		if (mContext == null) {
			throw new RuntimeException("the context is uninitialized");
		}

		Cursor cursor = null;
		try {
			cursor = MediaStore.Video.query(mContext.getContentResolver(),
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
							MediaStore.Video.Media._ID,
							MediaStore.Video.Media.DATA,
							MediaStore.Video.Media.TITLE,
							MediaStore.Video.Media.MIME_TYPE,
							MediaStore.Video.Media.DISPLAY_NAME });
			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) {
					cursor.close();
				}
				return null;
			}
			String rootPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			Collection<String> collection = new ArrayList<String>();
			while (cursor.moveToNext()) {
				File file = new File(cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Media.DATA)));
				String parent = file.getParent();
				if (!rootPath.equals(parent)) {
					// 去除外存根目录
					if (!collection.contains(parent)) {
						collection.add(parent);
						Log.i(TAG, "getVideoDirFromMediaStore file name ="
								+ file.getName());
					}
				}
			}
			cursor.close();
			return collection;
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			return null;
		} catch (Throwable tr) {
			tr.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	private OnLocalMediaChangedListener mListener;
	/**
	 * Guarded by mScanLock through isScanningDir and setScanningDir.
	 */
	private boolean mScanningDir;
	
	/**
	 * Non-recursive: only the directory's direct files are recorded, never its subdirectories.
	 */
	class ScanDirThread extends Thread {
		ScanDirThread(File file, String dir) {
			this.file = file;
			this.dir = dir;
		}

		File file;
		String dir;

		@Override
		public void run() {
			setScanningDir(true);
			File[] files = file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					boolean is = false;
					// Directories are rejected. A file is kept unless the size filter (1024 * 10 =
					// 10240), chained to the suffix filter, marks it as filtered.
					if (!pathname.isDirectory()) {
						Filter sizeFilter = new FileSizeFilter(1024 * 10);
						Filter suffixFilter = new FileSuffixFilter();
						sizeFilter.setNext(suffixFilter);
						is = !sizeFilter.isFiltered(pathname);
					}
					return is;
				}
			});
			// File.listFiles returns null when the path is not a readable directory; the flag is
			// cleared on this path too, and no notification is sent.
			if (files == null || files.length == 0) {
				setScanningDir(false);
				return;
			}
			Collection<LocalVideo> list = new ArrayList<LocalVideo>();
			for (File f : files) {
				list.add(new LocalVideo(f));
			}
			// The files are stored under the dir string as given, and OP_DIR_DONE is then posted
			// without a dir.
			DBWriter.getInstance().insertLocalVideo(dir,
					list.toArray(new LocalVideo[0]));
			setScanningDir(false);
			notifyChanged(LocalVideoManager.this, OP_DIR_DONE);
		}

	}
	
	private boolean isScanningDir() {
		synchronized (mScanLock) {
			return mScanningDir;
		}
	}

	private void setScanningDir(boolean is) {
		synchronized (mScanLock) {
			mScanningDir = is;
			Log.i(TAG, "mScanningDir:"+mScanningDir);
		}
	}
	
	/**
	 * Monitor for mScanningDir, separate from the instance lock that startScan uses.
	 */
	private final Object mScanLock;
	
	class ScanThread extends Thread {
		String[] files;
		Scanner scanner = mScanner;

		ScanThread(String... files) {
			this.files = files;
		}

		@Override
		public void run() {
			// Uses the scanner that was current when the thread was created, so a scanner
			// replaced in between is not shared.
			scanner.scan(files);
		}

	}
	/**
	 * Handler on mHandlerthread; every listener callback runs on that thread, one at a time in
	 * posting order.
	 */
	private final Handler mHandler;
	/**
	 * Initialized before the constructor body runs, which starts it.
	 */
	private HandlerThread mHandlerthread = new HandlerThread("athread");
	
	/** 删除一个文件 */
	public void deleteFile(String dir, String name) {
		// Delegates to DBWriter without a DeleteFileExecListener, so no change notification is
		// posted from here.
		DBWriter.getInstance().deleteLocalVideoFile(dir, name);
	}
}
