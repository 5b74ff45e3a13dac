/*
 * Adapts the RTSP client and the LanVideoPlay player to the MediaStreaming interface. start opens
 * the RTSP connection. When the client reports an established session with its transport, SPS, PPS
 * and media descriptor, a player is built, given the saved mute state and started. Until then, and
 * again after stop, the screenshot, recording and info calls do nothing or return null. Errors
 * from both the client and the player pass through sendError, which reports at most one
 * onForceStop and none after stop.
 */
package com.elvefen.gmplayer;

import android.view.Surface;

import br.com.voicetechnology.rtspclient.concepts.Transport;

class RtspStreaming implements MediaStreaming, LanVideoPlay.VideoPlayListener, Rtspclient.RtspclientListener {

    private final static String LOG_TAG = "RtspStreaming";

    private LanVideoPlay mVideoPlayer;
    private Rtspclient mRtspClient;

    private MediaStreaming.Listener mListener;
    private GMPlayer.Config mConfig;

    private Surface mSurface;

    private boolean mIsStopped = false;
    private boolean mIsMute = false;

    public RtspStreaming(MediaStreaming.Listener listener,
                         String uri,
                         Surface surface,
                         GMPlayer.Config config) {
        mListener = listener;
        mSurface = surface;
        mConfig = config;

        // The client is only built here; no connection is opened until start.
        mRtspClient = new Rtspclient(this, uri, config);
    }

    @Override
    public void start() {
        mRtspClient.startConnection();
    }

    @Override
    public void stop() {
        // Set before teardown so that errors raised while stopping are not reported as forced
        // stops.
        mIsStopped = true;

        if (mVideoPlayer != null) {
            mVideoPlayer.stopThread();
            mVideoPlayer = null;
        }
        mRtspClient.stopConnection();
    }

    @Override
    public void screenshot(boolean isThumbnail) {
        if (mVideoPlayer != null) {
            mVideoPlayer.screenshot(isThumbnail);
        }
    }

    @Override
    public void startRecording() {
        if (mVideoPlayer != null) {
            mVideoPlayer.startRecording();
        }
    }

    @Override
    public void stopRecording() {
        if (mVideoPlayer != null) {
            mVideoPlayer.stopRecording();
        }
    }

    @Override
    public void mute(boolean mute) {
        // Saved so that a player created later in onConnectionEstablished starts with the same
        // mute state.
        mIsMute = mute;
        if (mVideoPlayer != null) {
            mVideoPlayer.mute(mute);
        }
    }

    @Override
    public GMPlayer.RecentVideoInfo getRecentVideoInfo() {
        return (mVideoPlayer != null) ?
                mVideoPlayer.getRecentVideoInfo() :
                null;
    }

    /**
     * The flag makes this a one-shot: the first error wins, and any later error or an explicit
     * stop suppresses further reports.
     */
    private void sendError(int error) {
        if (mIsStopped == false) {
            mIsStopped = true;

            mListener.onForceStop(error);
        }
    }

    @Override
    public void onStartPlaying(int resolutionWidth, int resolutionHeight) {
        mListener.onStartPlaying(resolutionWidth, resolutionHeight);
    }

    @Override
    public void onInitializeCodecFailed() {
        Log.e(LOG_TAG, "receive error : initialize codec failed");
        sendError(GMPlayer.ERROR_PLAY_VIDEO_FAILED);
        // Called after sendError, so stopping the connection cannot trigger a second report.
        mRtspClient.stopConnection();
    }

    @Override
    public void onStoppedUnexpectedly(int cause) {
        // Only a timeout stops the connection here. The other two causes report the same error, ERROR_DISCONNECTED,
        // without closing it, and unknown causes are ignored.
        if (cause == LanVideoPlay.STOP_CAUSE_SOCKET_TIMEOUT) {
            Log.w(LOG_TAG, "receive error : socket timeout");
            sendError(GMPlayer.ERROR_TIMEOUT);
            mRtspClient.stopConnection();
        }
        else if (cause == LanVideoPlay.STOP_CAUSE_SOCKET_EXCEPTION) {
            Log.w(LOG_TAG, "receive error : socket exception (force closed)");
            sendError(GMPlayer.ERROR_DISCONNECTED);
        }
        else if (cause == LanVideoPlay.STOP_CAUSE_SOCKET_CLOSED) {
            Log.w(LOG_TAG, "receive error : socket disconnected or closed");
            sendError(GMPlayer.ERROR_DISCONNECTED);
        }
    }

    @Override
    public void onConnectionFailed() {
        Log.e(LOG_TAG, "receive error : connection failed");
        sendError(GMPlayer.ERROR_CONNECTION_FAILED);
    }

    @Override
    public void onAuthenticationFailed() {
        Log.e(LOG_TAG, "receive error : authentication failed");
        sendError(GMPlayer.ERROR_AUTHENTICATION_FAILED);
    }

    @Override
    public void onCodecNotSupported() {
        Log.e(LOG_TAG, "receive error : codec not supported");
        sendError(GMPlayer.ERROR_VIDEO_CODEC_NOT_SUPPORT);
    }

    @Override
    public void onConnectionEstablished(Transport transport, String SPS, String PPS, MediaDescriptor mediaDescriptor) {
        // Creating the player replaces the null reference, after which the delegating methods
        // above take effect.
        mVideoPlayer = new LanVideoPlay(this, transport, SPS, PPS, mediaDescriptor, mSurface, mConfig);
        mVideoPlayer.mute(mIsMute);
        mVideoPlayer.start();
    }

}
