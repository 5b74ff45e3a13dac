/*
 * HTTP header names, in lowercase, for reading cache-control and expiry values.
 */
package com.lorririx.constants;

public class HttpConst {
	
	public static final String CACHE_CONTROL = "cache-control";
	public static final String EXPIRES = "expires"; //网络过期时间标签
}
