/*
 * Drives the ATF integrator end to end through the runner and the stub harness, then reads the
 * JSON events the stub stored under each event id. Each test first calls install("ATF"). Alarms
 * are built positionally, and the detail field names the measure, so events for Packet_loss and
 * Delay can be checked for different event types. Only the CI-mapping test builds an integrator
 * directly; the rest go through run.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.IniFile;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ATFIntegratorTest extends StubHarness {

	@BeforeEach
	void setUp() throws Exception {
		install("ATF");
	}

	/** create, or update of the event id, with an alarm of that id whose detail names the measure. */
	private static String send(String command, String priority, String id, String measure) throws Exception {
		// For update the event id comes right after the command, as the runner expects, and the
		// same 15 alarm fields follow.
		List<String> args = new ArrayList<>(List.of(command));
		if (command.equals("update")) {
			args.add(id);
		}
		// Counting from the priority as 0, the event id is field 9 and the detail field 11, whose
		// fourth '|' part is the measure.
		args.addAll(List.of(priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", id, "",
				"site|+|NetworkTest|" + measure + "|web01", "90", "", "Dec 12, 2026 05:30:00"));
		return run(args.toArray(new String[0]));
	}

	/**
	 * Reads one string field of a nested object in the stored ATF event for that id.
	 */
	private static String text(String id, String object, String field) {
		return record("atf", id).getAsJsonObject(object).get(field).getAsString();
	}

	@Test
	void createSendsEventWithKeyClassTypeMappedCiAndUtcTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Switching the default zone makes the UTC conversion visible, and finally restores the
		// zone so later tests are not affected.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			assertEquals("2001", send("create", "Critical", "2001", "Packet_loss"));
			assertEquals("2002", send("create", "Critical", "2002", "Delay"));
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals("Monitoring Manager", text("2001", "eventKey", "eventSender"));
		// The event class joins event id, priority and component with '#'.
		assertEquals("2001#Critical#web01:80", text("2001", "eventClass", "eventClass"));
		assertEquals("AVAILABILITY", text("2001", "eventClass", "eventType"));
		assertEquals("PERFORMANCE", text("2002", "eventClass", "eventType"));
		assertEquals("CI-0042", text("2001", "configItemID", "id"));
		assertEquals("CMDB", text("2001", "configItemID", "configItemSource"));
		assertEquals("Web Server", text("2001", "troubleTicket", "category"));
		assertEquals("High", text("2001", "troubleTicket", "priority"));
		// 05:30 on 12/12/2026 in Asia/Kolkata, five and a half hours ahead of UTC, is midnight
		// UTC.
		assertEquals("2026-12-12T00:00:00.000Z", text("2001", "eventTime", "timeOccured"));
		assertEquals("RESOLVE", record("atf", "2001").get("statusNotificationSubscription").getAsString());
	}

	@Test
	void mappingWithOnlyAnIdOrNoCategoryKeepsTheIdAndTheConfiguredCategory() throws Exception {
		IniFile mapping = new IniFile(installDir + "/manager/config/eg_tt_ci_mapping.ini");
		// Adds web02 with only an id and web03 with three '#' parts but no category; saveFile
		// rewrites the whole file in section order.
		mapping.setValues("ATF_CI_MAPPING", new Vector(List.of("web02", "web03")), new Vector(List.of("CI-0077", "CI-0078#CIID#CMDB")), false);
		mapping.saveFile(true);
		// Built after the save, so the new mapping entries are on disk before it exists.
		TTIntegrationWrapper integrator = TTIntegrationRunner.createIntegrator();
		for (String host : List.of("web01", "web03", "web02")) {
			// alarm(..., 0) turns the 15 fields straight into the 22-slot array, bypassing run's
			// command dispatch.
			integrator.createTicket(TTIntegrationRunner.alarm(new String[] { "Critical", "Zone1", "WebShop", "Web_server", host + ":80", "Network", "Packet loss is high",
					"12/12/2026 05:30", "admin", "30-" + host, "", "site|+|NetworkTest|Delay|" + host, "90", "", "Dec 12, 2026 05:30:00" }, 0));
		}
		// Called directly because run, which normally stops the log, is not used here.
		integrator.stopLog();
		assertEquals("Web Server", text("30-web01", "troubleTicket", "category"));
		assertEquals("Server", text("30-web03", "troubleTicket", "category"));
		assertEquals("CI-0077", text("30-web02", "configItemID", "id"));
		assertEquals("CIID", text("30-web02", "configItemID", "idType"));
		assertEquals("Server", text("30-web02", "troubleTicket", "category"));
	}

	@Test
	void normalResolvesTheEventAndAnUnknownEventIsRefused() throws Exception {
		send("create", "Major", "2003", "Delay");
		// A Normal update resolves the event and returns true; an update for an id the stub never
		// received returns false.
		assertEquals("true", send("update", "Normal", "2003", "Delay"));
		assertEquals("Resolved", record("atf", "2003").get("status").getAsString());
		assertEquals("false", send("update", "Normal", "no-such-event", "Delay"));
	}

	@Test
	void otherPrioritiesSkipTheUpdate() throws Exception {
		send("create", "Major", "2004", "Delay");
		// A Minor update is neither a create nor Normal, so it is skipped, returns false and
		// leaves the event Active.
		assertEquals("false", send("update", "Minor", "2004", "Delay"));
		assertEquals("Active", record("atf", "2004").get("status").getAsString());
	}

	@Test
	void heartbeatIsSentAsHeartbeatEvent() throws Exception {
		run("heartbeat");
		// The heartbeat has no known id, so every stored ATF event is scanned for the one whose
		// eventType is HEARTBEAT.
		JsonObject heartbeat = (JsonObject) records("atf").values().stream()
				.filter(event -> ((JsonObject) event).getAsJsonObject("eventClass").get("eventType").getAsString().equals("HEARTBEAT")).findFirst().get();
		// The event id must start with the manager address and an underscore.
		assertTrue(heartbeat.getAsJsonObject("eventKey").get("eventID").getAsString().startsWith("10.0.0.5_"));
		assertEquals("eg-manager-01", heartbeat.getAsJsonObject("configItemID").get("id").getAsString());
		assertEquals("Monitoring manager is alive", heartbeat.getAsJsonObject("eventClass").get("eventMessageText").getAsString());
		assertEquals("NEVER", heartbeat.get("statusNotificationSubscription").getAsString());
	}
}
