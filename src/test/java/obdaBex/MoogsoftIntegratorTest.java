/*
 * Checks the integrator for the MOOGSOFT section by sending events through run and finding the
 * resulting alert among the records under "moogsoft". create and update both append an empty value
 * and DETAILS after the alarm id. update targets "1001", the id that create returns. One test uses
 * an unanswering socket to check that a stalled call still ends with an empty ticket and false
 * within a fixed limit.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MoogsoftIntegratorTest extends StubHarness {

	/**
	 * A single five-field detail entry. Its measure, Packet_loss, appears in the alert's check
	 * name with the underscore shown as a space.
	 */
	private static final String DETAILS = "site|+|NetworkTest|Packet_loss|web01";

	@BeforeEach
	void setUp() throws Exception {
		install("MOOGSOFT");
	}

	private static String create(String priority) throws Exception {
		return run("create", priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high,Delay is high", "12/12/2026 05:30", "admin", "1001", "", DETAILS);
	}

	private static String update(String priority) throws Exception {
		// The id passed to update is the alarm id that create returns, so the update reaches the
		// same alert.
		return run("update", "1001", priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001", "", DETAILS);
	}

	/** The stand-in's alert for this manager's source and the check "Packet loss". */
	private static JsonObject alert() {
		// findFirst().get() throws NoSuchElementException when no alert matches, so a missing
		// alert fails the test at this point.
		return records("moogsoft").values().stream().map(JsonObject.class::cast)
				.filter(alert -> alert.get("source").getAsString().equals("http://127.0.0.1:" + port()) && alert.get("check").getAsString().equals("Packet loss"))
				.findFirst().get();
	}

	@Test
	void createSendsSeverityMeasureCheckAndStartTime() throws Exception {
		assertEquals("1001", create("Critical"));
		JsonObject alert = alert();
		// Critical sends severity 5. Below, Major sends 4 and Normal sends 0.
		assertEquals(5, alert.get("severity").getAsInt());
		assertEquals("WebShop", alert.get("service").getAsString());
		// The expected time is the alarm start read in the system default zone, converted to epoch
		// milliseconds.
		assertEquals(LocalDateTime.of(2026, 12, 12, 5, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alert.get("time").getAsLong());
		assertTrue(alert.get("description").getAsString().contains("Problem:  \n 1. Packet loss is high. \n2. Delay is high. \n"));
		assertEquals("open", alert.get("status").getAsString());
	}

	@Test
	void updateSendsNewSeverityToSameAlert() throws Exception {
		create("Critical");
		int events = alert().get("events").getAsInt();
		assertEquals("true", update("Major"));
		assertEquals(4, alert().get("severity").getAsInt());
		// Each event sent to the same alert adds one to its event counter, so the update makes it
		// one higher.
		assertEquals(events + 1, alert().get("events").getAsInt());
		assertTrue(alert().get("description").getAsString().contains("Problem:  \n Packet loss is high Since"));
	}

	@Test
	void normalClearsAlert() throws Exception {
		create("Minor");
		assertEquals("true", update("Normal"));
		assertEquals(0, alert().get("severity").getAsInt());
		assertEquals("cleared", alert().get("status").getAsString());
	}

	@Test
	void refusedOrStalledEventOpensNoTicket() throws Exception {
		setting("TT_INTEGRATION_MOOGSOFT", "apiKey", "wrong-key");
		// A wrong API key must give an empty ticket id.
		assertEquals("", create("Critical"));
		// an endpoint that accepts the connection and never answers; closing it ends a call still waiting
		try (ServerSocket stalled = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			TTIntegrationWrapper moogsoft = TTIntegrationRunner.createIntegrator();
			// The timeout is set as a string before updateInitParams. The ten-second preemptive
			// limit below ends the test if either call hangs instead.
			moogsoft.timeoutVal = "1";
			Hashtable settings = new Hashtable();
			// Port 0 in the ServerSocket picks a free port, and the URL sends events to that port.
			settings.put("apiUrl", "http://127.0.0.1:" + stalled.getLocalPort() + "/events");
			settings.put("apiKey", "moogsoft-key");
			moogsoft.updateInitParams(settings);
			// The alarm array is built from these values starting at index 0, the same values that
			// run receives after the command.
			Object[] alarm = TTIntegrationRunner.alarm(new String[] { "Major", "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001", "", DETAILS }, 0);
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
				// createTicket must return the empty string and updateTicket false when no answer
				// comes back.
				assertEquals("", moogsoft.createTicket(alarm));
				assertFalse(moogsoft.updateTicket("1001", alarm));
			});
		}
	}
}
