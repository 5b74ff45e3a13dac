/*
 * Shared start and stop for the camera screens' tests; each setUp must be paired with a tearDown,
 * because the clock it starts keeps running until it is stopped.
 */
package com.lorririx.magiceye;

import com.lorririx.StandIns;

import org.robolectric.shadows.ShadowMediaPlayer;

/** What the camera screens' tests share: the fake clock running with real time, and media an hour long. */
final class Live {

	/** Lets the fake clock run with real time (background delayed messages wait on it). */
	static void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		StandIns.runClock();
	}

	static void tearDown() {
		StandIns.stopClock();
	}
}
