/*
 * Gives each ini file, keyed by absolute path, one single-permit semaphore; getInstance blocks
 * until that permit is free, so each getInstance must be paired with a releaseInstance.
 */
package com.eg;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/** Hands out an ini file for exclusive use until it is released. */
public class EgConfigFilesSync {

	private static final Map<String, Semaphore> locks = new HashMap<>();

	private static synchronized Semaphore lockFor(String path) {
		// Keying by absolute path lets a relative path and its absolute form share one lock.
		String key = new File(path).getAbsolutePath();
		Semaphore lock = locks.get(key);
		if (lock == null) {
			lock = new Semaphore(1);
			locks.put(key, lock);
		}
		return lock;
	}

	public static IniFile getInstance(String path) {
		lockFor(path).acquireUninterruptibly();
		return new IniFile(path);
	}

	public static void releaseInstance(IniFile file) {
		if (file != null) {
			lockFor(file.getPath()).release();
		}
	}
}
