/*
 * Wraps each RTP packet's payload as one PCMU audio unit with a microsecond presentation time. The
 * time comes from the packet's RTP timestamp, measured from the first packet seen. A jump forward
 * of more than 30 s is held at the previous time. Any configured extra buffering delay is added to
 * every result. The base and previous-time state persist across calls, so one instance serves one
 * stream.
 */
package com.elvefen.gmplayer;

class AudioHandler_PCMU extends AudioHandler {

    private static final String LOG_TAG = "AudioHandler-PCMU";

    private int mTimeSacle;
    private long mBaseTimestamp;
    private long mPreviousPresentationTimeUs;
    private long mExtendedBufferedTimeUs;

    public AudioHandler_PCMU(MediaDescriptor.AudioDescriptor audioDescriptior, int extendedBufferedTimeMs) {
        mTimeSacle = audioDescriptior.sampleRate;
        mExtendedBufferedTimeUs = extendedBufferedTimeMs * 1000;

        mBaseTimestamp = -1;
        mPreviousPresentationTimeUs = 0;
    }

    @Override
    public AudioUnit[] extract(RtpPacket pkt, boolean previousPacketLost) {

        byte[] payload = pkt.getPayload();
        long time = getPresentationTime(pkt);

        // The unit is marked not continuous when the packet before it was lost.
        AudioUnit unit = new AudioUnit(payload, AudioUnit.TYPE_PCMU_SMAPLE,  time, previousPacketLost == false);

        return new AudioUnit[]{unit};
    }

    private long getPresentationTime(RtpPacket pkt) {

        long presentationTimeUs = 0;
        // The first packet fixes the base and gets time zero.
        if (mBaseTimestamp == -1) {
            mBaseTimestamp = pkt.getTimestamp();
        } else {
            // Multiplying before dividing keeps precision. For example, at 8000 Hz a timestamp
            // 16000 above the base gives 16000 × 1,000,000 / 8000 = 2,000,000 µs.
            presentationTimeUs = (pkt.getTimestamp() - mBaseTimestamp) * 1000000 / mTimeSacle;
        }

        long differenceUs = presentationTimeUs - mPreviousPresentationTimeUs;
        // On a jump this large the unit reuses the previous time, but the tracker still advances
        // by the full jump. The next packet is therefore compared against the jumped position.
        if (differenceUs > 30000000) { // 30 seconds
            Log.w(LOG_TAG, "diff is too large : " + differenceUs );
            presentationTimeUs = mPreviousPresentationTimeUs;
            mPreviousPresentationTimeUs += differenceUs;
        } else {
            mPreviousPresentationTimeUs = presentationTimeUs;
        }

        if (mExtendedBufferedTimeUs > 0) {
            presentationTimeUs += mExtendedBufferedTimeUs;
        }

        return presentationTimeUs;
    }

}
