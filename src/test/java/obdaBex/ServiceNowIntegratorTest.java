/*
 * Tests the SERVICENOW integration through the runner, checking what the stub stores for incident
 * creation, priority updates, closing on Normal, OAuth token use and failed replies. Each priority
 * is checked as an impact, an urgency and a due date some hours ahead. assertDueIn compares the
 * stored due date with the current time, allowing a minute either way. The last test calls
 * SendGraphAsAttachment on an integrator directly with files written into the copied install's tmp
 * folder. It then checks that only the accepted upload is stored and that both files are deleted.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServiceNowIntegratorTest extends StubHarness {

	/**
	 * The ini section passed to setting to change this integration's options.
	 */
	private static final String SECTION = "TT_INTEGRATION_SERVICENOW";
	private static final String[] ALARM = { "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001" };

	@BeforeEach
	void setUp() throws Exception {
		install("SERVICENOW");
	}

	private static String create(String priority) throws Exception {
		return run("create", priority, ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7], ALARM[8]);
	}

	private static String update(String sysId, String priority) throws Exception {
		return run("update", sysId, priority, ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7], ALARM[8]);
	}

	/** Asserts that the incident is due the given hours from now, within a minute. */
	private static void assertDueIn(long hours, JsonObject incident) {
		// The stored date has no zone, so it is read as local time in the JVM's default zone
		// before being compared with Instant.now().
		LocalDateTime due = LocalDateTime.parse(incident.get("due_date").getAsString(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		// For hours = 4, due is compared with now + 4 h, and any gap of 60 seconds or more fails
		// the test.
		Duration off = Duration.between(Instant.now().plus(Duration.ofHours(hours)), due.atZone(ZoneId.systemDefault()).toInstant());
		assertTrue(Math.abs(off.getSeconds()) < 60, "due " + due);
	}

	/**
	 * Pairs alternate field name and expected string value, and the field name is the failure
	 * message.
	 */
	private static void assertFields(JsonObject incident, String... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			assertEquals(pairs[i + 1], incident.get(pairs[i]).getAsString(), pairs[i]);
		}
	}

	@Test
	void createStoresTitleDescriptionAbnormalStateImpactUrgencyAndDueDate() throws Exception {
		JsonObject incident = record("servicenow", create("Critical"));
		assertFields(incident, "short_description", "Critical alarm on web01:80: Packet loss is high", "state", "1", "impact", "1", "urgency", "1",
				"description", "Priority: Critical Component: web01:80 Type: Web_server Layer: Network Problem: Packet loss is high Since: 12/12/2026 05:30");
		// Critical gives impact 1, urgency 1 and a due date 4 hours ahead.
		assertDueIn(4, incident);
	}

	@Test
	void updateSendsImpactUrgencyAndDueDateOfNewPriority() throws Exception {
		String sysId = create("Minor");
		// Minor gives impact 2 and urgency 3. Major then gives impact 1, urgency 2 and a due date
		// 48 hours ahead.
		assertFields(record("servicenow", sysId), "impact", "2", "urgency", "3");
		assertEquals("true", update(sysId, "Major"));
		assertFields(record("servicenow", sysId), "impact", "1", "urgency", "2", "state", "1", "short_description", "Major alarm on web01:80: Packet loss is high");
		assertDueIn(48, record("servicenow", sysId));
	}

	@Test
	void normalClosesWithConfiguredStateCloseFieldsAndClosureFields() throws Exception {
		// Set before create, so the whole run uses the configured state 6 for Normal.
		setting(SECTION, "stateForNormal", "6");
		String sysId = create("Major");
		assertEquals("true", update(sysId, "Normal"));
		JsonObject incident = record("servicenow", sysId);
		assertFields(incident, "state", "6", "close_code", "Solved (Permanently)", "close_notes", "The alarm has cleared", "u_resolution", "Alarm on web01:80 cleared",
				"impact", "1", "urgency", "2");
		// Impact and urgency stay at the Major values, and the due date becomes the current time.
		assertDueIn(0, incident);
	}

	@Test
	void oauthFetchesTokenAndSendsBearer() throws Exception {
		setting(SECTION, "authType", "oauth2.0");
		String sysId = create("Critical");
		// With oauth2.0 the incident is attributed to the configured user, so the token obtained
		// was accepted.
		assertEquals("snow-admin", record("servicenow", sysId).get("sys_created_by").getAsString());
		assertEquals("true", update(sysId, "Major"));
	}

	@Test
	void failedRepliesGiveNoTicketAndFalse() throws Exception {
		// An unknown sys id makes the update return "false".
		assertEquals("false", update("no-such-sys-id", "Major"));
		setting(SECTION, "authType", "oauth2.0");
		setting(SECTION, "client_secret", "wrong");
		int before = records("servicenow").size();
		// A wrong client secret makes token fetching fail, so create returns an empty string and
		// stores nothing.
		assertEquals("", create("Critical"));
		assertEquals(before, records("servicenow").size());
	}

	@Test
	void graphIsStoredAgainstIncidentAndFileDeleted() throws Exception {
		String sysId = create("Critical");
		ServiceNowIntegrator integrator = (ServiceNowIntegrator) TTIntegrationRunner.createIntegrator();
		String url = "http://127.0.0.1:" + port() + "/servicenow";
		File graph = graph();
		// The first upload uses the correct password and the second the wrong one. Each call gets
		// its own file, so their deletion can be checked separately.
		integrator.SendGraphAsAttachment(url, sysId, "INC", auth("snow-secret"), graph.getPath(), 1);
		File refused = graph();
		integrator.SendGraphAsAttachment(url, sysId, "INC", auth("wrong"), refused.getPath(), 1);
		integrator.stopLog();
		JsonArray attachments = record("servicenow", sysId).getAsJsonArray("attachments");
		// Only the accepted upload is stored. Its size of 8 matches the bytes graph() writes.
		assertEquals(1, attachments.size());
		assertFields(attachments.get(0).getAsJsonObject(), "file_name", graph.getName(), "size_bytes", "8", "table_sys_id", sysId);
		// Both files are gone, so the file is deleted whether or not the upload was accepted.
		assertFalse(graph.exists());
		assertFalse(refused.exists());
	}

	private static File graph() throws Exception {
		// Created under the copied install tree, which removeInstall deletes after the test.
		File graph = Files.createTempFile(installDir.resolve("manager/tomcat/webapps/final/tmp"), "graph", ".png").toFile();
		Files.write(graph.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		return graph;
	}

	private static String auth(String password) {
		// Base64 of "user:password" in US-ASCII, the credential form of HTTP Basic authentication.
		return Base64.getEncoder().encodeToString(("snow-admin:" + password).getBytes(StandardCharsets.US_ASCII));
	}
}
