package com.eg;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/** Hands out an ini file for exclusive use until it is released. */
public class EgConfigFilesSync {

	private static final Map<String, Semaphore> locks = new HashMap<>();

	private static synchronized Semaphore lockFor(String path) {
		return locks.computeIfAbsent(new File(path).getAbsolutePath(), k -> new Semaphore(1));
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
