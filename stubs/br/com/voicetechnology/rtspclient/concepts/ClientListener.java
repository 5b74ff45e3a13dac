/*
 * Stands in for RTSPClientLib (br.com.voicetechnology.rtspclient, a modified fork; not served by
 * any registry). Every call comes on the client's reader thread ("RTSPClient").
 */
package br.com.voicetechnology.rtspclient.concepts;

public interface ClientListener {
	/** A response to one of the client's requests, matched by CSeq. */
	void response(Client client, Request request, Response response);

	/** A response came for the request but could not be read as RTSP. */
	void requestFailed(Client client, Request request, Throwable cause);

	/** The connection failed or was closed by the server. */
	void generalError(Client client, Throwable cause);

	/** The SDP body of a successful DESCRIBE, given before response() for it. */
	void mediaDescriptor(Client client, String descriptor);

	/** No response came within the request timeout; the request is forgotten. */
	void requestTimeout();
}
