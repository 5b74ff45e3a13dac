package com.lorririx.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * 图标的移动、缩放动画
 */
public class AnimatorUtils {

	private static final long DURATION = 300;

	public static TranslateAnimation getIconTranslateAnimation(float fromX, float toX, float fromY, float toY) {
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		animation.setDuration(DURATION);
		return animation;
	}

	/** 以(pivotX, pivotY)像素点为中心缩放 */
	public static Animation getIconScaleAnimation(float fromX, float toX, float fromY, float toY,
			float pivotX, float pivotY) {
		ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY, pivotX, pivotY);
		animation.setDuration(DURATION);
		return animation;
	}

	public static void cancelAnimation(View view) {
		view.clearAnimation();
	}
}
