/*
 * Stands in for the native GL renderer (com.ziman.jni.GL2JNILib over JNI; not served by any
 * registry) of the app's 360° player screens: nothing is drawn here.
 */
package com.ziman.jni;

public class GL2JNILib {
	/** The view parameters the renderer draws with (GL2JNIActivity.m_Distances). */
	public static void changeDistance(float[] distances) {
	}
}
