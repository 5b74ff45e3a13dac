package com.lorririx.db.helper;

/**
 * 查询结果返回泛类型的接口
 * 
 * @param <T>
 *            泛类型
 */
public interface DBQueryObjectListener<T> {
	/**
	 * 将查询结果游标转换成泛型实体的过程
	 * 
	 * @param rsObject
	 *            结果实体
	 * @param isSuccess
	 *            是否查询成功
	 */
	public void onResult(T rsObject, boolean isSuccess);
}
