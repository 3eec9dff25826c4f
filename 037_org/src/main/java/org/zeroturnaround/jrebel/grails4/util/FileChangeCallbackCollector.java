/*
 * Queues Runnable callbacks and runs them in one batch inside a "ReloadGrails" monitor section,
 * then removes the ones that ran. The time of the latest addition and the queue size are exposed
 * to callers.
 */
package org.zeroturnaround.jrebel.grails4.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class FileChangeCallbackCollector {

	/**
	 * A copy-on-write list lets callbacks be added while a batch is being iterated.
	 */
	private List<Runnable> callbacks = new CopyOnWriteArrayList<>();

	private static final Logger log = LoggerFactory.getLogger("Grails4");

	/**
	 * Stays 0 until the first callback is added.
	 */
	private long lastAddTimestamp = 0l;

	public void addCallback(Runnable callback, Class<?> aClass) {
		log.info("Adding onChange callback for class '{}'", aClass);
		callbacks.add(callback);
		lastAddTimestamp = System.currentTimeMillis();
	}

	public void executeAllCallbacks() {
		try {
			MonitorUtil.enter("ReloadGrails");
			// Iterates a snapshot, so callbacks added during this loop are not run here and
			// stay queued for the next call.
			List<Runnable> snapshot = new ArrayList<>(callbacks);
			for (Runnable callback : snapshot) {
				callback.run();
			}
			// Removal comes after every callback has run, so if one throws, the whole snapshot
			// stays queued.
			for (Runnable callback : snapshot) {
				callbacks.remove(callback);
			}
		} finally {
			MonitorUtil.exit("ReloadGrails");
		}
	}

	public long callbackCount() {
		return callbacks.size();
	}

	public long getLastAddTimestamp() {
		return lastAddTimestamp;
	}

}
