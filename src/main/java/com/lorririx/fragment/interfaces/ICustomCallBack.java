/*
 * Callback that delivers an integer code with an untyped result.
 */
package com.lorririx.fragment.interfaces;

/**
 * <P> 自定义的接口回调</p>
 * 
 */
public interface ICustomCallBack {
	void onResult(int code, Object result);
}
