package com.eg;

import java.io.File;

/** Where the install tree ("manager/...") lies: the system property install.dir, else the current folder. */
public class EgInstallInfo {

	public static String getInstallDir() {
		return System.getProperty("install.dir", System.getProperty("user.dir"));
	}

	public static void fileRename(String from, String to) {
		File target = new File(to);
		if (target.exists()) {
			// The target is removed first because renameTo may not replace a file; neither result
			// is checked.
			target.delete();
		}
		new File(from).renameTo(target);
	}
}
