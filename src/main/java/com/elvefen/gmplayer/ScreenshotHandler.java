/*
 * Saves a bitmap as a screenshot or thumbnail on a new background thread.
 */
package com.elvefen.gmplayer;

import android.graphics.Bitmap;

class ScreenshotHandler {

    static void screenshot(Bitmap bitmap, boolean isThumbnail, String device, String user) {
    	ScreenshotThread screenshotThread = new ScreenshotThread(bitmap, isThumbnail, device, user);
    	screenshotThread.start();
    }
}
