package com.lorririx.db.helper;

/**
 * 数据库增删改执行结果接口
 */
public interface DBExecListener {
	/**
	 * 数据库操作执行结果
	 * 
	 * @param isSuccess
	 */
	public void onResult(boolean isSuccess);
}
