/*
 * Checks the integrator for the SNOWITOM section by sending events through run and reading them by
 * their message key under "snowitom". send builds a twenty-value alarm and puts the command, plus
 * id 2001 for update, in front of it. Each test passes its own key, so events from different tests
 * never share a record. Tests cover time-zone conversion, severity mapping, the Closing state on
 * Normal, and failed OAuth replies.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SNOWITOMIntegratorTest extends StubHarness {

	private static final String SECTION = "TT_INTEGRATION_SNOWITOM";

	@BeforeEach
	void setUp() throws Exception {
		install("SNOWITOM");
	}

	/** Runs the command with an alarm whose message key (index 18) is key; the alarm id is 2001. */
	private static String send(String command, String priority, String key) throws Exception {
		// Indexes 10 to 14 are empty. Index 15 is the test, 16 the measure, 17 the descriptor and
		// 19 is "42".
		String[] alarm = { priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "2001",
				"", "", "", "", "", "NetworkTest", "Packet_loss", "+eth0", key, "42" };
		// Only update places the ticket id 2001 before the alarm values, so the two argument lists
		// differ in length.
		String[] args = command.equals("create") ? new String[] { "create" } : new String[] { "update", "2001" };
		String[] all = new String[args.length + alarm.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(alarm, 0, all, args.length, alarm.length);
		return run(all);
	}

	private static JsonObject event(String key) {
		// With key "create", the record name is
		// "Monitoring:web01:80:NetworkTest:eth0:Packet_loss:create". The descriptor appears
		// without its leading '+'.
		return record("snowitom", "Monitoring:web01:80:NetworkTest:eth0:Packet_loss:" + key);
	}

	@Test
	void createSendsSeverityConvertedTimeAndMessageKeyToDefaultServiceUrl() throws Exception {
		setting(SECTION, "Timezone", "Asia/Tokyo");
		assertEquals("2001", send("create", "Critical", "create"));
		JsonObject event = event("create");
		// The start time is read in the system default zone and shown in the configured zone,
		// formatted with seconds.
		String tokyo = LocalDateTime.of(2026, 12, 12, 5, 30).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of("Asia/Tokyo"))
				.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		assertEquals(tokyo, event.get("time_of_event").getAsString());
		// Critical maps to severity "1", Major to "2" and Normal to "0".
		assertEquals("1", event.get("severity").getAsString());
		assertEquals("New", event.get("resolution_state").getAsString());
	}

	@Test
	void updateSendsSeverityOfNewPriority() throws Exception {
		send("create", "Critical", "update");
		// ServiceURL is set to blank after create, and the update must still reach the same event.
		setting(SECTION, "ServiceURL", "");
		assertEquals("true", send("update", "Major", "update"));
		assertEquals("2", event("update").get("severity").getAsString());
		assertEquals("New", event("update").get("resolution_state").getAsString());
	}

	@Test
	void normalSendsClosingState() throws Exception {
		send("create", "Minor", "close");
		assertEquals("true", send("update", "Normal", "close"));
		assertEquals("0", event("close").get("severity").getAsString());
		assertEquals("Closing", event("close").get("resolution_state").getAsString());
	}

	@Test
	void failedRepliesGiveNoTicketAndFalse() throws Exception {
		// OAuth 2.0 with a wrong client secret must make create return the empty string and update
		// return "false".
		setting(SECTION, "authType", "oauth2.0");
		setting(SECTION, "client_secret", "wrong");
		assertEquals("", send("create", "Critical", "refused"));
		assertEquals("false", send("update", "Major", "refused"));
		// Neither call stored an event, so the lookup under this key gives null.
		assertNull(event("refused"));
	}
}
