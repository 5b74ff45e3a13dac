package com.lorririx.resdownload.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorririx.log.Log;
import com.lorririx.resdownload.entity.LoadInfo;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程分段下载一个文件：每个线程用 Range 请求下载自己的一段，每写入一块就向 Handler 发送
 * Message(what 1, obj url, arg1 写入的字节数)。暂停后再次 download() 从各段已下载的位置继续。
 */
public class Downloader {
    private static final String TAG = "Downloader";
    private static final int INIT = 1;
    private static final int DOWNLOADING = 2;
    private static final int PAUSE = 3;

    private String urlstr;
    private String localfile;
    private int threadcount;
    private Handler mHandler;
    private int fileSize;
    private int[] starts;
    private int[] ends;
    private int[] completes; // 每段已下载的字节数
    private volatile int state = INIT;
    private volatile int generation; // 每次 download() 加一，旧一轮的线程据此停下
    private Thread[] threads; // 每段最近启动的线程

    public Downloader(String urlstr, String savePath, String fileName, int threadcount, Context context, Handler mHandler) {
        this.urlstr = urlstr;
        this.localfile = savePath + fileName;
        this.threadcount = threadcount;
        this.mHandler = mHandler;
    }

    public boolean isDownloading() {
        return state == DOWNLOADING;
    }

    /**
     * 第一次调用时取得文件大小、建好本地文件并分段；取不到时返回 null
     */
    public LoadInfo getDownloaderInfors() {
        if (completes == null) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urlstr).openConnection();
                conn.setConnectTimeout(5000);
                fileSize = conn.getContentLength();
                conn.disconnect();
                if (fileSize <= 0) {
                    return null;
                }
                new File(localfile).getParentFile().mkdirs();
                RandomAccessFile file = new RandomAccessFile(localfile, "rw");
                file.setLength(fileSize);
                file.close();
            } catch (Exception e) {
                Log.e(TAG, "getDownloaderInfors " + urlstr + ": " + e);
                return null;
            }
            int range = fileSize / threadcount;
            starts = new int[threadcount];
            ends = new int[threadcount];
            for (int i = 0; i < threadcount; i++) {
                starts[i] = i * range;
                ends[i] = i == threadcount - 1 ? fileSize - 1 : (i + 1) * range - 1;
            }
            completes = new int[threadcount];
        }
        int complete = 0;
        for (int c : completes) {
            complete += c;
        }
        return new LoadInfo(fileSize, complete);
    }

    public void download() {
        if (completes == null || state == DOWNLOADING) {
            return;
        }
        state = DOWNLOADING;
        generation++;
        if (threads == null) {
            threads = new Thread[threadcount];
        }
        for (int i = 0; i < threadcount; i++) {
            if (starts[i] + completes[i] <= ends[i]) {
                DownloadThread t = new DownloadThread(i);
                t.previous = threads[i];
                threads[i] = t;
                t.start();
            }
        }
    }

    public void pause() {
        state = PAUSE;
    }

    public void reset() {
        state = INIT;
    }

    private class DownloadThread extends Thread {
        private int index;
        private int gen;
        private Thread previous;

        DownloadThread(int index) {
            this.index = index;
            this.gen = generation;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile file = null;
            try {
                if (previous != null) {
                    previous.join();
                }
                int from = starts[index] + completes[index];
                if (from > ends[index] || gen != generation) {
                    return;
                }
                conn = (HttpURLConnection) new URL(urlstr).openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestProperty("Range", "bytes=" + from + "-" + ends[index]);
                InputStream is = conn.getInputStream();
                file = new RandomAccessFile(localfile, "rw");
                file.seek(from);
                byte[] buffer = new byte[4096];
                int length;
                while (state != PAUSE && gen == generation && (length = is.read(buffer)) != -1) {
                    file.write(buffer, 0, length);
                    completes[index] += length;
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = urlstr;
                    message.arg1 = length;
                    mHandler.sendMessage(message);
                }
            } catch (Exception e) {
                Log.e(TAG, "download " + urlstr + ": " + e);
                state = PAUSE; // 出错后停下，再次 download() 时从已下载的位置继续
            } finally {
                try {
                    if (file != null) {
                        file.close();
                    }
                } catch (Exception e) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
