package com.lorririx.entity;

/**
 * 设备时间信息（SystemInfo的父类）
 */
public class Time {
}
