package com.eg;

/**
 * Display names of tests, measures and component types, read from
 * manager/config/eg_lang_&lt;language&gt;.ini. A name with no entry is shown as it is.
 */
public class EgMappingInfo {

	private final IniFile names;

	public EgMappingInfo(String language) {
		names = new IniFile(EgInstallInfo.getInstallDir() + "/manager/config/eg_lang_" + language + ".ini");
	}

	/**
	 * Falls back to the key itself, so callers never get null.
	 */
	private String describe(String section, String key) {
		String description = names.getValue(section, key);
		return description == null ? key : description;
	}

	public String getTestDescription(String test) {
		return describe("TESTS", test);
	}

	public String getMeasureDescription(String test, String measure) {
		// Keyed as "test:measure", but an unmapped measure falls back to the bare measure, not the
		// joined key.
		String description = names.getValue("MEASURES", test + ":" + measure);
		return description == null ? measure : description;
	}

	public String getComponentTypeDescription(String componentType) {
		return describe("COMPONENT_TYPES", componentType);
	}
}
