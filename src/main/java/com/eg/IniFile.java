package com.eg;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An ini file: "[section]" lines followed by "key=value" lines, kept in file order. Section and
 * key names may hold spaces; a value is everything after the first '='. Lines starting with '#'
 * or ';' are comments. A missing file reads as empty.
 */
public class IniFile {

	private final String path;
	/**
	 * Linked maps keep file order of sections and keys, which saveFile writes back.
	 */
	private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

	public IniFile(String path) {
		this.path = path;
		File file = new File(path);
		// A missing or non-regular path leaves every section empty, so getValue returns null.
		if (!file.isFile()) {
			return;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			Map<String, String> current = null;
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				// Only whole-line comments; a '#' after a value stays part of the value.
				if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
					continue;
				}
				if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
					// A repeated section header merges into the first one's map.
					current = section(trimmed.substring(1, trimmed.length() - 1).trim());
				} else if (current != null && trimmed.indexOf('=') > 0) {
					int index = trimmed.indexOf('=');
					// The last of repeated keys wins. Example: "a = b=c" gives key "a", value
					// "b=c".
					current.put(trimmed.substring(0, index).trim(), trimmed.substring(index + 1).trim());
				}
			}
		} catch (Exception e) {
			// A read error keeps what was parsed so far.
			e.printStackTrace();
		} finally {
			close(reader);
		}
	}

	/** The section's map, added empty when the file has none. */
	private Map<String, String> section(String name) {
		Map<String, String> values = sections.get(name);
		if (values == null) {
			values = new LinkedHashMap<>();
			sections.put(name, values);
		}
		return values;
	}

	private static void close(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String getPath() {
		return path;
	}

	public String getValue(String section, String key) {
		Map<String, String> values = sections.get(section);
		// A null key returns null instead of reaching the map.
		if (values == null || key == null) {
			return null;
		}
		return values.get(key);
	}

	public String[] getVariables(String section) {
		Map<String, String> values = sections.get(section);
		// A copy in file order; empty, not null, for a missing section.
		return values == null ? new String[0] : values.keySet().toArray(new String[0]);
	}

	/** Sets each key of keys to the value at the same index; the flag is not used here. */
	public void setValues(String section, Vector keys, Vector values, boolean flag) {
		// Creates the section if absent; values must be at least as long as keys, and a null value
		// is stored as empty.
		Map<String, String> target = section(section);
		for (int i = 0; i < keys.size(); i++) {
			Object value = values.get(i);
			target.put(String.valueOf(keys.get(i)), value == null ? "" : value.toString());
		}
	}

	/** Writes the sections back to the file; the flag is not used here. */
	public void saveFile(boolean flag) {
		// Comments and blank lines of the read file are not kept.
		List<String> lines = new ArrayList<>();
		for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
			lines.add("[" + section.getKey() + "]");
			for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
				lines.add(entry.getKey() + "=" + entry.getValue());
			}
		}
		PrintWriter writer = null;
		try {
			// Opening truncates the whole file before any line is written.
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
			for (String line : lines) {
				writer.println(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(writer);
		}
	}
}
