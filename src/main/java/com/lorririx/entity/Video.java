/*
 * Holds a single private String name and declares no methods.
 */
package com.lorririx.entity;

/**
 * 本地视频信息
 * 
 */
public class Video {
	
	private String name;

}
