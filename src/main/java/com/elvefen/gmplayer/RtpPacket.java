/*
 * Parses one RTP packet, optionally preceded by the 4-byte interleaved frame header, into its
 * fixed-header fields and its payload. It reads the bytes in order through a DataInputStream over
 * the given array. When the first byte is 0x24, the 16-bit length from that header becomes
 * rtp_len; otherwise the caller's packet_length is used. Each getter guarded by rtp_len >= 12
 * returns a default value for shorter packets. The payload size is derived from rtp_len minus the
 * header length, and a negative result surfaces as BrokenPacketException.
 */
package com.elvefen.gmplayer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class RtpPacket {

    private String TAG = "RtpPacket";
    // If the socket is over TCP, the RTP packet is preceded by a 4 byte
    // interleaved frame header.
    private int tcp_interleave_frame = 4;
    private int rtp_len;

    private int channel = 0;
    private int version = 2;
    private boolean padding = false;
    private boolean extensions = false;
    private int cc = 0;
    private boolean marker = false;
    private int payloadType;
    private int seqNumber;
    private long timestamp;
    private long ssrc;
    private byte[] payload;

    /* Takes a byte[] which contains a RTP packet and wraps it. Throws an
     * exception if it finds any errors. That way we can be certain that all
     * instances of the RtpPacket class are valid.
     */
    public RtpPacket(byte[] buffer, int packet_length) throws BrokenPacketException {
        int prefix;
        DataInputStream in;

        try {
            in = new DataInputStream(new ByteArrayInputStream(buffer));
            prefix = in.read() & 0xff;
            // After the 4 interleave bytes, the fifth byte is re-read as the first RTP header
            // byte.
            if (prefix == 0x24) {
                /* Interleaved RTP packet */
                channel = in.read() & 0xff;
                /* Make len a 16 bit short */
                rtp_len = (in.read() & 0xff) << 8;
                rtp_len |= in.read() & 0xff;
                prefix = in.read() & 0xff;
            } else {
                rtp_len = packet_length;
            }
            // Example: a first byte of 0x80 gives version 2, no padding, no extension and a CSRC
            // count of 0.
            version = (prefix & 0xc0) >> 6;
            padding = (prefix & 0x20) == 0x20;
            extensions =  (prefix & 0x10) == 0x10;
            cc = prefix & 0x0f;
            // Example: 0xE0 gives marker true and payload type 96.
            prefix = in.read() & 0xff;
            marker = (prefix & 0x80) == 0x80;
            payloadType = (prefix & 0x7f);
            /* Make seqNumber a 16 bit short */
            seqNumber = (in.read() & 0xff) << 8;
            seqNumber |= in.read() & 0xff;
            /* Make timestamp an unsigned 32 bit integer stored in a long */
            timestamp = ((long)(in.read() & 0xff)) << 24;
            timestamp |= ((long)(in.read() & 0xff)) << 16;
            timestamp |= ((long)(in.read() & 0xff)) << 8;
            timestamp |= (long)(in.read() & 0xff);
            /* Make ssrc an unsigned 32 bit integer stored in a long */
            ssrc =  ((long)(in.read() & 0xff)) << 24;
            ssrc |= ((long)(in.read() & 0xff)) << 16;
            ssrc |= ((long)(in.read() & 0xff)) << 8;
            ssrc |= (long)(in.read() & 0xff);

            /* Get the payload */
            payload = new byte[getPayloadLength()];
            // ByteArrayInputStream returns only the bytes still available, so payload bytes past
            // the end of the buffer stay zero.
            in.read(payload, 0, getPayloadLength());
            in.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new BrokenPacketException("read packet failed");
        }
        catch (NegativeArraySizeException e)
        {
            e.printStackTrace();
            throw new BrokenPacketException("negative payload length");
        }
    }

    public int getChannel() {
        // A packet without the interleave header keeps channel 0.
        return rtp_len >= 12 ? channel : -1;
    }

    public int getLength() {
        return rtp_len;
    }

    public int getHeaderLength() {
        // Below 12 bytes the whole length counts as header, which makes the payload length 0.
        return rtp_len >= 12 ? getCscrCount() * 4 + 12 : rtp_len;
    }

    public int getPayloadLength() {
        return rtp_len >= 12 ? rtp_len - getHeaderLength() : 0;
    }

    public int getVersion() {
        return rtp_len >= 12 ? version : 0;
    }

    public boolean hasPadding() {
        return rtp_len >= 12 ? padding : false;
    }

    public boolean hasExtension() {
        return rtp_len >= 12 ? extensions : false;
    }

    public int getCscrCount() {
        return rtp_len >= 12 ? cc : 0;
    }

    public int getRTPLength() {
        return rtp_len;
    }

    public boolean hasMarker() {
        return rtp_len >= 12 ? marker : false;
    }

    public int getPayloadType() {
        return rtp_len >= 12 ? payloadType : -1;
    }

    public int getSequenceNumber() {
        return rtp_len >= 12 ? seqNumber : 0;
    }

    public long getTimestamp() {
        return rtp_len >= 12 ? timestamp : 0;
    }

    public long getSscr() {
        return rtp_len >= 12 ? ssrc : 0;
    }

    public byte[] getPayload() { return payload; }

    private static int getInt(byte b) {
        // Maps a signed byte into 0..255; for example, -1 becomes 255.
        return (b + 256) % 256;
    }

    /**
     * Big-endian unsigned accumulation of bytes begin to end-1, as in the stream parser.
     */
    private static long getLong(byte[] data, int begin, int end) {
        long n = 0;
        for (int i = begin; i < end; i++) {
            n <<= 8;
            n += data[i] & 0x00ff;
        }
        return n;
    }

    private static int getInt(byte[] data, int begin, int end) {
        return (int) getLong(data, begin, end);
    }

    private static boolean getBit(byte num, int place) {
        if ((num >> place) == 0x01)
            return true;
        else
            return false;
    }

}
