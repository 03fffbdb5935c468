/*
 * Checks the integrator for the IVANTI section by creating and updating incidents through run,
 * then reading the stored record under "ivanti". update sends different problem text, "Delay is
 * high", so a changed Subject shows that the update was applied. Tests change the INI file through
 * setting or by rewriting it before the first call. They cover impact and urgency mapping,
 * resolution on Normal, the fallback Subject and Symptom when no TitleFormat is set, and a refused
 * login.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IvantiIntegratorTest extends StubHarness {

	@BeforeEach
	void setUp() throws Exception {
		install("IVANTI");
	}

	private static String create(String priority) throws Exception {
		return run("create", priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001");
	}

	private static String update(String recId, String priority) throws Exception {
		return run("update", recId, priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Delay is high", "12/12/2026 05:30", "admin", "1001");
	}

	private static JsonObject fields(String recId) {
		// Most values sit in the record's nested "fields" object, while the links array sits at
		// the top level.
		return record("ivanti", recId).getAsJsonObject("fields");
	}

	@Test
	void createLinksCustomerAndCiAndMapsImpactUrgencyAndStatus() throws Exception {
		// These two settings map a Critical alarm to the Impact and Urgency values asserted below.
		setting("TT_INTEGRATION_IVANTI", "impactValueForCritical", "Extensive");
		setting("TT_INTEGRATION_IVANTI", "urgencyValueForCritical", "Urgent");
		String recId = create("Critical");
		JsonObject incident = record("ivanti", recId);
		assertEquals("Critical alarm on web01:80: Packet loss is high", fields(recId).get("Subject").getAsString());
		assertEquals("Extensive", fields(recId).get("Impact").getAsString());
		assertEquals("Urgent", fields(recId).get("Urgency").getAsString());
		assertEquals("Active", fields(recId).get("Status").getAsString());
		// The profile and CI ids are compared as literal values. The link must name the related
		// object type exactly as "CI#".
		assertEquals("8D2B2E1A5F3C4B6E9A7D1C0B2E4F6A81", fields(recId).get("ProfileLink").getAsString());
		JsonObject link = incident.getAsJsonArray("links").get(0).getAsJsonObject();
		assertEquals("3F9A1B7C2D4E4F60A1B2C3D4E5F60701", link.get("relatedObjectId").getAsString());
		assertEquals("CI#", link.get("relatedObjectType").getAsString());
	}

	@Test
	void updateFromAFreshProcessChangesTheIncident() throws Exception {
		String recId = create("Critical");
		assertEquals("true", update(recId, "Major"));
		assertEquals("Major alarm on web01:80: Delay is high", fields(recId).get("Subject").getAsString());
		// With the installed settings, Major maps to Medium impact and the incident stays Active.
		assertEquals("Medium", fields(recId).get("Impact").getAsString());
		assertEquals("Active", fields(recId).get("Status").getAsString());
	}

	@Test
	void normalResolvesWithResolutionAndCauseCode() throws Exception {
		String recId = create("Minor");
		assertEquals("true", update(recId, "Normal"));
		assertEquals("Resolved", fields(recId).get("Status").getAsString());
		// Normal sets the Resolved status together with a fixed resolution text and the cause code
		// "Auto Resolved".
		assertEquals("The alarm cleared in the monitoring manager", fields(recId).get("Resolution").getAsString());
		assertEquals("Auto Resolved", fields(recId).get("CauseCode").getAsString());
	}

	@Test
	void absentTitleFormatGivesTheProblemAsSubjectAndAFormattedSymptom() throws Exception {
		Path ini = installDir.resolve("manager/config/eg_services.ini");
		// (?s) lets . match newlines, and the lazy .*? stops at the first TitleFormat line after
		// the section header. $1 keeps the text before it, which drops that line and its leading
		// newline. If that first match lies in a later section, that section's line is removed
		// instead. With no match, the file is left as it was.
		Files.writeString(ini, Files.readString(ini).replaceFirst("(?s)(\\[TT_INTEGRATION_IVANTI\\].*?)\nTitleFormat=[^\n]*", "$1"));
		String recId = create("Critical");
		assertEquals("Packet loss is high", fields(recId).get("Subject").getAsString());
		// Without a TitleFormat, the Subject is only the problem text. The Symptom lists priority,
		// component, type, layer, problem and start time with their labels.
		assertEquals("Priority: Critical Component: web01:80 Type: Web_server Layer: Network Problem: Packet loss is high Since: 12/12/2026 05:30",
				fields(recId).get("Symptom").getAsString());
	}

	@Test
	void refusedConnectGivesNoTicket() throws Exception {
		// A wrong password must give an empty ticket id and store nothing.
		setting("TT_INTEGRATION_IVANTI", "password", "wrong");
		int before = records("ivanti").size();
		assertEquals("", create("Critical"));
		assertEquals(before, records("ivanti").size());
	}
}
