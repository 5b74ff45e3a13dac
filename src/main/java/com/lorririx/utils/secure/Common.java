/*
 * Checks the phone numbers and passwords typed at registration and phone binding; the phone check
 * is delegated to StringUtils.
 */
package com.lorririx.utils.secure;

import com.lorririx.utils.StringUtils;

/**
 * 注册、绑定手机时的输入校验
 */
public class Common {

	public static boolean isMobile(String mobile) {
		return StringUtils.isPhoneNumber(mobile);
	}

	/** 密码：6到16位，不含空白的可见ASCII字符 */
	public static boolean isPassWd(String password) {
		// The range 0x21 to 0x7e excludes space and control characters, and matches() needs the
		// whole string to fit. So "abc 123" fails, a 17-character password fails, and null is
		// rejected.
		return password != null && password.matches("[\\x21-\\x7e]{6,16}");
	}
}
