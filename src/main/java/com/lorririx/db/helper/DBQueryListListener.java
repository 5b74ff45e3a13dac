package com.lorririx.db.helper;

import java.util.ArrayList;

/**
 * 查询结果返回泛类型列表的接口
 * 
 * @param <T>
 */
public interface DBQueryListListener<T> {
	/**
	 * 将查询结果游标转换成泛型实体的过程
	 * 
	 * @param rsList
	 *            结果列表
	 * @param isSuccess
	 *            是否查询成功
	 */
	public void onResult(ArrayList<T> rsList,boolean isSuccess);
}
