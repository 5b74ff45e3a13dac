/*
 * Describes one file-system entry: parent path, path, name, size, last-modified time, an int type
 * code, a child count and the first child's name. getSortCode turns the name into an int key. An
 * optional PreloadData, whose presence isFromPreload reports, adds video details such as ids,
 * title, URL, picture path and duration. The class is Serializable, and PreloadData is a
 * non-static inner class, so serializing a PreloadData also writes its enclosing LocalFile.
 */
package com.lorririx.entity;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serializable; thumbnail holds a Bitmap, which is not Serializable, so it is transient and
 * is not kept when a LocalFile is serialized.
 */
public class LocalFile implements Serializable {

	public static final String TAG = "LocalFile";

	/**
	 * Changing this value makes streams written with the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -5579836263538218982L;

	/**
	 * Type codes for setType; the setter does not check that a value is one of these four.
	 */
	public static final int TYPE_DIRECTOTY = 1;
	public static final int TYPE_FILE = 2;
	public static final int TYPE_FILE_SUPPORT = 3;
	public static final int TYPE_FILE_NOT_SUPPORT = 4;

	private int childSize;
	private String firstChildName;

	private String parentPath;

	private String path;

	private String name;

	private long size;

	private long lastModified;

	private int type;

	private PreloadData preloadData;

	private transient Bitmap thumbnail;

	public int getChildSize() {
		return childSize;
	}

	public String getFirstChildName() {
		return firstChildName;
	}

	public String getName() {
		return name;
	}

	public String getParentPath() {
		return parentPath;
	}

	public String getPath() {
		return path;
	}

	public PreloadData getPreloadData() {
		return preloadData;
	}

	public long getSize() {
		return size;
	}

	public int getSortCode() {
		// Needs a non-null name, or lastIndexOf throws NullPointerException.
		String temp = name;
		// Strips only the last extension: 'a.tar.gz' gives 'a.tar', and '.hidden' gives an empty
		// string whose hash is 0.
		int index = temp.lastIndexOf(".");
		if (index >= 0) {
			temp = temp.substring(0, index);
		}

		Pattern pattern = Pattern.compile("(\\d+)");
		Matcher matcher = pattern.matcher(temp);

		int preValue = temp.hashCode();
		String prefix = "";
		int combine = 0;
		int numValue = 0;
		String postfix = "";

		// Each match overwrites prefix, numValue and postfix, so only the last digit run counts:
		// 'clip12b' sets prefix 'clip', numValue 12 and postfix 'b'.
		while (matcher.find()) {
			String tmp = matcher.group().toString();
			prefix = temp.substring(0, temp.lastIndexOf(tmp));
			try {
				// Integer.hashCode is the value itself. A run too long for an int, such as
				// 3000000000, throws NumberFormatException, and numValue then falls back to the
				// hash of the digit string.
				numValue = Integer.valueOf(tmp).hashCode();
			} catch (Exception e) {
				numValue = tmp.hashCode();
				e.printStackTrace();
			}
			postfix = temp.substring(matcher.end());
		}

		// combine is never set, so the hash code of the name without extension is returned
		int result = preValue;
		if (combine != 0) {
			result = prefix.hashCode() + numValue + postfix.hashCode();
		}

		return result;
	}

	public int getType() {
		return type;
	}

	/**
	 * True exactly when preloadData is non-null.
	 */
	public boolean isFromPreload() {
		boolean result = false;
		if (preloadData != null) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	public void setChildSize(int childSize) {
		this.childSize = childSize;
	}

	public void setFirstChildName(String firstChildName) {
		this.firstChildName = firstChildName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPreloadData(PreloadData preloadData) {
		this.preloadData = preloadData;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setType(int type) {
		this.type = type;
	}

	public class PreloadData implements Serializable {

		private static final long serialVersionUID = -1556657037243494105L;

		private long sid;
		private int cid;
		private int ji;
		private long vid;
		private String videoTitle;
		private String url;
		private String picPath;
		private String duration;
		
		/**
		 * duration starts as an empty string, so getDuration returns "" rather than null until
		 * setDuration changes it.
		 */
		public PreloadData() {
			duration = "";
		}

		public int getCid() {
			return cid;
		}

		public String getDuration() {
			return duration;
		}

		public int getJi() {
			return ji;
		}

		public String getPicPath() {
			return picPath;
		}

		public long getSid() {
			return sid;
		}

		public String getUrl() {
			return url;
		}

		public long getVid() {
			return vid;
		}

		public String getVideoTitle() {
			return videoTitle;
		}

		public void setCid(int cid) {
			this.cid = cid;
		}

		public void setDuration(String duration) {
			this.duration = duration;
		}

		public void setJi(int ji) {
			this.ji = ji;
		}

		public void setPicPath(String picPath) {
			this.picPath = picPath;
		}

		public void setSid(long sid) {
			this.sid = sid;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setVid(long vid) {
			this.vid = vid;
		}

		public void setVideoTitle(String videoTitle) {
			this.videoTitle = videoTitle;
		}

	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

}
