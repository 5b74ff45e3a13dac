/*
 * The shadow extends ShadowViewGroup, and the nested TabSpec shadow declares no methods, so no
 * TabHost or TabSpec method is replaced and the framework's code runs.
 */
package com.lorririx.magiceye;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost and TabSpec run under Robolectric (both registered in
 * robolectric.properties): the default shadows keep the tabs to themselves, so a FragmentTabHost's
 * tab bar stays empty.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
