package com.egurkha.ini;

import com.eg.EgInstallInfo;
import com.eg.IniFile;

/** User-interface settings, read from manager/config/eg_ui.ini. */
public class IniUI {

	private static final IniUI instance = new IniUI();

	public static IniUI getInstance() {
		return instance;
	}

	/** The DefaultLanguage of section UI; "en" when unset. */
	public String getDefaultLanguage() {
		// Read afresh on each call, so a changed setting takes effect without restart.
		String language = new IniFile(EgInstallInfo.getInstallDir() + "/manager/config/eg_ui.ini").getValue("UI", "DefaultLanguage");
		return language == null || language.trim().isEmpty() ? "en" : language.trim();
	}
}
