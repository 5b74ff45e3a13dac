package com.lorririx.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 按名字管理线程池：同一个名字始终得到同一个线程池
 */
public class ThreadPoolManager {

	private static final Map<String, ExecutorService> sExecutors = new HashMap<String, ExecutorService>();

	public static synchronized ExecutorService getExecutor(String name) {
		ExecutorService executor = sExecutors.get(name);
		if (executor == null) {
			executor = Executors.newCachedThreadPool();
			sExecutors.put(name, executor);
		}
		return executor;
	}
}
