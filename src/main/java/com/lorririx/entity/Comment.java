/*
 * Holds one comment's author id, name and portrait image, its text and creation time as strings;
 * the class only reads them out and never sets them itself.
 */
package com.lorririx.entity;

/**
 * 评论
 */
public class Comment {

	private String userId;
	private String userName;
	private String portraitImage;
	private String content;
	private String createTime;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getPortraitImage() {
		return portraitImage;
	}

	public String getContent() {
		return content;
	}

	public String getCreateTime() {
		return createTime;
	}
}
