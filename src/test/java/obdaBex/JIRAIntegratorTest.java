/*
 * Checks the integrator for the JIRA section through run and the issues stored under "jira". It
 * also calls integrator objects directly to test log rolling and the parsing of problem details.
 * create sends the two-problem text, and update sends a single problem, so summary and description
 * changes can be traced. Some settings are changed between create and update, which shows that
 * update reads the INI values again. A missing system-fields entry is simulated by deleting its
 * line from the INI file.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JIRAIntegratorTest extends StubHarness {

	/**
	 * Values after zone and service, in the order create and update pass them. Index 3 holds the
	 * comma-separated problem list.
	 */
	private static final String[] ALARM = { "Web_server", "web01:80", "Network", "Packet loss is high,Delay is high", "12/12/2026 05:30", "admin", "1001" };

	@BeforeEach
	void setUp() throws Exception {
		install("JIRA");
	}

	private static String create(String priority) throws Exception {
		return run("create", priority, "Zone1", "WebShop", ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6]);
	}

	private static String update(String key, String priority) throws Exception {
		// update swaps the problem list for a single problem. The other alarm values stay the
		// same.
		return run("update", key, priority, "Zone1", "WebShop", ALARM[0], ALARM[1], ALARM[2], "Packet loss is high", ALARM[4], ALARM[5], ALARM[6]);
	}

	@Test
	void createStoresMappedPriorityFormattedTextAndExtraFields() throws Exception {
		String key = create("Critical");
		JsonObject fields = record("jira", key).getAsJsonObject("fields");
		assertEquals("OPS", fields.getAsJsonObject("project").get("key").getAsString());
		assertEquals("High", fields.getAsJsonObject("priority").get("name").getAsString());
		assertEquals("Critical alarm on web01:80: Packet loss is high,Delay is high", fields.get("summary").getAsString());
		// In the Java source, "\\\\" is two backslashes in the string. Numbered items in the
		// description are separated by a double backslash.
		assertTrue(fields.get("description").getAsString().contains("1. Packet loss is high. \\\\2. Delay is high. \\\\"));
		assertEquals("production", fields.get("environment").getAsString());
		assertEquals("monitoring", fields.get("customfield_10010").getAsString());
	}

	@Test
	void updateSendsNewPriorityWithAdditionalFields() throws Exception {
		String key = create("Critical");
		// The environment is changed only after create, so a "staging" value proves that update
		// reads the setting again.
		setting("TT_INTEGRATION_JIRA", "environment", "staging");
		assertEquals("true", update(key, "Major"));
		JsonObject fields = record("jira", key).getAsJsonObject("fields");
		assertEquals("Medium", fields.getAsJsonObject("priority").get("name").getAsString());
		assertEquals("staging", fields.get("environment").getAsString());
		// A non-Normal priority changes only the priority, so the status stays Open.
		assertEquals("Open", record("jira", key).get("status").getAsString());
	}

	@Test
	void normalResolvesThroughConfiguredTransition() throws Exception {
		String key = create("Minor");
		assertEquals("true", update(key, "Normal"));
		JsonObject issue = record("jira", key);
		assertEquals("Done", issue.get("status").getAsString());
		assertEquals("Done", issue.getAsJsonObject("fields").getAsJsonObject("resolution").get("name").getAsString());
		assertEquals("Lowest", issue.getAsJsonObject("fields").getAsJsonObject("priority").get("name").getAsString());
	}

	@Test
	void wrongCredentialsGiveNoTicket() throws Exception {
		setting("TT_INTEGRATION_JIRA", "password", "wrong");
		int before = records("jira").size();
		assertEquals("", create("Critical"));
		assertEquals(before, records("jira").size());
		// With wrong credentials, update answers "false" for any key, including "OPS-1".
		assertEquals("false", update("OPS-1", "Major"));
	}

	@Test
	void logIsWrittenAndRolledIntoNumberedFiles() throws Exception {
		TTIntegrationWrapper integrator = TTIntegrationRunner.createIntegrator();
		// The size and count limits are set as strings before any line is written. Sixty lines of
		// this length go well past a limit that keeps the current file under 1100 bytes.
		integrator.logMaxSize = "0.001";
		integrator.logMaxFiles = "2";
		for (int i = 0; i < 60; i++) {
			integrator.sop("line " + i + " of a log that grows past its maximum size");
		}
		// stopLog runs before the checks, so the files are read only after logging has ended.
		integrator.stopLog();
		File logs = new File(installDir.toFile(), "manager/logs");
		assertTrue(new File(logs, "TTIntegration").length() < 1100);
		// With logMaxFiles at 2, backups .1 and .2 exist and .3 does not. The latest line stays in
		// the current file.
		assertTrue(new File(logs, "TTIntegration.1").exists());
		assertTrue(new File(logs, "TTIntegration.2").exists());
		assertFalse(new File(logs, "TTIntegration.3").exists());
		assertTrue(Files.readString(new File(logs, "TTIntegration").toPath()).contains("line 59"));
	}

	@Test
	void missingSystemFieldsEntryGivesNoAdditionalFieldsButKeepsTheCustomPayload() throws Exception {
		File ini = new File(installDir + "/manager/config/eg_services.ini");
		// Removes the first line that starts with "JIRA=" anywhere in the file. The customfield
		// payload must still be sent without it.
		Files.writeString(ini.toPath(), Files.readString(ini.toPath()).replaceFirst("\nJIRA=[^\n]*", ""));
		JsonObject fields = record("jira", create("Critical")).getAsJsonObject("fields");
		assertFalse(fields.has("environment"));
		assertEquals("monitoring", fields.get("customfield_10010").getAsString());
	}

	@Test
	void problemDetailEntriesWithTooFewFieldsAreSkipped() {
		JIRAIntegrator integrator = new JIRAIntegrator(new Hashtable());
		// The first entry has four pipe-separated fields and is skipped. The second has five
		// fields: its key joins fields 1, 3, 4 and 5, and its value is field 2, "+eth0".
		Hashtable all = integrator.getAllProblemDetails("site|+|NetworkTest|Packet_loss,site|+eth0|NetworkTest|Packet_loss|web01");
		assertEquals(1, all.size());
		assertEquals("+eth0", all.get("site|NetworkTest|Packet_loss|web01"));
		// "a|b|c|d" has only four fields and is skipped, so the host comes from the fifth field of
		// the next entry.
		assertEquals("web01", integrator.getInitialProblemDetails("a|b|c|d,site|+|NetworkTest|Packet_loss|web01").get("host"));
	}
}
