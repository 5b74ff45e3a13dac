/*
 * Listener base with empty before-request and after-response hooks for subclasses.
 */
package com.lorririx.https;

import com.lorririx.entity.HttpResponse;

/**
 * 抽象网络请求的东西，可以不做处理
 * 
 */
public abstract class HttpListener {

	protected void onPreGet() {}

	protected void onPostGet(HttpResponse response) {}
}
