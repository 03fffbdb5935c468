/*
 * Runs the BMC Remedy integrator through the runner against the stub, checking the stored
 * incidents and what the integrator writes back to eg_services.ini. create returns the incident
 * number, which is both the key of the stub's record and the ticket id passed to update. Each test
 * starts from install("BMCREMEDY").
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.IniFile;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BMCRemedyIntegratorTest extends StubHarness {

	/**
	 * Nine alarm fields follow the priority; the sixth joins two alert texts with a comma, and the
	 * work-log test looks for that text unchanged.
	 */
	private static final String[] ALARM = { "Zone1", "WebShop", "Network_node", "router01:161", "Network", "Packet loss is high,Delay is high", "12/12/2026 05:30", "admin", "2001" };
	/**
	 * Template instance id expected both in the incident and in the Network Outage entry of
	 * REMEDY_INSTANCEID_MAPPING.
	 */
	private static final String NETWORK_OUTAGE = "IDGAA5V0HGP2AAQ7R1SYQ6R1BHV2LK";

	@BeforeEach
	void setUp() throws Exception {
		install("BMCREMEDY");
	}

	private static String create(String priority) throws Exception {
		return run("create", priority, ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7], ALARM[8]);
	}

	private static String update(String number, String priority) throws Exception {
		// update puts the incident number before the priority, matching the runner's update
		// layout.
		return run("update", number, priority, ALARM[0], ALARM[1], ALARM[2], ALARM[3], ALARM[4], ALARM[5], ALARM[6], ALARM[7], ALARM[8]);
	}

	@Test
	void createSendsImpactUrgencyAndTemplateOfTheUserAndCachesTheInstanceId() throws Exception {
		JsonObject incident = record("remedy", create("Major"));
		// Major is expected to map to impact 2-Significant/Large and urgency 2-High.
		assertEquals("2-Significant/Large", incident.get("Impact").getAsString());
		assertEquals("2-High", incident.get("Urgency").getAsString());
		assertEquals(NETWORK_OUTAGE, incident.get("TemplateID").getAsString());
		assertEquals("jdoe", incident.get("Login_ID").getAsString());
		IniFile ini = new IniFile(installDir + "/manager/config/eg_services.ini");
		// After create the looked-up instance id is stored in eg_services.ini, keyed by template
		// name.
		assertEquals(NETWORK_OUTAGE, ini.getValue("REMEDY_INSTANCEID_MAPPING", "Network Outage"));
	}

	@Test
	void unknownTemplateOfAnotherUserKeepsTheOtherTemplates() throws Exception {
		Path ini = installDir.resolve("manager/config/eg_services.ini");
		// Adds a guest entry with a template the stub does not know; the replace matches only if
		// the section header line ends in a bare '\n'.
		Files.writeString(ini, Files.readString(ini).replace("[REMEDY_TEMPLATE_MAPPING]\n", "[REMEDY_TEMPLATE_MAPPING]\nguest=Printer Jam\n"));
		assertEquals(NETWORK_OUTAGE, record("remedy", create("Major")).get("TemplateID").getAsString());
		assertEquals(NETWORK_OUTAGE, new IniFile(ini.toString()).getValue("REMEDY_INSTANCEID_MAPPING", "Network Outage"));
		// The unknown template gets no cached id, while the known one is still used and cached.
		assertNull(new IniFile(ini.toString()).getValue("REMEDY_INSTANCEID_MAPPING", "Printer Jam"));
	}

	@Test
	void updateAddsWorkLogNote() throws Exception {
		String number = create("Critical");
		// An update from Critical to Minor adds a work-log note and leaves the status New.
		assertEquals("true", update(number, "Minor"));
		JsonObject note = record("remedy", number).getAsJsonArray("WorkLog").get(0).getAsJsonObject();
		assertEquals("General Information", note.get("Work Log Type").getAsString());
		assertTrue(note.get("Detailed Description").getAsString().contains("Packet loss is high,Delay is high"));
		assertEquals("New", record("remedy", number).get("Status").getAsString());
	}

	@Test
	void normalResolvesAndAssignsAnUnassignedIncident() throws Exception {
		String number = create("Minor");
		// A Normal update resolves the incident and, because it had no assignee, fills in the
		// operator's name and login.
		assertEquals("true", update(number, "Normal"));
		JsonObject incident = record("remedy", number);
		assertEquals("Resolved", incident.get("Status").getAsString());
		assertEquals("Monitoring Operator", incident.get("Assignee").getAsString());
		assertEquals("monitor", incident.get("Assignee Login ID").getAsString());
	}
}
