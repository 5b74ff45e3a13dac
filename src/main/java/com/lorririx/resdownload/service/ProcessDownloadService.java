/*
 * Same per-url download tracking as DownloadService, but each download() runs on a new thread. It
 * also returns early when the url's downloader is already running, so a repeated call neither adds
 * an entry nor restarts it. Progress arrives as what-1 messages on the service handler, which add
 * bytes to the url's total and replace its FileStatus in the static list. At completion the entry
 * is flagged 1, and one second later the callback is notified and delete() schedules removal from
 * every map after another second. onCreate also starts a timer that counts seconds in the static
 * number.
 */
package com.lorririx.resdownload.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Button;

import com.lorririx.constants.CommConst;
import com.lorririx.resdownload.entity.FileStatus;
import com.lorririx.resdownload.entity.LoadInfo;
import com.lorririx.resdownload.utils.Downloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProcessDownloadService extends Service{

    public static int number = 0;
    /**
     * Static and shared by every instance. Entries use the same FileStatus layout as
     * DownloadService, where the third value is 1 once complete.
     */
    public static List<FileStatus> list = new ArrayList<FileStatus>();
    public static Map<String, String> localDownList = new HashMap<String, String>();// 初始化下载文件url和名称hashmap
    public static Map<String, Downloader> downloaders = new HashMap<String, Downloader>();// 初始化下载文件url和下载器hashmap

    public IBinder binder = new MyBinder();

    public final String savePath = CommConst.RESOURCE_PATH;

    /**
     * Both maps are keyed by url. They must hold the url before its first progress message
     * arrives, because handleMessage unboxes their values directly.
     */
    private Map<String, Integer> completeSizes = new HashMap<String, Integer>();// 初始化下载文件url和已下载大小hashmap
    private Map<String, Integer> fileSizes = new HashMap<String, Integer>();// 初始化下载文件url和文件大小hashmap
    /**
     * Replaced on every download() call, so Pause() only reaches the downloader for the most
     * recent url.
     */
    private Downloader downloader;
    // 线程数
    private int threadCount = 3;

    private FileStatus mFileStatus = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The timer raises the shared static number once per second, starting immediately, on the
        // Timer's own thread rather than on the handler.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                number++;
            }
        }, 0, 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class MyBinder extends Binder {
        public ProcessDownloadService getService(){
            return ProcessDownloadService.this;
        }
    }

    /**
     * Built with no looper argument, so it handles messages on the thread that constructs the
     * service.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                final String url = (String) msg.obj; // 获取当前下载的文件url
                int length = msg.arg1; // 获取下载时写入本地文件的长度
                // Throws NullPointerException on unboxing if the url is not in completeSizes.
                // Example: a total of 500 plus an arg1 of 250 gives 750.
                final int completeSize = completeSizes.get(url) + length; // 读取已完成的长度值
                int fileSize = fileSizes.get(url); //文件总大小
                completeSizes.put(url, completeSize); //重新存入已完成大小的hashmap中
                synchronized (list) {
                    for (int i = 0; i < list.size(); i++) {
                        FileStatus fi = list.get(i);
                        if (fi.getUrl().equals(url)) {
                            // Finishing needs an exact match. For a 750-byte file, a total of 750
                            // finishes it, while a total that overshoots to 800 never does.
                            if (completeSize == fi.getFileSize()) {
                                completeSizes.put(url, 0);
                                final FileStatus doneStatus = new FileStatus(fi.getName(), fi.getUrl(), 1, completeSize, fi.getFileSize());
                                list.set(i, doneStatus);
                                // The finish callbacks run one second later with the status of
                                // the file that completed.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With no callback registered, neither the callbacks nor
                                        // delete() run, so the finished entry and its map values
                                        // stay in place.
                                        if (null != loadCallback) {
                                            loadCallback.refreshUI(doneStatus);
                                            loadCallback.finishProgress(doneStatus);
                                            delete(url);
                                        }
                                    }
                                }, 1000);
                            } else {
                                if (loadCallback != null) {
                                    // This passes the entry from before the update, so its byte
                                    // count lags by the current message's length.
                                    loadCallback.refreshProgress(fi);
                                }
                                list.set(i, new FileStatus(fi.getName(), fi.getUrl(), 0, completeSize, fi.getFileSize()));
                            }
                            // Keeps the entry most recently changed by a progress message.
                            mFileStatus = list.get(i);
                        }
                    }
                }

            }
        }
    };
    //下载方法
    public void download(final String url, String name) {
        // The extension is taken from the last dot in the last path segment of the url; a
        // segment without a dot gives no extension.
        String lastSegment = url.substring(url.lastIndexOf("/") + 1);
        final String fileName = name + (lastSegment.lastIndexOf(".") >= 0 ? lastSegment.substring(lastSegment.lastIndexOf(".")) : ""); //文件全名
        new Thread(new Runnable() {
            @Override
            public void run() {
                  /*
                    1. 构建下载器
                    2.判断是否有这个下载器
                    3.构建下载信息类
                */
                downloader = downloaders.get(url); // 构建下载器

                if(downloader == null){ //判断是否有这个下载器
                    downloader= new Downloader(url,savePath,fileName,threadCount,ProcessDownloadService.this,handler); // 重新构建下载器
                    downloaders.put(url,downloader);
                }
                // If the url's downloader is already running, nothing is re-seeded, no duplicate
                // entry is added and download() is not called again.
                if(downloader.isDownloading())
                    return;
                final LoadInfo loadInfors = downloader.getDownloaderInfors(); // 构建下载信息类
                if(null != loadInfors){
                    final FileStatus fi = new FileStatus(fileName,url,0,loadInfors.getComplete(),loadInfors.getFileSize()); //重新构建文件信息类
                    // Posted before download() so that it is queued ahead of progress messages
                    // sent afterwards, which need the seeded values.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            completeSizes.put(url, loadInfors.getComplete()); //重新初始化已下载完成长度值
                            fileSizes.put(url, fi.getFileSize());//初始化文件总大小
                            list.add(fi); //存入已下载队列
                        }
                    });
                    downloader.download(); //开始下载
                }
            }
        }).start();

    }

    /**
     * 下载类接口
     */
    public interface DownLoadCallback{
        /**
         * 刷新进度UI
         * @param fi
         */
        void refreshProgress(FileStatus fi);
        void finishProgress(FileStatus fi);
        void refreshUI(FileStatus fi);
        void deleteFile(String url);
    }
    private DownLoadCallback loadCallback;

    public void Pause() {
        if (downloader != null){
            downloader.pause();
        }
    }

    //重新下载
    public void reDownload(Button reDown, String url, String realPath, Handler handler2) {
    }


    /**
     * 删除文件
     *
     * @param url
     */
    public void delete(final String url) {
        // A downloader is paused immediately, but its entry and map values remain for one more
        // second, until the posted cleanup runs.
        Downloader d = downloaders.get(url);
        if (d != null) {
            d.pause();
        }
        //延时
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < list.size(); i++) {
                    FileStatus info = list.get(i);
                    if (info.getUrl().equals(url)) {
                        list.remove(i);
                        // Decrementing after remove() re-checks index i, which now holds the next
                        // element.
                        i--;
                    }
                }
                // A later download() of this url finds no downloader and builds a fresh one.
                localDownList.remove(url);
                downloaders.remove(url);
                completeSizes.remove(url);
                fileSizes.remove(url);
                if (loadCallback != null) {
                    loadCallback.deleteFile(url);
                }
            }
        }, 1000);
    }

    /**
     * Holds a single callback, so registering a new one replaces any previous one.
     */
    public void setLoadCallback(DownLoadCallback loadCall) {
        this.loadCallback = loadCall;
    }
}
