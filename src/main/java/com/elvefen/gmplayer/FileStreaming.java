/*
 * Handles local file playback by creating a StreamingPlayer and relaying its callbacks to the
 * outer listener. Paths ending in ".avi" are opened with an AVIExtractor, whose track info yields
 * the video and audio descriptors. The audio descriptor becomes null when its format is
 * unsupported. Other paths are handed to the player as a URI with the context. Mute, recording,
 * screenshot and recent-video requests do nothing here. The extractor is released on stop or on a
 * forced stop.
 */
package com.elvefen.gmplayer;

import android.content.Context;
import android.view.Surface;

import java.io.IOException;

class FileStreaming implements MediaStreaming, StreamingPlayer.Listener {

    private static final String LOG_TAG = "FileStreaming";

    private MediaStreaming.Listener mListener;
    private StreamingPlayer mPlayer;
    private String mUri;
    private Surface mSurface;
    private AVIExtractor mAVIExtractor;
    private Context mContext;

    public FileStreaming(MediaStreaming.Listener listener, String uri, Surface surface,
            Context context) {
        mListener = listener;
        mUri = uri;
        mSurface = surface;
        mContext = context;
    }

    @Override
    public void start() {
        // getPlayer returns null only when AVI initialisation fails, and that failure has already
        // been reported through onForceStop.
        mPlayer = getPlayer();
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    @Override
    public void stop() {
        // Safe to call before start: both fields may still be null, so each is checked.
        if (mPlayer != null) {
            mPlayer.stop();
        }
        if (mAVIExtractor != null) {
            mAVIExtractor.release();
        }
    }

    @Override
    public void mute(boolean mute) {
        // muting operation is unavailable for file player
    }

    @Override
    public void startRecording() {
        // recording operation is unavailable for file player
    }

    @Override
    public void stopRecording() {
        // recording operation is unavailable for file player
    }

    @Override
    public void screenshot(boolean isThumbnail) {
        // taking snapshot is unavailable for file player
    }

    @Override
    public GMPlayer.RecentVideoInfo getRecentVideoInfo() {
        // getting recent video file information is unavailable for file player
        return null;
    }

    private StreamingPlayer getPlayer() {
        // The suffix test is case-sensitive, so "clip.AVI" takes the non-AVI path.
        boolean avi = mUri.endsWith(".avi");
        if (avi) {
            mAVIExtractor = new AVIExtractor(mUri);
            try {
                mAVIExtractor.init();
            } catch (IOException e) {
                Log.e(LOG_TAG, "initialize AVI extractor failed : " + e.getMessage());
                mListener.onForceStop(GMPlayer.ERROR_PLAY_VIDEO_FAILED);
                return null;
            }
            MediaDescriptor descriptor = MediaDescriptorUtil.createFromTrackInfo(
                    mAVIExtractor.getVideoTrackInfo(), mAVIExtractor.getAudioTrackInfo());
            MediaDescriptor.VideoDescriptor videoDescriptor = descriptor.getVideo();
            MediaDescriptor.AudioDescriptor audioDescriptor = descriptor.getAudio();
            // An unsupported audio format is passed to the player as a null audio descriptor.
            if (!audioDescriptor.matchSupportedMediaFormat()) {
                audioDescriptor = null;
            }

            return new StreamingPlayer(this, mSurface, videoDescriptor, audioDescriptor,
                    mAVIExtractor);
        } else {
            return new StreamingPlayer(this, mSurface, mUri, mContext);
        }
    }

    @Override
    public void onForceStop(int error) {
        // The extractor is released before the error is forwarded to the outer listener.
        if (mAVIExtractor != null) {
            mAVIExtractor.release();
        }
        mListener.onForceStop(error);
    }

    @Override
    public void onStartPlaying(int videoWidth, int videoHeight) {
        mListener.onStartPlaying(videoWidth, videoHeight);
    }

    @Override
    public void onFinishPlaying() {
        Log.i(LOG_TAG, "video file playing is finished");
        mListener.onFinishPlaying();
    }

}
