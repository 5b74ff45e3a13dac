package com.lorririx.magiceye;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof StormApplication);
        assertEquals("MagicEye", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertTrue(StormApplication.getInstance().mScreenWidth > 0);
    }
}
