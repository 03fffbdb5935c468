/*
 * Exercises the SAPPHIRE integration and checks that the request stored by the stub carries the
 * numeric id found by each lookup, the formatted title, the state and the SLA comments. create and
 * update go through the runner with fixed alarm fields. The update uses a different problem text,
 * so the title assertion shows the title is rewritten. Two tests hold one integrator instance
 * directly. One checks that configuring a new wsdl_url after construction does not redirect that
 * instance. The other runs eight createTicket calls on four threads and checks that every returned
 * id names a stored request.
 */
package obdaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SapphireIMSIntegratorTest extends StubHarness {

	@BeforeEach
	void setUp() throws Exception {
		install("SAPPHIRE");
	}

	/**
	 * Built once for the class, with the priority first and the alarm read from index 0. It feeds
	 * the tests that call createTicket directly rather than through run.
	 */
	private static final Object[] ALARM = TTIntegrationRunner.alarm(new String[] { "Critical", "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001" }, 0);

	private static String create() throws Exception {
		return run("create", "Critical", "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Packet loss is high", "12/12/2026 05:30", "admin", "1001");
	}

	private static String update(String requestId, String priority) throws Exception {
		// The problem text differs from create's, so the title assertion after an update proves
		// the title is rebuilt from the new alarm.
		return run("update", requestId, priority, "Zone1", "WebShop", "Web_server", "web01:80", "Network", "Delay is high", "12/12/2026 05:30", "admin", "1001");
	}

	/**
	 * Arguments alternate field name and expected value. Values are compared as strings, so
	 * numeric ids are given as strings too.
	 */
	private static void assertIds(JsonObject request, String... namesAndIds) {
		for (int i = 0; i < namesAndIds.length; i += 2) {
			assertEquals(namesAndIds[i + 1], request.get(namesAndIds[i]).getAsString(), namesAndIds[i]);
		}
	}

	@Test
	void createLooksUpEveryId() throws Exception {
		String requestId = create();
		JsonObject request = record("sapphire", requestId);
		// Each id is the value the stub answers for that lookup. The state of a new request is
		// New.
		assertIds(request, "submitter", "7", "projectID", "3", "serviceID", "11", "categoryID", "21", "subCategoryID", "31", "departmentID", "41",
				"recordTypeID", "2", "urgencyID", "61", "impactID", "71", "priorityID", "81", "sourceID", "4", "workGroupID", "51", "state", "New");
		assertEquals("Critical alarm on web01:80: Packet loss is high", request.get("title").getAsString());
	}

	@Test
	void updateSendsDetailsAndSlaComments() throws Exception {
		String requestId = create();
		assertEquals("true", update(requestId, "Major"));
		JsonObject request = record("sapphire", requestId);
		// Moving from Critical to Major changes the urgency id from 61 to 62, the impact id from
		// 71 to 72 and the priority id from 81 to 83. The state stays New.
		assertIds(request, "urgencyID", "62", "impactID", "72", "priorityID", "83", "title", "Major alarm on web01:80: Delay is high", "state", "New");
		// After one update the request holds two SLA comments. The second carries nSlaID 102 and
		// the fixed comment text.
		assertEquals(2, request.getAsJsonArray("slaComments").size());
		assertIds(request.getAsJsonArray("slaComments").get(1).getAsJsonObject(), "nSlaID", "102", "strSlaComment", "SLA Violation Comment from eG TTSystem");
	}

	@Test
	void normalResolvesByChangingTheState() throws Exception {
		String requestId = create();
		assertEquals("true", update(requestId, "Normal"));
		// Normal resolves by setting the state to resolve with a state comment, and moves the
		// priority id to 85.
		assertIds(record("sapphire", requestId), "state", "resolve", "stateComment", "State Changed from API Call", "priorityID", "85");
	}

	@Test
	void anInstanceKeepsItsAddressWhenAnotherIsConfigured() throws Exception {
		TTIntegrationWrapper integrator = TTIntegrationRunner.createIntegrator();
		// The first integrator was built before this change. A second createIntegrator reads the
		// new address, and stopLog then closes that second instance's log.
		setting("TT_INTEGRATION_SAPPHIRE", "wsdl_url", "http://127.0.0.1:" + port() + "/other-sapphire?wsdl");
		TTIntegrationRunner.createIntegrator().stopLog();
		String requestId = integrator.createTicket(ALARM);
		integrator.stopLog();
		// The title is found under the id the first integrator returned, so its create still
		// reached the original stub address.
		assertEquals("Critical alarm on web01:80: Packet loss is high", record("sapphire", requestId).get("title").getAsString());
	}

	@Test
	void concurrentCreatesOnOneInstanceAllOpenRequests() throws Exception {
		TTIntegrationWrapper integrator = TTIntegrationRunner.createIntegrator();
		// Eight tasks on four threads make several createTicket calls overlap on the one instance.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> requestIds = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			requestIds.add(pool.submit(() -> integrator.createTicket(ALARM)));
		}
		List<String> opened = new ArrayList<>();
		for (Future<String> requestId : requestIds) {
			// get() waits for each task and rethrows any failure of createTicket wrapped in an
			// ExecutionException, which fails the test.
			opened.add(requestId.get());
		}
		pool.shutdown();
		integrator.stopLog();
		for (String requestId : opened) {
			// A null here would mean the returned id matches no stored request.
			assertNotNull(record("sapphire", requestId));
		}
	}
}
