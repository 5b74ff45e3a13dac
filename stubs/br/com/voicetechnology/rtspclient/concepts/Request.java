/*
 * Stands in for RTSPClientLib (br.com.voicetechnology.rtspclient, a modified fork; not served by
 * any registry): one RTSP/1.0 request as sent.
 */
package br.com.voicetechnology.rtspclient.concepts;

public class Request {
	public enum Method { OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN }

	private final Method method;
	private final String uri;
	private final String text;

	public Request(Method method, String uri, int cseq, String... headers) {
		this.method = method;
		this.uri = uri;
		StringBuilder b = new StringBuilder(method + " " + uri + " RTSP/1.0\r\nCSeq: " + cseq + "\r\n");
		for (String header : headers) {
			if (header != null) {
				b.append(header).append("\r\n");
			}
		}
		text = b.append("\r\n").toString();
	}

	public Method getMethod() {
		return method;
	}

	public String getURI() {
		return uri;
	}

	@Override
	public String toString() {
		return text;
	}
}
