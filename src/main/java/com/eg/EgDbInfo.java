package com.eg;

/** Database facts, read from &lt;module&gt;/config/eg_db.ini. */
public class EgDbInfo {

	private final IniFile db;

	public EgDbInfo(String module) {
		// Read once here; later edits to the file are not seen by this instance.
		db = new IniFile(EgInstallInfo.getInstallDir() + "/" + module + "/config/eg_db.ini");
	}

	/** The column that stores a measure of a test, from the section MEASURE_COLUMNS ("test:measure=column"). */
	public String getColumnForMeasure(String test, String measure) {
		return db.getValue("MEASURE_COLUMNS", test + ":" + measure);
	}
}
