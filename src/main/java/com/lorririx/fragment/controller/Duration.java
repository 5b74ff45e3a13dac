package com.lorririx.fragment.controller;

/**
 * 控制停留时长的表示
 */
public class Duration {

    /**
     *开始时间，单位为ms 
     */
    public static long mStartTimeMs;
    
    /**
     * 结束时间，单位为ms 
     */
    public static long mEndTimeMs;
}
