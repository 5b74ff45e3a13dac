/*
 * Stands in for RTSPClientLib (br.com.voicetechnology.rtspclient, a modified fork; not served by
 * any registry): RTSP over a plain TCP socket.
 */
package br.com.voicetechnology.rtspclient.transport;

import br.com.voicetechnology.rtspclient.concepts.Transport;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;

public class PlainTCP implements Transport {
	private Socket socket;
	private InputStream in;
	private int timeoutMs = 0;
	private volatile boolean dataRun = false;

	@Override
	public void connect(URI uri) throws IOException {
		socket = new Socket(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort());
		socket.setSoTimeout(timeoutMs);
		in = new BufferedInputStream(socket.getInputStream());
		dataRun = false;
	}

	@Override
	public void send(byte[] data) throws IOException {
		socket.getOutputStream().write(data);
	}

	@Override
	public int receive(byte[] buffer) throws IOException {
		if (in == null) {
			throw new SocketException("not connected");
		}
		return in.read(buffer, 0, buffer.length);
	}

	@Override
	public void setSocketTimeout(int timeoutMs) {
		this.timeoutMs = timeoutMs;
		try {
			if (socket != null) {
				socket.setSoTimeout(timeoutMs);
			}
		} catch (SocketException e) {
			// closed: the next receive reports it
		}
	}

	@Override
	public boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	@Override
	public void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	@Override
	public void setTCPDataRun(boolean run) {
		dataRun = run;
	}

	@Override
	public boolean isTCPDataRun() {
		return dataRun;
	}
}
