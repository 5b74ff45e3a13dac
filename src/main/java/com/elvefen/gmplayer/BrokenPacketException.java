/*
 * Checked exception for a packet that cannot be parsed; its message is prefixed with "broken
 * packet: ".
 */
package com.elvefen.gmplayer;

public class BrokenPacketException extends Exception {
    private static final long serialVersionUID = 1L;

    public BrokenPacketException(String s) {
        super("broken packet: " + s);
    }
}
