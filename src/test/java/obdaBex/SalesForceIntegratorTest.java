/*
 * Runs the REMEDYFORCE integration through TTIntegrationRunner against the in-process stub server,
 * then reads back what the stub stored. Most tests build arguments as a command head followed by
 * the shared alarm fields, run them, and look up the stored incident by the id that comes back.
 * Logins are counted from the stub's session records. The last test calls one integrator instance
 * directly, so that the create and the update share a session whose expiry the test can force.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SalesForceIntegratorTest extends StubHarness {

	/**
	 * The nine alarm fields every test appends after its command head. The description assertion
	 * below shows which of them reach the incident and in what wording.
	 */
	private static final String[] ALARM = { "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001" };

	@BeforeEach
	void setUp() throws Exception {
		install("REMEDYFORCE");
	}

	/**
	 * Puts the head first, then the alarm. For example, args("update", id, "Major") gives 3 + 9 =
	 * 12 elements, with the alarm starting at index 3.
	 */
	private static String[] args(String... head) {
		String[] args = new String[head.length + ALARM.length];
		System.arraycopy(head, 0, args, 0, head.length);
		System.arraycopy(ALARM, 0, args, head.length, ALARM.length);
		return args;
	}

	/**
	 * Arguments alternate field name and expected value, so an odd count throws at i + 1. The
	 * field name is passed as the assertion message, so a failure names the field.
	 */
	private static void assertIncident(String id, String... fieldsAndValues) {
		JsonObject incident = record("remedyforce", id);
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			assertEquals(fieldsAndValues[i + 1], incident.get(fieldsAndValues[i]).getAsString(), fieldsAndValues[i]);
		}
	}

	/**
	 * The stub server starts once per run, so its session records can hold entries from earlier
	 * tests. Callers therefore compare counts taken before and after a call, never absolute
	 * values.
	 */
	private static int logins() {
		return records("remedyforce-sessions").size();
	}

	@Test
	void createLogsInAndOpensIncidentWithFormattedDescription() throws Exception {
		int logins = logins();
		String id = run(args("create", "Critical"));
		// Creating a ticket adds exactly one login.
		assertEquals(logins + 1, logins());
		assertIncident(id, "description", "P1 Critical: Packet loss is high on web01:80 (Web_server, layer Network, service WebShop, alarm 1001, user admin)",
				"priority", "Critical", "source", "EG", "status", "Open");
	}

	@Test
	void updateSetsPriorityAndNote() throws Exception {
		String id = run(args("create", "Critical"));
		assertEquals("true", run(args("update", id, "Major")));
		assertIncident(id, "priority", "Major", "note", "P2 Major: Packet loss is high still on web01:80 (alarm 1001)", "status", "Open");
	}

	@Test
	void normalResolvesIncidentWithCloseText() throws Exception {
		// The ticket is created as Minor and then resolved by a Normal update. The resolution text
		// is checked instead of a priority.
		String id = run(args("create", "Minor"));
		assertEquals("true", run(args("update", id, "Normal")));
		assertIncident(id, "status", "Resolved", "resolution", "Cleared: Packet loss is high on web01:80 (alarm 1001)");
	}

	@Test
	void normalAlarmOpensNoIncident() throws Exception {
		int before = records("remedyforce").size();
		// A Normal alarm given to create yields an empty string and adds no incident.
		assertEquals("", run(args("create", "Normal")));
		assertEquals(before, records("remedyforce").size());
	}

	@Test
	void expiredSessionLogsInAgainAndRetriesOnce() throws Exception {
		TTIntegrationWrapper integrator = TTIntegrationRunner.createIntegrator();
		// Here the head holds only the priority, so alarm(..., 0) reads the priority and the alarm
		// fields from index 0 with no command word.
		String id = integrator.createTicket(TTIntegrationRunner.alarm(args("Critical"), 0));
		// Setting expires to 0 on every stored session makes the integrator's next call find its
		// session expired.
		records("remedyforce-sessions").values().forEach(session -> ((JsonObject) session).addProperty("expires", 0));
		int logins = logins();
		assertTrue(integrator.updateTicket(id, TTIntegrationRunner.alarm(args("Major"), 0)));
		integrator.stopLog();
		// Exactly one extra login is expected: the update logs in again once and then succeeds.
		assertEquals(logins + 1, logins());
		assertIncident(id, "priority", "Major");
	}
}
