/*
 * Stands in for RTSPClientLib (br.com.voicetechnology.rtspclient, a modified fork; not served by
 * any registry): the connection the RTSP messages and, after PLAY, the interleaved RTP go over.
 */
package br.com.voicetechnology.rtspclient.concepts;

import java.io.IOException;
import java.net.URI;

public interface Transport {
	/** Connects to the URI's host and port (554 when none). */
	void connect(URI uri) throws IOException;

	void send(byte[] data) throws IOException;

	/** Reads what has arrived into buffer: the count read, or -1 when the server closed. */
	int receive(byte[] buffer) throws IOException;

	/** Read timeout in ms, 0 for none. */
	void setSocketTimeout(int timeoutMs);

	boolean isConnected();

	void disconnect();

	/** Once set, the client stops reading responses and the bytes are left to receive(). */
	void setTCPDataRun(boolean run);

	boolean isTCPDataRun();
}
