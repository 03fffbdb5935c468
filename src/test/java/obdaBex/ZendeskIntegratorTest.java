/*
 * Tests the ZENDESK integration through the runner, where the alarm's zone selects the
 * organization and requester from the ZENDESK_ZONE_MAPPING settings. The zone is passed
 * separately, so tests can use a mapped zone, an unmapped one, or add a mapping for a user the
 * stub does not know. update always sends Zone2, asserts "true" and returns the stored ticket.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ZendeskIntegratorTest extends StubHarness {

	/**
	 * The eight alarm fields that follow the zone argument in create and update.
	 */
	private static final String[] ALARM = { "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001" };

	@BeforeEach
	void setUp() throws Exception {
		install("ZENDESK");
	}

	private static String create(String zone) throws Exception {
		return run("create", "Critical", zone, ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7]);
	}

	private static JsonObject update(String id, String priority) throws Exception {
		assertEquals("true", run("update", id, priority, "Zone2", ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7]));
		return record("zendesk", id);
	}

	@Test
	void createSendsZoneOrganizationAndRequesterMappedPriorityStatusAndCustomField() throws Exception {
		JsonObject ticket = record("zendesk", create("Zone2"));
		assertEquals("360003", ticket.get("organization_id").getAsString());
		// Zone2 resolves to organization 360003 and requester 390003, and the same user is sent as
		// submitter.
		assertEquals("390003", ticket.get("requester_id").getAsString());
		assertEquals("390003", ticket.get("submitter_id").getAsString());
		assertEquals("urgent", ticket.get("priority").getAsString());
		assertEquals("open", ticket.get("status").getAsString());
		JsonObject field = ticket.getAsJsonArray("custom_fields").get(0).getAsJsonObject();
		// The custom field is checked as id and value joined by "#".
		assertEquals("360200#source_monitoring", field.get("id").getAsString() + "#" + field.get("value").getAsString());
	}

	@Test
	void updateSendsMappedPriority() throws Exception {
		JsonObject ticket = update(create("Zone2"), "Major");
		// Major maps to high, and the status stays open.
		assertEquals("high", ticket.get("priority").getAsString());
		assertEquals("open", ticket.get("status").getAsString());
		assertEquals("390003", ticket.get("requester_id").getAsString());
	}

	@Test
	void normalResolvesTicket() throws Exception {
		JsonObject ticket = update(create("Zone2"), "Normal");
		assertEquals("solved", ticket.get("status").getAsString());
		// Normal solves the ticket and maps to low priority.
		assertEquals("low", ticket.get("priority").getAsString());
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void userMappedButAbsentEndsUserPagingAtTheLastPage() throws Exception {
		setting("ZENDESK_ZONE_MAPPING", "Zone3", "Initech#Nobody");
		// The Zone2 create still gets its own requester after a mapping to an unknown user has
		// been added.
		assertEquals("390003", record("zendesk", create("Zone2")).get("requester_id").getAsString());
	}

	@Test
	void unmappedZoneSendsNoRequest() throws Exception {
		int before = records("zendesk").size();
		// A zone with no mapping gives an empty string and stores no ticket.
		assertEquals("", create("Zone9"));
		assertEquals(before, records("zendesk").size());
	}
}
