package com.lorririx.db.helper;

import android.database.Cursor;

/**
 * 数据库查询结果接口--需要接受Cursor对象，自己转换
 */
public interface DBQueryListener {
	/**
	 * 数据库操作执行结果
	 * 
	 * @param isSuccess
	 */
	public void onResult(Cursor rsList,boolean isSuccess);
}
