/*
 * Stand-in for the host platform's shared thread service: one fixed pool a task type.
 */
package kd.bos.ext.fi.thread;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ThreadService {
	private static final Map<TaskType, ThreadPool> POOLS = new ConcurrentHashMap<>();

	public static <T> Future<T> submit(Callable<T> task, TaskType type) {
		return POOLS.computeIfAbsent(type, t -> ThreadPools.newFixedThreadPool(t.name(), 5)).submit(task);
	}
}
