/*
 * Stands in for RTSPClientLib (br.com.voicetechnology.rtspclient, a modified fork; not served by
 * any registry): thrown when a request needs a header that no response has given yet.
 */
package br.com.voicetechnology.rtspclient;

public class MissingHeaderException extends Exception {
	public MissingHeaderException(String header) {
		super("missing header: " + header);
	}
}
