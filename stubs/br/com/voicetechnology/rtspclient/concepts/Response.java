/*
 * Stands in for RTSPClientLib (br.com.voicetechnology.rtspclient, a modified fork; not served by
 * any registry): one RTSP response as received; toString() gives its whole text.
 */
package br.com.voicetechnology.rtspclient.concepts;

import java.util.Map;

public class Response {
	private final int statusCode;
	private final Map<String, String> headers;
	private final String body;
	private final String text;

	/** headers: names in lower case */
	public Response(int statusCode, Map<String, String> headers, String body, String text) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.body = body;
		this.text = text;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getHeader(String name) {
		return headers.get(name.toLowerCase());
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		return text;
	}
}
