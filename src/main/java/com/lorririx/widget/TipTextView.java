/*
 * Text view that shows itself, then hides after a delayed Handler message and runs an optional
 * callback. Each show call queues its own delayed hide.
 */
package com.lorririx.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 文字提示
 * 
 */
public class TipTextView extends TextView {
	/**
	 * The delay is static, so show(msg, time, cb) changes it for every instance. For example,
	 * after show("x", 3000, cb) a plain show() also waits 3000 ms.
	 */
	private static int DURATION_TIME = 2000;

	private CallBack callBack;

	public TipTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setVisibility(View.INVISIBLE);
			// The callback is kept after it runs, so later plain show() calls invoke it again.
			if (callBack != null) {
				callBack.callBack();
			}
		}
	};

	public synchronized void show() {
		setVisibility(View.VISIBLE);
		if (handler != null) {
			handler.sendEmptyMessageDelayed(0, DURATION_TIME);
		}
	}

	public synchronized void show(String msg) {
		setText(msg);
		show();
	}

	public synchronized void show(String msg, CallBack callback) {
		this.callBack = callback;
		show(msg);
	}

	public synchronized void show(String msg, int time, CallBack callback) {
		DURATION_TIME = time;
		show(msg, callback);
	}

	public interface CallBack {
		public void callBack();
	}
}
