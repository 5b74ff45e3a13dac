/*
 * Records video frames and audio units into a file on external storage, in whichever container
 * VideoContainer.getInstance picks. The public record and stop calls copy the data and post
 * messages to a private HandlerThread, which does every container write in arrival order. Nothing
 * is recorded until the first IDR frame arrives, so the file starts with an IDR frame. Stopping
 * closes the stream, appends the container trailer, and then writes a JPEG thumbnail beside the
 * video.
 */
package com.elvefen.gmplayer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore.Video.Thumbnails;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Wraps byte data of  the video frame to video format file.
 */
class VideoRecorder {
	private static final String LOG_TAG = "VideoRecorder";
	private static final String SDCARD_FOLDER_NAME = "videos";
	
	private String mVideoName;
	private String mThumbnailName;
	private FileOutputStream mRecordingStream;
	
	private VideoContainer mVideoContainer;
	
	private boolean mGotFirstIDR = false;
	
	private static final int MESSAGE_RECORD_VIDEO = 0;
	private static final int MESSAGE_RECORD_AUDIO = 1;
	private static final int MESSAGE_STOP_RECORDING = 2;
	
	private HandlerThread mThread = new HandlerThread("VideoRecorder");
	private Handler mHandler;
	
	/**
	 * @param widthPixel is the size of x axis.
	 * @param heightPixel is the size of y axis.
	 * @param SPS is sequence parameter set.
	 * @param PPS is picture parameter set.
	 * @param AudioDescriptor is passed to the video container.
	 * @param UID names the folder the recording is stored in.
	 * @param GID is part of the recording's file name.
	 * @param preference selects the video container.
	 */
	public VideoRecorder(int widthPixel, int heightPixel, byte[] SPS,
			byte[] PPS, MediaDescriptor.AudioDescriptor AudioDescriptor, String UID, String GID, int preference) {
		mThread.start();
		
		mHandler = new Handler(mThread.getLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_RECORD_VIDEO:
					_recordVideo((byte[]) msg.obj, msg.arg1);
					break;
				case MESSAGE_RECORD_AUDIO:
					_recordAudio((byte[]) msg.obj);
					break;
				case MESSAGE_STOP_RECORDING:
					_stop();
					break;
				}
			}
		};
		
		// The container must exist before prepareStorage runs, because prepareStorage checks its
		// type to choose the .mp4 or .avi extension.
		mVideoContainer = VideoContainer.getInstance(widthPixel, heightPixel, SPS, PPS,
				AudioDescriptor, preference);
		
		boolean prepared = prepareStorage(UID, GID);
		if (prepared) {
			// write sequence parameter
			try {
				mVideoContainer.writeFileHeader(mRecordingStream);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Can't write data to file!");
			}
		} else {
			// Without a file the thread is quit at once, and messages posted later to its handler
			// are not delivered, so record and stop write nothing.
			mThread.quit();
		}
	}
	
	public void record(Frame frame) {
		// The bytes are cloned on the caller's thread, so the caller may reuse the frame buffer
		// while the write is still queued.
		byte[] mFrameData = frame.data.clone();
		int type = frame.type;
		// the frame is neither an IDR frame nor a non-IDR frame.
		if (!(type == Frame.FRAME_TYPE_IDR_SLICE || type == Frame.FRAME_TYPE_P_SLICE_FOR_IDR_SERIES)) {
			return;
		}

		// write the first I frame, and after it
		if (type == Frame.FRAME_TYPE_IDR_SLICE) {
			mGotFirstIDR = true;
		}

		if (mGotFirstIDR) {
			recordVideo(mFrameData, type);
		}
	}

	public void record(AudioUnit audio) {
		byte[] mAudioUnitData = audio.data.clone();
		// Audio that arrives before the first IDR frame is discarded, so no audio precedes the
		// first video sample.
		if (mGotFirstIDR) {
			recordAudio(mAudioUnitData);
		}
	}
	
	public void stop() {
		Message msg = Message.obtain();
		msg.what = MESSAGE_STOP_RECORDING;
		mHandler.sendMessage(msg);
	}
	
	private void recordVideo(byte[] frame, int type) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_RECORD_VIDEO;
		msg.obj = frame;
		msg.arg1 = type;
		mHandler.sendMessage(msg);
	}

	private void recordAudio(byte[] unit) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_RECORD_AUDIO;
		msg.obj = unit;
		mHandler.sendMessage(msg);
	}
	
	private void _recordVideo(byte[] frame, int type) {
		try {
			mVideoContainer.writeSample(mRecordingStream, frame, true, type == Frame.FRAME_TYPE_IDR_SLICE);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't write data to file!");
		}
	}

	private void _recordAudio(byte[] unit) {
		try {
			// Audio samples are always passed as sync samples, with isIDR set to true.
			mVideoContainer.writeSample(mRecordingStream, unit, false, true);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't write data to file!");
		}
	}

	private void _stop() {
		// clean up the things
		mThread.quit();
		
		try {
			mRecordingStream.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't close file!");
		}
		try {
			// The file is reopened twice, so writeFileTrailer gets both an appending stream and a
			// random-access handle on the same finished file. The header was written earlier
			// through the stream that has just been closed.
			FileOutputStream output = new FileOutputStream(mVideoName, true);
			RandomAccessFile rndFile = new RandomAccessFile(mVideoName, "rw");
			mVideoContainer.writeFileTrailer(output, rndFile);
			output.close();
			rndFile.close();
			
			mVideoContainer.showLog();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Can't find file!");
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't append data to file!");
		}
		// ----create thumbnail---
		try {
			// The thumbnail is read back from the finished video and saved as JPEG at quality 50.
			// A null bitmap or any other failure is caught and only logged.
			Bitmap bmp = ThumbnailUtils.createVideoThumbnail(mVideoName,
					Thumbnails.FULL_SCREEN_KIND);
			FileOutputStream thumbStream = new FileOutputStream(mThumbnailName);
			bmp.compress(Bitmap.CompressFormat.JPEG, 50, thumbStream);
			thumbStream.flush();
			thumbStream.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Can't save video thumbnail!");
		}
	}
	
	/**
	 * Find a SDcard to storage the recording video file.
	 */
	private boolean prepareStorage(String UID, String GID) {
		boolean prepared = false;
		
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File SDcardDirectory = Environment.getExternalStorageDirectory();
			// Recordings go to external storage under FOLDER_NAME/videos/UID, named
			// video_<yyyyMMddHHmmss>_GID with the container's extension. A .jpg with the same stem
			// holds the thumbnail.
			String videoDirectory = SDcardDirectory.getAbsolutePath()
					+ File.separator + GMPlayer.FOLDER_NAME + File.separator
					+ SDCARD_FOLDER_NAME + File.separator + UID;
			File OutFile = new File(videoDirectory);
			if (!OutFile.exists()) {
				OutFile.mkdirs();
			}
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat date = new SimpleDateFormat("yyyyMMddHHmmss");
			String fileTitle = videoDirectory + File.separator + "video_"
					+ date.format(calendar.getTime()) + "_" + GID;
			if (mVideoContainer instanceof MP4Container) {
				mVideoName = fileTitle + ".mp4";
			} else {
				mVideoName = fileTitle + ".avi";
			}
			mThumbnailName = fileTitle + ".jpg";
			try {
				mRecordingStream = new FileOutputStream(mVideoName);
				prepared = true;
			} catch (FileNotFoundException e1) {
				Log.e(LOG_TAG, "Can't find file!");
			}
		} else {
			Log.e(LOG_TAG, "Can't find SDcard!");
		}
		
		return prepared;
	}
}
