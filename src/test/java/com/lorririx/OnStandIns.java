/*
 * Subclasses need no hooks of their own. JUnit 4 runs a superclass's @Before methods before a
 * subclass's, so the reset happens before their own setUp.
 */
package com.lorririx;

import org.junit.Before;
import org.junit.BeforeClass;

/** A test class on the stand-ins: StandIns.start() before it, StandIns.reset() before each of its tests. */
public abstract class OnStandIns {

	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.start();
	}

	@Before
	public void resetStandIns() throws Exception {
		StandIns.reset();
	}
}
