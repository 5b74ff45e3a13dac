/*
 * Holds a response made of an error code, error text, an action string and a list of DownloadData
 * entries, each pairing a download page with a version string. errCode is a String here, unlike
 * the int errCode of SplashEntity and UpdateApk.
 */
package com.lorririx.entity;

import java.util.List;

/**
 * 
 * @description 表示APK下载信息的Entity类
 *
 */
public class APKDownloadEntity {
    public String errCode;
    public String errInfo;
    public String action;
    public List<DownloadData> data;

    @Override
    public String toString() {
        return "APKDownloadEntity [errCode=" + errCode + ", errInfo=" + errInfo + ", action="
                + action + ", data=" + data + "]";
    }

    public class DownloadData {
        public String downloadPage;
        public String version;

        @Override
        public String toString() {
            return "DownloadData [downloadpage=" + downloadPage
                    + ", version=" + version + "]";
        }
    }
}
