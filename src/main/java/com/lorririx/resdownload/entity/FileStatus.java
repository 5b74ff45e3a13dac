package com.lorririx.resdownload.entity;

/**
 * 下载队列中一个文件的状态，state 0 下载中，1 已完成
 */
public class FileStatus {
    private String name;
    private String url;
    private int state;
    private int completeSize;
    private int fileSize;

    public FileStatus(String name, String url, int state, int completeSize, int fileSize) {
        this.name = name;
        this.url = url;
        this.state = state;
        this.completeSize = completeSize;
        this.fileSize = fileSize;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getState() {
        return state;
    }

    public int getCompleteSize() {
        return completeSize;
    }

    public int getFileSize() {
        return fileSize;
    }
}
