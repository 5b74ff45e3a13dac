/*
 * Collects bytes from an RTSP-over-TCP stream and cuts them into RTP packets, each framed by a
 * 4-byte interleaved header: byte 0x24, a channel byte, then a 16-bit big-endian length. add
 * appends at mTail, and extraction reads from mOffset, so the bytes between the two are the
 * unconsumed data. extractRtpPackets takes every complete frame, skips ahead past bad data, then
 * compacts the leftover bytes to the start of the array. extractRtpPacket takes at most one frame
 * and clears the buffer on any error. A header is accepted only when its channel byte matches one
 * of the configured video or audio channels.
 */
package com.elvefen.gmplayer;

import java.util.ArrayList;

class PacketBuffer {

    private final static String LOG_TAG = "PacketBuffer";

    /**
     * Bytes in the interleaved header: the 0x24 marker, the channel and two length bytes.
     */
    private final static int SIZE_TCP_INTERLEAVED_FRAME = 4;

    private final static int MESSAGE_NOT_ENOUGH_INFORMATION = -1;
    private final static int MESSAGE_BROKEN_PACKET = -2;

    /**
     * Read position of the next unparsed frame; it stays in 0..mTail.
     */
    private int mOffset = 0;
    /**
     * End of valid data; add writes here.
     */
    private int mTail = 0;
    private int mMaxLength = 0;

    /**
     * The last packet parsed by extractRtpPackets, held back until another valid frame follows it,
     * so a broken frame right after it drops it too.
     */
    private RtpPacket mUnconfirmedRtpPacket;

    private byte[]  mBuffer;

    /**
     * A value of -1 marks a channel as unused; no header can match it.
     */
    private int mVideoChannel1 = -1;
    private int mVideoChannel2 = -1;

    private int mAudioChannel1 = -1;
    private int mAudioChannel2 = -1;

    public PacketBuffer(int length,
                        MediaDescriptor.VideoDescriptor video_descriptor,
                        MediaDescriptor.AudioDescriptor audio_descriptor) {
        mBuffer = new byte[length];
        mMaxLength = length;

        mVideoChannel1 = video_descriptor.interleavedChannel1;
        mVideoChannel2 = video_descriptor.interleavedChannel2;
        mAudioChannel1 = audio_descriptor.interleavedChannel1;
        mAudioChannel2 = audio_descriptor.interleavedChannel2;
    }

    /**
     * Overflow clears all unconsumed bytes before copying, so length must not exceed the buffer
     * size, or arraycopy throws even after the reset.
     */
    public void add(byte[] data, int length) {
        if (mTail + length > mBuffer.length) {
            Log.e(LOG_TAG, "buffer will out of index, reset buffer");
            resetBuffer();
        }

        System.arraycopy(data, 0, mBuffer, mTail, length);
        mTail += length;
    }

    public ArrayList<RtpPacket> extractRtpPackets() {
        ArrayList<RtpPacket> rtpPackets = new ArrayList<>();

        int messageID;
        while (true) {
            // Passing false makes a bad header come back as MESSAGE_BROKEN_PACKET, so this loop
            // can drop the held packet before skipping ahead.
            messageID = getRtpPacketLength(false);
            if (messageID == MESSAGE_BROKEN_PACKET) {
                Log.e(LOG_TAG, "broken packet (incorrect header)");
                removeUnconfirmedPacket();

                if (findAndMoveToNextPacket()) {
                    continue;
                }
                break;
            } else if (messageID == MESSAGE_NOT_ENOUGH_INFORMATION) {
                break;
            }

            int length = messageID;
            // Twelve bytes is the fixed RTP header, so any shorter frame is rejected. A frame
            // longer than the buffer minus the 4-byte header could never be completed; for a
            // 2048-byte buffer, lengths above 2044 are refused.
            if (length <= 12 || length > mMaxLength - SIZE_TCP_INTERLEAVED_FRAME) {
                // broken
                Log.e(LOG_TAG, "broken packet (incorrect length)");
                removeUnconfirmedPacket();

                if (!findAndMoveToNextPacket()) {
                    break;
                }
                continue;
            }

            // The frame is incomplete, so mOffset stays on its header and the next call parses it
            // again after more data is added.
            if (length + SIZE_TCP_INTERLEAVED_FRAME > remainDataLength()) {
                // wait for other data for full packet
                // not enough data
                break;
            }

            // got a packet
            byte[] rtp_frame = new byte[length + SIZE_TCP_INTERLEAVED_FRAME];
            System.arraycopy(mBuffer,
                    mOffset,
                    rtp_frame,
                    0,
                    length + SIZE_TCP_INTERLEAVED_FRAME);
            // Consumes the header plus payload; e.g. a length of 300 moves mOffset forward by 304.
            mOffset += length + SIZE_TCP_INTERLEAVED_FRAME;

            // init as rtp packet
            RtpPacket rtpPacket;
            try {
                rtpPacket = new RtpPacket(rtp_frame, rtp_frame.length);
            } catch (BrokenPacketException e) {
                Log.e(LOG_TAG, "broken packet (incorrect payload)");
                e.printStackTrace();
                removeUnconfirmedPacket();

                if (!findAndMoveToNextPacket()) {
                    break;
                }
                continue;
            }

            // The previous packet is confirmed only now, because this valid frame directly follows
            // it.
            if (mUnconfirmedRtpPacket != null) {
                rtpPackets.add(mUnconfirmedRtpPacket);
            }
            mUnconfirmedRtpPacket = rtpPacket;
        }

        // Moves the unparsed tail to index 0 so that later add calls have the most room.
        rewind();

        return rtpPackets;
    }

    /**
     * Returns null when no complete frame is available or on any error. Passing true lets a bad
     * header be skipped by a forward scan instead of reported. Unlike extractRtpPackets, this
     * never compacts, so consumed space is reclaimed only when resetBuffer runs, for example from
     * add on overflow.
     */
    public RtpPacket extractRtpPacket() {
        RtpPacket rtpPacket = null;

        int messageID;
        messageID = getRtpPacketLength(true);
        if (messageID == MESSAGE_BROKEN_PACKET) {
            Log.e(LOG_TAG, "broken packet (incorrect header), reset buffer");
            resetBuffer();
            return rtpPacket;
        } else if (messageID == MESSAGE_NOT_ENOUGH_INFORMATION) {
            return rtpPacket;
        }

        int length = messageID;
        if (length <= 12 || length > mMaxLength - SIZE_TCP_INTERLEAVED_FRAME) {
            Log.e(LOG_TAG, "broken packet (incorrect length), reset buffer");
            resetBuffer();
            return rtpPacket;
        }

        if (length + SIZE_TCP_INTERLEAVED_FRAME > remainDataLength()) {
            return rtpPacket;
        }

        // got a packet
        byte[] rtp_frame = new byte[length + SIZE_TCP_INTERLEAVED_FRAME];
        System.arraycopy(mBuffer,
                         mOffset,
                         rtp_frame,
                         0,
                         length + SIZE_TCP_INTERLEAVED_FRAME);
        mOffset += length + SIZE_TCP_INTERLEAVED_FRAME;
        try {
            rtpPacket = new RtpPacket(rtp_frame, rtp_frame.length);
        } catch (BrokenPacketException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "broken packet (incorrect payload), reset buffer");
            resetBuffer();
            rtpPacket = null;
        }

        return rtpPacket;
    }

    private int remainDataLength() {
        return mTail - mOffset;
    }

    /**
     * Example: with mOffset 100 and mTail 130, the 30 remaining bytes move to index 0, mTail
     * becomes 30 and mOffset becomes 0.
     */
    private void rewind() {
        byte[] oldBuffer = mBuffer.clone();
        System.arraycopy(oldBuffer, mOffset, mBuffer, 0, mTail - mOffset);
        mTail -= mOffset;
        mOffset = 0;
    }

    private void resetBuffer() {
        Log.e(LOG_TAG, "reset, dropped length = " + (mTail - mOffset));
        mOffset = 0;
        mTail = 0;
    }

    /**
     * Returns MESSAGE_NOT_ENOUGH_INFORMATION when fewer than 4 bytes remain. Otherwise it returns
     * the length field from header bytes 2 and 3.
     */
    private int getRtpPacketLength(boolean moveToNextPacketIfPacketBroken) {
        int length = MESSAGE_NOT_ENOUGH_INFORMATION;
        if (remainDataLength() < SIZE_TCP_INTERLEAVED_FRAME) {
            return length;
        }

        // The channel byte is signed, so a 0xFF byte reads as -1; the -1 guards keep it from
        // matching an unused channel.
        if (mBuffer[mOffset] != 0x24 ||
           (!(mBuffer[mOffset + 1] == mVideoChannel1 && mVideoChannel1 != -1 ||
              mBuffer[mOffset + 1] == mVideoChannel2 && mVideoChannel2 != -1 ||
              mBuffer[mOffset + 1] == mAudioChannel1 && mAudioChannel1 != -1 ||
              mBuffer[mOffset + 1] == mAudioChannel2 && mAudioChannel2 != -1))) {
            if (moveToNextPacketIfPacketBroken) {
                if (findAndMoveToNextPacket()) {
                    // Each recursion starts at least one byte further on, so it ends when a valid
                    // header is found or the data runs out.
                    length = getRtpPacketLength(true);
                }
            } else {
                return MESSAGE_BROKEN_PACKET;
            }
        } else {
            length = getInt(mBuffer,
                            mOffset + 2,
                            mOffset + SIZE_TCP_INTERLEAVED_FRAME);
        }

        return length;
    }

    private void removeUnconfirmedPacket() {
        if (mUnconfirmedRtpPacket != null) {
            Log.v(LOG_TAG, "remove unconfirmed packet");
            mUnconfirmedRtpPacket = null;
        }
    }

    /**
     * Searches from one past mOffset for 0x24 followed by a configured channel byte. The loop
     * stops before the last byte because the channel byte at i + 1 must exist.
     */
    private boolean findAndMoveToNextPacket() {
        int i;
        for (i = mOffset + 1 ; i < mTail - 1 ; i++) {
            if (mBuffer[i] == 0x24 &&
               (mBuffer[i + 1] == mVideoChannel1 && mVideoChannel1 != -1 ||
                mBuffer[i + 1] == mVideoChannel2 && mVideoChannel2 != -1 ||
                mBuffer[i + 1] == mAudioChannel1 && mAudioChannel1 != -1 ||
                mBuffer[i + 1] == mAudioChannel2 && mAudioChannel2 != -1)) {
                Log.e(LOG_TAG, "found next, dropped length = " + (i - mOffset));
                mOffset = i;
                return true;
            }
        }

        Log.e(LOG_TAG, "not found next, dropped length = " + (i - mOffset));
        // When nothing is found, the last byte is kept for the next scan; e.g. mOffset 10 and
        // mTail 20 give i = 19. The min keeps mOffset from passing mTail when fewer than two bytes
        // remained.
        mOffset = Math.min(i, mTail);
        return false;
    }

    /**
     * Reads bytes begin to end-1 as an unsigned big-endian number; for example, 0x01 0x2C gives
     * 300.
     */
    private long getLong(byte[] data, int begin, int end) {
        long n = 0;
        for (int i = begin; i < end; i++) {
            n <<= 8;
            n += data[i] & 0x00ff;
        }
        return n;
    }

    private int getInt(byte[] data, int begin, int end) {
        return (int) getLong(data, begin, end);
    }

}
