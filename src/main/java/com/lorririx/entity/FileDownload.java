/*
 * A Parcelable holder of a file path and name; describeContents returns 0, which declares no file
 * descriptors in the parcel.
 */
package com.lorririx.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文件下载
 * 
 */
public class FileDownload implements Parcelable {

	public String filePath;
	public String fileName;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

}
