package com.lorririx.resdownload.entity;

/**
 * 下载器的信息：文件总大小和已下载的大小
 */
public class LoadInfo {
    private int fileSize;
    private int complete;

    public LoadInfo(int fileSize, int complete) {
        this.fileSize = fileSize;
        this.complete = complete;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getComplete() {
        return complete;
    }
}
