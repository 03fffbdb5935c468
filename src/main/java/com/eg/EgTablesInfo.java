package com.eg;

import java.util.Hashtable;
import java.util.Iterator;

/** Alert texts of measures, read from &lt;module&gt;/config/eg_lang_&lt;language&gt;.ini, section MEASURE_ALERTS. */
public class EgTablesInfo {

	private final String module;

	public EgTablesInfo(String module) {
		this.module = module;
	}

	/** The alert text of "test:measure", or null when there is none. */
	public String getMeasureAlert(String testMeasure, String language) {
		// Rereads the file on every call, so edits show at once.
		return new IniFile(EgInstallInfo.getInstallDir() + "/" + module + "/config/eg_lang_" + language + ".ini").getValue("MEASURE_ALERTS", testMeasure);
	}

	/** The alert text with each "$name" key of vars replaced by its value. */
	public String getMeasureAlert(String testMeasure, String language, Hashtable vars) {
		String alert = getMeasureAlert(testMeasure, language);
		if (alert != null && vars != null) {
			for (Iterator iterator = vars.keySet().iterator(); iterator.hasNext();) {
				// Keys must be Strings; any other key throws ClassCastException.
				String name = (String) iterator.next();
				// No delimiter and table order, so "$a" also replaces the start of "$ab" when it
				// comes first.
				alert = alert.replace(name, String.valueOf(vars.get(name)));
			}
		}
		return alert;
	}
}
