/*
 * Checks the integrator for the SFCASE section by opening and updating cases through run and
 * reading the records under "sfcase". It uses its own alarm, a database component with one problem
 * and id 4001. Priorities map to HIGH, MEDIUM and LOW. Updates keep the New status, Normal closes
 * the case, and a Normal create opens nothing.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SFIntegratorTest extends StubHarness {

	/**
	 * Zone, service, type, component, layer, problem, start time, user and id, in the order every
	 * call here passes them.
	 */
	private static final String[] ALARM = { "Zone1", "WebShop", "Database", "db01:1521", "Tablespaces", "Tablespace is full", "12/12/2026 05:30", "admin", "4001" };

	@BeforeEach
	void setUp() throws Exception {
		install("SFCASE");
	}

	private static String create(String priority) throws Exception {
		return run("create", priority, ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7], ALARM[8]);
	}

	private static String update(String id, String priority) throws Exception {
		return run("update", id, priority, ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7], ALARM[8]);
	}

	@Test
	void createOpensCaseWithMappedPriority() throws Exception {
		// Each row opens a separate case and checks the mapped priority and the fixed Status and
		// Origin.
		String[][] priorities = { { "Critical", "HIGH" }, { "Major", "MEDIUM" }, { "Minor", "LOW" } };
		for (String[] priority : priorities) {
			JsonObject sfCase = record("sfcase", create(priority[0]));
			assertEquals(priority[1], sfCase.get("Priority").getAsString());
			assertEquals("New", sfCase.get("Status").getAsString());
			assertEquals("Web", sfCase.get("Origin").getAsString());
		}
	}

	@Test
	void updatePatchesCase() throws Exception {
		String id = create("Critical");
		assertEquals("true", update(id, "Major"));
		assertEquals("MEDIUM", record("sfcase", id).get("Priority").getAsString());
		// An update changes the priority only, so the status stays New.
		assertEquals("New", record("sfcase", id).get("Status").getAsString());
	}

	@Test
	void normalClosesCase() throws Exception {
		String id = create("Minor");
		assertEquals("true", update(id, "Normal"));
		assertEquals("Closed", record("sfcase", id).get("Status").getAsString());
	}

	@Test
	void normalAlarmOpensNoCase() throws Exception {
		int before = records("sfcase").size();
		// A Normal priority on create gives the empty string and stores no case.
		assertEquals("", create("Normal"));
		assertEquals(before, records("sfcase").size());
	}
}
