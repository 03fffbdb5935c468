package com.eg;

/** Test specifications, read from &lt;module&gt;/config/eg_specs.ini. */
public class EgSpecsInfo {

	private final IniFile specs;

	public EgSpecsInfo(String module) {
		specs = new IniFile(EgInstallInfo.getInstallDir() + "/" + module + "/config/eg_specs.ini");
	}

	/** True when the test is listed as run by an external agent. */
	public boolean isTestExternal(String test) {
		// A missing file, section or key gives false.
		return "true".equalsIgnoreCase(specs.getValue("EXTERNAL_TESTS", test));
	}
}
