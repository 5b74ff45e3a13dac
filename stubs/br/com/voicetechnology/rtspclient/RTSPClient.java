/*
 * Stands in for RTSPClientLib's RTSPClient (br.com.voicetechnology.rtspclient, a modified fork;
 * not served by any registry): a small RTSP/1.0 client over TCP with interleaved RTP.
 * Requests are written on the caller's thread and return at once; a reader thread ("RTSPClient")
 * reads the responses and calls the ClientListener, so a listener may send the next request from
 * response(). Once the transport's TCP data run is set (after PLAY), the reader stops and the
 * bytes that follow are left to Transport.receive().
 */
package br.com.voicetechnology.rtspclient;

import br.com.voicetechnology.rtspclient.concepts.Client;
import br.com.voicetechnology.rtspclient.concepts.ClientListener;
import br.com.voicetechnology.rtspclient.concepts.Request;
import br.com.voicetechnology.rtspclient.concepts.Response;
import br.com.voicetechnology.rtspclient.concepts.Transport;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RTSPClient implements Client {
	private static final int REQUEST_TIMEOUT_MS = 10000;

	private Transport transport;
	private ClientListener listener;
	private final Map<Integer, Request> pending = new ConcurrentHashMap<>();
	private int cseq = 0;
	private String session;
	private String baseURI; // Content-Base, or the URI described

	/** ssl: not served; the caller sets the transport. */
	public RTSPClient(boolean ssl) {
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	@Override
	public Transport getTransport() {
		return transport;
	}

	public void setClientListener(ClientListener listener) {
		this.listener = listener;
	}

	/** authorization: the Authorization header's value, or null for none */
	public void options(URI uri, String authorization) throws IOException {
		send(Request.Method.OPTIONS, uri.toString(), auth(authorization));
	}

	public void describe(URI uri, String authorization) throws IOException {
		baseURI = uri.toString();
		send(Request.Method.DESCRIBE, baseURI, auth(authorization), "Accept: application/sdp");
	}

	/**
	 * resource: the media's control attribute, taken relative to the Content-Base (or uri) unless
	 * absolute. The stream is asked interleaved on channels channel1-channel2; localPort and
	 * mediaType go on no header over TCP.
	 */
	public void setup(URI uri, int localPort, int mediaType, String resource, int channel1, int channel2) throws IOException {
		String base = baseURI != null ? baseURI : uri.toString();
		String control = resource.startsWith("rtsp://") ? resource : base + (base.endsWith("/") ? "" : "/") + resource;
		send(Request.Method.SETUP, control, session == null ? null : "Session: " + session,
				"Transport: RTP/AVP/TCP;unicast;interleaved=" + channel1 + "-" + channel2);
	}

	public void play() throws IOException, MissingHeaderException {
		send(Request.Method.PLAY, baseURI, "Session: " + session(), "Range: npt=0.000-");
	}

	/** Once the data run is on, nothing reads the answer: the transport is closed after sending. */
	public void teardown() throws IOException, MissingHeaderException {
		send(Request.Method.TEARDOWN, baseURI, "Session: " + session());
		if (transport.isTCPDataRun()) {
			transport.disconnect();
		}
	}

	private String session() throws MissingHeaderException {
		if (session == null) {
			throw new MissingHeaderException("Session");
		}
		return session;
	}

	private static String auth(String authorization) {
		return authorization == null ? null : "Authorization: " + authorization;
	}

	private synchronized void send(Request.Method method, String uri, String... headers) throws IOException {
		if (!transport.isConnected()) {
			transport.setSocketTimeout(REQUEST_TIMEOUT_MS);
			transport.connect(URI.create(uri));
			new Thread("RTSPClient") {
				@Override
				public void run() {
					readResponses();
				}
			}.start();
		}
		Request request = new Request(method, uri, ++cseq, headers);
		pending.put(cseq, request);
		transport.send(request.toString().getBytes());
	}

	private void readResponses() {
		try {
			while (!transport.isTCPDataRun()) {
				Response response;
				try {
					response = readResponse();
				} catch (SocketTimeoutException e) {
					if (!pending.isEmpty()) {
						pending.clear();
						listener.requestTimeout();
					}
					continue;
				}
				Request request = pending.remove(parseInt(response.getHeader("CSeq")));
				if (request == null) {
					continue; // late answer to a request given up
				}
				if (response.getStatusCode() < 0) {
					listener.requestFailed(this, request, new IOException("not an RTSP response"));
					continue;
				}
				String sessionHeader = response.getHeader("Session");
				if (sessionHeader != null) {
					session = sessionHeader.split(";")[0].trim();
				}
				if (request.getMethod() == Request.Method.DESCRIBE && response.getStatusCode() == 200) {
					if (response.getHeader("Content-Base") != null) {
						baseURI = response.getHeader("Content-Base");
					}
					listener.mediaDescriptor(this, response.getBody());
				}
				listener.response(this, request, response);
				if (request.getMethod() == Request.Method.TEARDOWN) {
					transport.disconnect();
				}
			}
		} catch (IOException e) {
			// a disconnect of our own ends the reader quietly
			if (transport.isConnected()) {
				transport.disconnect();
				listener.generalError(this, e);
			}
		}
	}

	private Response readResponse() throws IOException {
		String status;
		do {
			status = readLine();
		} while (status.isEmpty());
		StringBuilder text = new StringBuilder(status).append("\r\n");
		Map<String, String> headers = new HashMap<>();
		for (String line = readLine(); !line.isEmpty(); line = readLine()) {
			text.append(line).append("\r\n");
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int length = parseInt(headers.get("content-length")); body.size() < length; ) {
			body.write(readByte());
		}
		String bodyText = body.toString();
		text.append("\r\n").append(bodyText);
		String[] parts = status.split(" ");
		int code = parts.length > 1 && parts[0].startsWith("RTSP/") ? parseInt(parts[1]) : -1;
		return new Response(code, headers, bodyText, text.toString());
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = readByte(); b != '\n'; b = readByte()) {
			line.write(b);
		}
		return line.toString().trim();
	}

	private int readByte() throws IOException {
		byte[] one = new byte[1];
		if (transport.receive(one) < 0) {
			throw new EOFException("connection closed");
		}
		return one[0];
	}

	private static int parseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
