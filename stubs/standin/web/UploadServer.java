// Stand-in for the app's upload server (UrlConst.UPLOAD_URL, port 9999), as UploadFileService,
// ProcessUploadFileService and SocketUtils speak to it: one chunk per connection (writeUTF
// "tag:name:uid:index:count:time", writeLong file size, writeLong chunk size, the bytes; answer writeInt 1 and
// writeUTF the file's URL), the chunks joined into a file that the web service stand-in serves at that URL;
// and "3:<url>" asks for the play address of a kept resource (answer writeInt 1 and writeUTF it, else 0).
package standin.web;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class UploadServer {
	public static final int PORT = 9999;

	private final WebService web;
	private ServerSocket server;
	/** "uid:time:name" → the chunks received so far, by index */
	private final Map<String, TreeMap<Integer, byte[]>> pending = new HashMap<String, TreeMap<Integer, byte[]>>();

	public UploadServer(WebService web) {
		this.web = web;
	}

	private Thread accept;

	public void start() throws IOException {
		server = new ServerSocket(PORT, 50, InetAddress.getByName(web.host));
		accept = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(s);
							}
						}, "upload").start();
					}
				} catch (IOException e) {
					// stopped
				}
			}
		}, "upload-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() throws IOException {
		server.close();
		// the port is free once the accepting thread is out of accept()
		try {
			accept.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public synchronized void reset() {
		pending.clear();
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			String header = in.readUTF();
			String url = header.startsWith("3:") ? playUrl(header.substring(2)) : chunk(header.split(":"), in);
			out.writeInt(url == null ? 0 : 1);
			if (url != null) {
				out.writeUTF(url);
			}
			out.flush();
			s.close();
		} catch (IOException e) {
			// the client went away: the chunk is not kept
		}
	}

	private String chunk(String[] h, DataInputStream in) throws IOException {
		long size = in.readLong();
		byte[] bytes = new byte[(int) in.readLong()];
		in.readFully(bytes);
		String path = "/res/" + h[2] + "/" + h[5] + "/" + h[1];
		synchronized (this) {
			TreeMap<Integer, byte[]> chunks = pending.get(path);
			if (chunks == null) {
				pending.put(path, chunks = new TreeMap<Integer, byte[]>());
			}
			chunks.put(Integer.parseInt(h[3]), bytes);
			if (chunks.size() == Integer.parseInt(h[4])) {
				ByteArrayOutputStream file = new ByteArrayOutputStream();
				for (byte[] c : chunks.values()) {
					file.write(c);
				}
				if (file.size() != size) {
					throw new IOException("chunks of " + path + " make " + file.size() + " bytes, not " + size);
				}
				pending.remove(path);
				web.putFile(path, file.toByteArray());
			}
		}
		return web.base() + path;
	}

	/** The address a kept resource plays from: its own, when the web service holds it or a post names it. */
	private String playUrl(String url) {
		synchronized (web) {
			if (url.startsWith(web.base()) && web.files.containsKey(url.substring(web.base().length()))) {
				return url;
			}
			for (WebService.Post p : web.posts.values()) {
				if (url.equals(p.url)) {
					return url;
				}
			}
		}
		return null;
	}
}
