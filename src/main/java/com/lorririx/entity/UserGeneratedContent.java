/*
 * Serializable holder of one community post: author, description, media URLs, type, counters and
 * the viewer's like and collect flags. Most fields only have getters; the author fields,
 * appreciateCount and the two flags can be changed.
 */
package com.lorririx.entity;

import java.io.Serializable;

/**
 * 社区中用户发布的一条内容（UGC），字段名即服务器JSON的键
 */
public class UserGeneratedContent implements Serializable {

	/**
	 * A fixed serialVersionUID keeps objects serialized before a change to the class readable
	 * after it, as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String contentId;
	private String userId;
	private String userName;
	private String portraitImage;
	private String description;
	/** 发布时间，毫秒数的字符串 */
	private String createTime;
	private String url;
	private String thumbImageUrl;
	/** "1"视频，"2"图片 */
	private String contentType;
	/** 时长，单位秒 */
	private int duration;
	private int commentCount;
	private int appreciateCount;
	/** 1已赞，0未赞 */
	private int isAppreciated;
	/** 1已收藏，0未收藏 */
	private int isCollected;

	public String getContentId() {
		return contentId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPortraitImage() {
		return portraitImage;
	}

	public void setPortraitImage(String portraitImage) {
		this.portraitImage = portraitImage;
	}

	public String getDescription() {
		return description;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getUrl() {
		return url;
	}

	public String getThumbImageUrl() {
		return thumbImageUrl;
	}

	public String getContentType() {
		return contentType;
	}

	public int getDuration() {
		return duration;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getAppreciateCount() {
		return appreciateCount;
	}

	public void setAppreciateCount(int appreciateCount) {
		this.appreciateCount = appreciateCount;
	}

	/**
	 * Despite the is prefix this returns the int flag, not a boolean; compare it with 1.
	 */
	public int isAppreciated() {
		return isAppreciated;
	}

	/**
	 * Changes only the flag; a caller toggling a like keeps appreciateCount in step through
	 * setAppreciateCount.
	 */
	public void setAppreciated(int isAppreciated) {
		this.isAppreciated = isAppreciated;
	}

	public int isCollected() {
		return isCollected;
	}

	public void setCollected(int isCollected) {
		this.isCollected = isCollected;
	}
}
