/*
 * Opens a media URL in one of two player activities, chosen by whether the URL names an mp4, and
 * passes the URL under a different extra for each. The three-argument form first queues a
 * play-count POST for the content on a background pool, then opens the player the same way without
 * waiting for that request.
 */
package com.lorririx.utils;

import android.content.Context;
import android.content.Intent;

import com.lorririx.constants.UrlConst;
import com.lorririx.https.HttpUtils;
import com.lorririx.player.GL2JNIActivity;
import com.lorririx.player.imageplayer.ImagePlayerActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 按媒体类型打开播放器：mp4用全景视频播放器，其余用图片播放器
 */
public class VideoContentUtils {

	public static void startPlay(Context context, String url) {
		Intent intent;
		// Only these two spellings match, so a URL containing .Mp4 goes to the image player.
		if (url.contains(".mp4") || url.contains(".MP4")) {
			intent = new Intent(context, GL2JNIActivity.class);
			// The extra key differs per activity, so each player reads the path from its own key.
			intent.putExtra("playpath", url);
		} else {
			intent = new Intent(context, ImagePlayerActivity.class);
			intent.putExtra("imagepath", url);
		}
		// the album's fragments start it from their activity's base context
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 社区内容：先向服务器报告一次播放（点播量），再打开播放器
	 */
	public static void startPlay(Context context, String url, String contentId) {
		// Declared final so the anonymous Runnable below can capture it.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("contentId", contentId);
		// The POST runs on the executor named play_count so the network call stays off the
		// caller's thread. Its result is not checked.
		ThreadPoolManager.getExecutor("play_count").execute(new Runnable() {
			@Override
			public void run() {
				HttpUtils.httpPostString(UrlConst.PLAY_COUNT, params);
			}
		});
		startPlay(context, url);
	}
}
