package com.lorririx.magiceye;

import com.lorririx.utils.WifiUtils;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

/** What the camera screens' tests share: the fake clock running with real time, and the screens' inner state. */
final class Live {
	private static volatile Thread clock;

	/** Lets the fake clock run with real time (background delayed messages wait on it), and resets the Wi-Fi singleton. */
	static void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		set(WifiUtils.class, null, "sInstance", null);
		final Thread t = new Thread(() -> {
			while (clock == Thread.currentThread()) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(10));
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		clock = t;
		t.start();
	}

	static void tearDown() {
		clock = null;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		Class<?> c = o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
