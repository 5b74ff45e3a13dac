/*
 * Bundles the outcome of one database call with the callback meant to receive it. A write result
 * carries a DBExecListener and a success flag, while a query result also carries its Cursor and a
 * DBQueryListener. The cursor stays open until closeCursor is called.
 */
package com.lorririx.db.helper;

import android.database.Cursor;

/**
 * 数据库操作结果实体
 */
public class DBAccessResultObject {

	/**
	 * 查询结果接口
	 */
	private DBQueryListener dBQueryListener;
	/**
	 * 增删改接口
	 */
	private DBExecListener dBExecListener;
	/**
	 * cursor对象
	 */
	private Cursor cursor;
	/**
	 * 数据库操作是否成功
	 */
	private boolean isSuccess;

	/**
	 * 增删改结果
	 * 
	 * @param dBExecListener
	 * @param isSuccess
	 */
	public DBAccessResultObject(DBExecListener dBExecListener, boolean isSuccess) {
		super();
		// Only the exec listener and the flag are set here. The cursor and query listener stay
		// null, so closeCursor does nothing for a write result.
		this.dBExecListener = dBExecListener;
		this.isSuccess = isSuccess;
	}

	/**
	 * 查询结果
	 * 
	 * @param dBQueryListener
	 * @param isSuccess
	 * @param cursor
	 */
	public DBAccessResultObject(DBQueryListener dBQueryListener,
			boolean isSuccess, Cursor cursor) {
		super();
		this.dBQueryListener = dBQueryListener;
		this.isSuccess = isSuccess;
		this.cursor = cursor;
	}

	/**
	 * 关闭游标
	 */
	public void closeCursor() {
		// A null cursor or one already closed is skipped, so this can be called more than once.
		if (this.cursor != null && !this.cursor.isClosed()) {
			this.cursor.close();
		}
	}

	/**
	 * 获取游标
	 * 
	 * @return
	 */
	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * 获取查询接口
	 * 
	 * @return
	 */
	public DBQueryListener getDBQueryListener() {
		return dBQueryListener;
	}

	/**
	 * 获取执行接口
	 * 
	 * @return
	 */
	public DBExecListener getdBExecListener() {
		return dBExecListener;
	}

	/**
	 * 返回数据库操作成功是否
	 * 
	 * @return
	 */
	public boolean isSuccess() {
		return isSuccess;
	}

	/**
	 * 设置游标
	 * 
	 * @param cursor
	 */
	public void setCursor(Cursor cursor) {
		// The previous cursor is not closed here, so close it first if it is being replaced.
		this.cursor = cursor;
	}

	public void setDBQueryListener(DBQueryListener dBQueryListener) {
		this.dBQueryListener = dBQueryListener;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void setdBExecListener(DBExecListener dBExecListener) {
		this.dBExecListener = dBExecListener;
	}

}
