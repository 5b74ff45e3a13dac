/*
 * Immutable pair of a status code and a body string, both fixed by the constructor.
 */
package com.lorririx.entity;

/**
 * 一次HTTP请求的结果：状态码和响应体（错误状态时为错误页的内容）
 */
public class HttpResponse {

	private int responseCode;
	private String responseBody;

	public HttpResponse(int responseCode, String responseBody) {
		this.responseCode = responseCode;
		this.responseBody = responseBody;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseBody() {
		return responseBody;
	}
}
