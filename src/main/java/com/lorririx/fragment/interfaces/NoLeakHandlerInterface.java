/*
 * Handler callback contract: a validity check plus the message-handling method.
 */
package com.lorririx.fragment.interfaces;

import android.os.Message;

public interface NoLeakHandlerInterface {
	public boolean isValid();
	public void handleMessage(Message msg);
}
