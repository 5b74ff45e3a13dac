/*
 * Stands in for RTSPClientLib (br.com.voicetechnology.rtspclient, a modified fork; not served by
 * any registry): the client as its listener sees it.
 */
package br.com.voicetechnology.rtspclient.concepts;

public interface Client {
	Transport getTransport();
}
