/*
 * Snapshots a file's directory, name, size and modification time once, at construction; later
 * changes to the file do not show here.
 */
package com.lorririx.entity;

import java.io.File;

/**
 * 扫描出的本地媒体文件，对应local_media表的一行
 */
public class LocalVideo {

	/** 所在目录的绝对路径 */
	private String path;
	private String localName;
	private long totalSize;
	private long lastModified;

	public LocalVideo(File file) {
		// getAbsoluteFile() lets a bare relative name still yield a directory; File.length() and
		// lastModified() give 0 when the file does not exist.
		path = file.getAbsoluteFile().getParent();
		localName = file.getName();
		totalSize = file.length();
		lastModified = file.lastModified();
	}

	public String getPath() {
		return path;
	}

	public String getLocalName() {
		return localName;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getLastModified() {
		return lastModified;
	}
}
