/*
 * Tests the TOPDESK integration by checking the stored incident, where each looked-up field is an
 * object holding the id the stub returned for the configured name. The tests cover the full field
 * list, the default list used when the setting is empty, an operator surname that matches nobody,
 * lookup tables keyed by name, and the ids sent on update and on Normal. update checks for "true"
 * itself and returns the stored incident, so tests chain update(create(), ...).
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.Hashtable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TOPdeskIntegratorTest extends StubHarness {

	private static final String[] ALARM = { "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001" };

	@BeforeEach
	void setUp() throws Exception {
		install("TOPDESK");
	}

	private static String create() throws Exception {
		return run("create", "Critical", ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7], ALARM[8]);
	}

	private static JsonObject update(String number, String priority) throws Exception {
		// The update must return "true" before the stored incident is read.
		assertEquals("true", run("update", number, priority, ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7], ALARM[8]));
		return record("topdesk", number);
	}

	/** Asserts each "field=id" pair against the id the stored incident holds for that field. */
	private static void assertIds(JsonObject incident, String... expected) {
		for (String pair : expected) {
			// For "priority=prio-p1" the field is "priority". The whole pair is rebuilt and
			// compared, so a failure shows the pair, and a missing field throws instead.
			String field = pair.substring(0, pair.indexOf('='));
			assertEquals(pair, field + "=" + incident.getAsJsonObject(field).get("id").getAsString());
		}
	}

	@Test
	void createSendsIdsResolvedFromLookUps() throws Exception {
		String number = create();
		// The returned number has the form "I", four digits and three digits, separated by spaces.
		assertTrue(number.matches("I \\d{4} \\d{3}"), number);
		assertIds(record("topdesk", number), "caller=person-jansen", "operator=operator-devries", "operatorGroup=group-servicedesk",
				"category=cat-network", "subcategory=sub-connectivity", "callType=calltype-incident", "entryType=entry-monitoring",
				"callerBranch=branch-amsterdam", "impact=impact-organisation", "urgency=urgency-high", "priority=prio-p1", "processingStatus=status-in-progress");
	}

	@Test
	void defaultFieldListSendsSubcategoryAndCallerBranch() throws Exception {
		// An empty field list falls back to defaults that send subcategory, caller branch and
		// caller but not impact.
		setting("TT_INTEGRATION_TOPDESK", "fieldsRequiredForTopdesk", "");
		JsonObject incident = record("topdesk", create());
		assertIds(incident, "subcategory=sub-connectivity", "callerBranch=branch-amsterdam", "caller=person-jansen");
		assertFalse(incident.has("impact"));
	}

	@Test
	void operatorSurnameMatchingNobodyKeepsTheOtherLookUps() throws Exception {
		// With no matching operator the operator field is left out, but the other lookups are
		// still resolved and sent.
		setting("TT_INTEGRATION_TOPDESK", "operatorSurname", "Nobody");
		JsonObject incident = record("topdesk", create());
		assertFalse(incident.has("operator"));
		assertIds(incident, "caller=person-jansen", "priority=prio-p1", "processingStatus=status-in-progress", "category=cat-network", "operatorGroup=group-servicedesk");
	}

	@Test
	void lookUpListsKeepEachNameWithItsOwnId() throws Exception {
		TOPdeskIntegrator integrator = (TOPdeskIntegrator) TTIntegrationRunner.createIntegrator();
		integrator.stopLog();
		Hashtable impacts = integrator.getList("impact");
		// The same id is found under both the stored name and its lowercase form.
		assertEquals("impact-department", impacts.get("Department"));
		assertEquals("impact-department", impacts.get("department"));
	}

	@Test
	void updateSendsNewPriorityAndImpact() throws Exception {
		JsonObject incident = update(create(), "Major");
		// Major sends priority p2, the department impact and medium urgency, and the processing
		// status stays in progress.
		assertIds(incident, "priority=prio-p2", "impact=impact-department", "urgency=urgency-medium", "processingStatus=status-in-progress");
	}

	@Test
	void normalResolvesIncident() throws Exception {
		// Normal sends priority p4 and the closed processing status.
		assertIds(update(create(), "Normal"), "priority=prio-p4", "processingStatus=status-closed");
	}
}
