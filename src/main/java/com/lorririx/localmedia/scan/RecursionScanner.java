/*
 * Walks directory trees depth-first to find video files, groups the files that pass its filters by
 * directory, and reports each directory to a registered Scannable. scan() clears state, loads the
 * known video folders from DBReader, builds the filters and a map of roots, then calls doScan() on
 * each root. doScan() sends every file and directory through needFilter(), records accepted files
 * in mDirMediasMap, and reports a directory after its children are done. A listener sees
 * onStart(), any onScanned() calls, then onCompleted(). An empty root list gives only
 * onCompleted(). The filters and the root map exist only while scan() runs.
 */
package com.lorririx.localmedia.scan;

import com.lorririx.db.DBReader;
import com.lorririx.entity.LocalVideo;
import com.lorririx.localmedia.scan.filter.FileExistFilter;
import com.lorririx.localmedia.scan.filter.FileModifiedFilter;
import com.lorririx.localmedia.scan.filter.FileSizeFilter;
import com.lorririx.localmedia.scan.filter.FileSuffixFilter;
import com.lorririx.localmedia.scan.filter.Filter;
import com.lorririx.localmedia.scan.filter.SoftLinkFilter;
import com.lorririx.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 使用递归算法实现的目录扫描器
 *
 */
public class RecursionScanner implements Scanner {

    private static final String TAG = "RecursionScanner";

    /**
     * 数据库中记录的视频文件夹
     */
    private Collection<String> mDirs = new ArrayList<String>();

    /**
     * Counts only files that passed the filters. It is reset when each scan() starts and read
     * through getScannedNum().
     */
    private int mScannedNum = 0; // 统计扫描出来的文件个数

    /**
     * 用来储存同一目录下的扫描结果
     */
    private Map<String, ArrayList<LocalVideo>> mDirMediasMap = new HashMap<String, ArrayList<LocalVideo>>();
    /**
     * 回调接口
     */
    private Scannable mScannable;
    /**
     * 文件大小过滤器
     */
    private Filter mFileSizeFilter;

    /**
     * 文件后缀过滤器
     */
    private Filter mFileSuffixFilter;

    /**
     * 文件是否存在过滤器
     */
    private Filter mFileExistFilter;

    /**
     * 文件上次修改时间过滤器
     */
    private Filter mFileModifiedFilter;

    /**
     * 文件是否是软接过滤器
     */
    private Filter mSoftLinkFilter;

    /**
     * Maps each root to whether its tree has been walked. It is null outside scan() and stays
     * empty when only one root is given.
     */
    private Map<String, Boolean> mScannedMap;

    private boolean mScanning;

    /**
     * Read by createFilters(): MODE_SCAN_ALL passes 0 as the last scan time to the modified-time
     * filter, which needFilter() no longer applies.
     */
    private int mMode = MODE_SCAN_ALL;


    /**
     * 标记某个目录扫描完
     */
    private void clearRecordByDir(String dirName) {
        mDirMediasMap.remove(dirName);
    }

    private void clearScannedMap() {
        if (mScannedMap != null) {
            mScannedMap.clear();
            mScannedMap = null;
        }
    }

    /**
     * Builds fresh filter instances for one scan. The size threshold is 10 * 1024 = 10240 bytes,
     * so a file of exactly 10240 bytes is dropped and one of 10241 bytes is kept.
     */
    private void createFilters() {
        // 存在过滤
        mFileExistFilter = new FileExistFilter();
        // 文件大小过滤
        mFileSizeFilter = new FileSizeFilter(10 * 1024);
        // 文件后缀过滤
        mFileSuffixFilter = new FileSuffixFilter();
        // 修改时间过滤
        mFileModifiedFilter = new FileModifiedFilter(getMode() == MODE_SCAN_ALL ? 0
                : DBReader.getInstance().queryLastScanTime());
        mSoftLinkFilter = new SoftLinkFilter();
    }

    private void destroyFilters() {
        mFileExistFilter = null;
        mFileSizeFilter = null;
        mFileSuffixFilter = null;
        mFileModifiedFilter = null;
        mSoftLinkFilter = null;
    }

    /**
     * scan() already holds this object's lock, and Java monitors are reentrant, so the recursive
     * calls do not block themselves.
     */
    private synchronized void doScan(File file) {
        Log.i(TAG, "doScan file name= " + file.getPath());

        // Each root passed to scan() goes through the directory filters as well, so a root that is
        // a soft link yields nothing.
        if (!needFilter(file)) {
            if (file.isFile()) {
                // 文件
                Log.i(TAG, "file:" + file.getAbsolutePath());
                recordFile(file);
                mScannedNum += 1;
            } else {
                // 文件夹
                String dir = file.getAbsolutePath();
                // Skips a root that an earlier root already covered. For example, scan("/a",
                // "/a/b") walks /a/b while inside /a and flags it, so the second root returns
                // here.
                if (hasScanned(dir)) {
                    Log.i(TAG, "Has scanned:" + dir);
                    return;
                }
                // listFiles() returns null when the path is not a readable directory, and that
                // case is handled like an empty directory.
                File[] files = file.listFiles();
                if (files == null || files.length == 0) {
                    // A known database folder that is now empty is still reported, with a null
                    // list, so the listener can update it.
                    if (mDirs != null && mDirs.contains(dir) && mScannable != null) {
                        mScannable.onScanned(dir, null);
                    }
                    return;
                }
                // Children come first, so subdirectories are reported before their parent
                // (post-order).
                for (File f : files) {
                    // 递归扫描下一级
                    doScan(f);
                }
                String parent = file.getAbsolutePath();
                Collection<LocalVideo> medias = getRecordByDir(parent);
                // 目录在数据库的文件夹中，或目录下扫描出了视频文件时回调
                if ((mDirs != null && mDirs.contains(parent)) || (medias != null && !medias.isEmpty())) {
                    Log.i(TAG, "onScanned, dir:" + parent);
                    if (mScannable != null) {
                        mScannable.onScanned(parent, medias);
                        // The listener gets the live list, which is cleared once onScanned()
                        // returns. A listener that keeps the files must copy them first.
                        if (medias != null) {
                            medias.clear();
                        }
                        clearRecordByDir(parent);
                    }
                }
                setScannedFlagIfInMap(dir);
            }
        }
    }

    private Collection<LocalVideo> getRecordByDir(String dirName) {
        return mDirMediasMap.get(dirName);
    }

    private boolean hasScanned(String dir) {
        Boolean scanned = mScannedMap.get(dir);
        if (scanned != null && scanned == true) {
            return true;
        }
        return false;
    }

    private void initScannedMap(String... dirs) {
        if (mScannedMap != null) {
            mScannedMap.clear();
        } else {
            mScannedMap = new HashMap<String, Boolean>();
        }
        if (dirs != null && dirs.length > 1) {
            for (String dir : dirs) {
                mScannedMap.put(dir, false);
            }
        }
    }

    /**
     * Files are grouped under the key that LocalVideo.getPath() returns. doScan() later reads a
     * list back by the directory's absolute path.
     */
    private void recordFile(File file) {

        Log.i(TAG, "recordFile begin");

        LocalVideo lmfile = new LocalVideo(file);
        ArrayList<LocalVideo> list = mDirMediasMap.get(lmfile.getPath());
        if (list == null) {
            list = new ArrayList<LocalVideo>();
        }
        list.add(lmfile);
        mDirMediasMap.put(lmfile.getPath(), list);
    }

    private void reset() {
        mDirMediasMap.clear();
        mScannedNum = 0;
        mFileExistFilter = null;
        mFileSizeFilter = null;
        mFileSuffixFilter = null;
        mFileModifiedFilter = null;
        mSoftLinkFilter = null;
    }

    private void setScannedFlagIfInMap(String dir) {
        Boolean flag = mScannedMap.get(dir);
        if (flag != null) {
            mScannedMap.put(dir, true);
        }
    }

    /**
     * Only the listener is dropped. A running scan continues, but each later callback is skipped
     * because every call site checks mScannable for null.
     */
    @Override
    public void cancel() {
        if (mScannable != null) {
            mScannable = null;
        }
    }

    @Override
    public int getMode() {
        return mMode;
    }

    @Override
    public int getScannedNum() {
        return mScannedNum;
    }

    @Override
    public boolean isScanning() {
        return mScanning;
    }

    @Override
    public boolean needFilter(File file) {
        Filter base = mFileExistFilter; // 首先判断文件是否存在
        // 过滤器的顺序涉及到效率的问题
        if (file.isFile()) {
            // setNext() returns its argument, so this rebuilds the chain on the shared filter
            // instances for every call. Files are checked for existence, then size, then suffix;
            // directories for existence, then soft link.
            base.setNext(mFileSizeFilter).setNext(mFileSuffixFilter); // 文件大小，文件后缀
        } else {
            base.setNext(mSoftLinkFilter);
        }
        // isFiltered() stops at the first filter that rejects, because || short-circuits. A
        // missing directory therefore never reaches the soft-link check.
        return base.isFiltered(file);
    }

    @Override
    public void registerScannable(Scannable scannable) {
        mScannable = scannable;
    }

    @Override
    public void scan(String... dirs) {
        synchronized (this) {
            // The whole body holds this object's lock, so a second thread waits here instead of
            // returning. The flag stops re-entry from the same thread, such as a callback that
            // calls scan() again.
            if (mScanning) {
                return;
            }
            Log.i(TAG, "scan mScanning = " + mScanning);
            long start = System.currentTimeMillis();
            mDirMediasMap.clear();

            // 初始化
            mScannedNum = 0;
            mFileExistFilter = null;
            mFileSizeFilter = null;
            mFileSuffixFilter = null;
            mFileModifiedFilter = null;
            mSoftLinkFilter = null;

            // No roots means onCompleted() without onStart(), and mScanning stays false.
            if (dirs == null || dirs.length == 0) {
                if (mScannable != null) {
                    mScannable.onCompleted();
                }
                return;
            }
            mScanning = true;
            if (mScannable != null) {
                mScannable.onStart();
            }

            // 数据库中的视频文件夹
            mDirs = DBReader.getInstance().queryAllLocalVideoName();
            // 建立扫描记录表
            initScannedMap(dirs);
            // 初始化过滤器
            createFilters();
            for (String dir : dirs) {
                File folder = new File(dir);
                doScan(folder);
            }
            // 释放过滤器
            destroyFilters();
            // 释放扫描记录表
            clearScannedMap();

            if (mScannable != null) {
                mScannable.onCompleted();
            }

            // mScanning is cleared after onCompleted(), so isScanning() still returns true inside
            // that callback.
            mScanning = false;
            long end = System.currentTimeMillis();
            Log.i(TAG, "Scan elapsed:" + (end - start));
        }
    }

    @Override
    public void setMode(int mode) {
        mMode = mode;
    }

    @Override
    public void unregisterScannable() {
        mScannable = null;
    }
}
