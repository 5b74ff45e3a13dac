package com.lorririx.entity;

/**
 * 设备扫描到的一个热点（wifi_site_survey的wtable项）
 */
public class WtableInfo {
}
