/* Stand-in for the Fensalor server: the thread pool that runs the Muxer's requests. */
package com.fensalor.util;

import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.tomcat.util.threads.TaskThreadFactory;

public class ThreadPoolService {

	public static final String OBJECT_NAME = "fensalor:service=ThreadPool,name=HTTPHandler";

	private int minSpareThreads;

	private int maxSpareThreads;

	private int maxThreads;

	private ThreadPoolExecutor executor;

	public ThreadPoolService(Properties settings) {
		this.minSpareThreads = Integer.parseInt(settings.getProperty("http.minSpareThreads", "5"));
		this.maxSpareThreads = Integer.parseInt(settings.getProperty("http.maxSpareThreads", "25"));
		this.maxThreads = Integer.parseInt(settings.getProperty("http.maxThreads", "200"));
	}

	/**
	 * Starts min spare threads; idle threads above max spare end after a minute, and no more
	 * than max threads run at once.
	 */
	public Executor start() {
		this.executor = new ThreadPoolExecutor(Math.min(this.maxSpareThreads, this.maxThreads), this.maxThreads, 60,
				TimeUnit.SECONDS, new SynchronousQueue<>(), new TaskThreadFactory("HTTPHandler-", true,
						Thread.NORM_PRIORITY));
		for (int i = 0; i < this.minSpareThreads; i++) {
			this.executor.prestartCoreThread();
		}
		return this.executor;
	}

	public void stop() {
		if (this.executor != null) {
			this.executor.shutdown();
			this.executor = null;
		}
	}

	public int getMinSpareThreads() {
		return this.minSpareThreads;
	}

	public void setMinSpareThreads(int minSpareThreads) {
		this.minSpareThreads = minSpareThreads;
	}

	public int getMaxSpareThreads() {
		return this.maxSpareThreads;
	}

	public void setMaxSpareThreads(int maxSpareThreads) {
		this.maxSpareThreads = maxSpareThreads;
	}

	public int getMaxThreads() {
		return this.maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

}
