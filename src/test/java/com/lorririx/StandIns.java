package com.lorririx;

import standin.camera.Camera;

/**
 * The stand-in servers for the tests and the start: each started once (per Robolectric class
 * loader; a server started again takes over its port) with the setting that points the app at it.
 * Set before the app's classes read the settings.
 */
public class StandIns {
	public static final String CAMERA_IP = "127.0.0.2";
	private static Camera camera;

	/** The camera stand-in, reset to a new camera. */
	public static synchronized Camera camera() throws Exception {
		if (camera == null) {
			System.setProperty("magiceye.local_ip", CAMERA_IP);
			System.setProperty("upnp.search.address", CAMERA_IP + ":1900");
			camera = new Camera(CAMERA_IP);
			camera.start();
		}
		camera.reset();
		return camera;
	}
}
