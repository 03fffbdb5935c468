/*
 * Command-line driver: createIntegrator reads eg_services.ini, loads the enabled system's settings
 * section, builds that system's integrator reflectively and opens its log. run then dispatches one
 * command and closes the log on every path. Because createIntegrator runs on each call, a settings
 * change between calls is picked up by the next run.
 */
package obdaBex;

import com.eg.EgInstallInfo;
import com.eg.IniFile;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Objects;

/**
 * The host's part of the integration, as the monitoring manager does it: reads the enabled system
 * of manager/config/eg_services.ini, builds its integrator and runs one command.
 *
 * create &lt;alarm fields...&gt; | update &lt;ticketId&gt; &lt;alarm fields...&gt; | heartbeat | ack &lt;ticketNumber&gt; &lt;text&gt;
 */
public class TTIntegrationRunner {

	/**
	 * Every alarm array has exactly this many slots; arguments beyond them are dropped.
	 */
	private static final int ALARM_FIELDS = 22;

	public static TTIntegrationWrapper createIntegrator() throws Exception {
		IniFile servicesIni = new IniFile(EgInstallInfo.getInstallDir() + "/manager/config/eg_services.ini");
		String enabled = servicesIni.getValue("TT_INTEGRATION", "ENABLE_TT_INTEGRATION");
		// Any value other than a case-insensitive "true", including a missing key, stops here.
		if (!"true".equalsIgnoreCase(enabled)) {
			throw new IllegalStateException("Trouble-ticket integration is not enabled in eg_services.ini");
		}
		// The enabled-system value picks the section; for example CUSTOMWEBHOOK gives
		// TT_INTEGRATION_CUSTOMWEBHOOK.
		String section = "TT_INTEGRATION_" + servicesIni.getValue("TT_INTEGRATION", "TT_INTEGRATION_ENABLED_SYSTEM");
		Hashtable settings = new Hashtable();
		for (String key : servicesIni.getVariables(section)) {
			String value = servicesIni.getValue(section, key);
			// Only this flag is stored as a Boolean; every other setting stays a string.
			if (key.equals("isEventBasedTroubleTicketingEnabled")) {
				settings.put(key, Boolean.valueOf(value));
			} else {
				settings.put(key, value);
			}
		}
		String className = (String) settings.get("ttIntegratorClass");
		// The class named by ttIntegratorClass needs a public constructor taking the settings
		// Hashtable.
		TTIntegrationWrapper integrator = (TTIntegrationWrapper) Class.forName(className).getConstructor(Hashtable.class).newInstance(settings);
		String logging = servicesIni.getValue(section, "enableLogging");
		// Both flags accept "yes" or "true" in any case; anything else, including a missing key,
		// means false.
		integrator.logEnabled = "yes".equalsIgnoreCase(logging) || "true".equalsIgnoreCase(logging);
		String graphs = servicesIni.getValue(section, "isGraphEnabled");
		integrator.isGraphEnabled = "yes".equalsIgnoreCase(graphs) || "true".equalsIgnoreCase(graphs);
		integrator.initLog();
		return integrator;
	}

	static Object[] alarm(String[] args, int from) {
		Object[] alarm = new Object[ALARM_FIELDS];
		Arrays.fill(alarm, "");
		// Fields start at args[from]: create uses 1 and update 2, so "create" with four fields
		// fills slots 0 to 3 and leaves 4 to 21 empty.
		for (int i = from; i < args.length && i - from < ALARM_FIELDS; i++) {
			alarm[i - from] = args[i];
		}
		return alarm;
	}

	public static String run(String[] args) throws Exception {
		if (args.length == 0) {
			return "Usage: create <alarm fields...> | update <ticketId> <alarm fields...> | heartbeat | ack <ticketNumber> <text>";
		}
		TTIntegrationWrapper integrator = createIntegrator();
		try {
			switch (args[0]) {
			case "create":
				return Objects.toString(integrator.createTicket(alarm(args, 1)), ""); // null: no ticket was opened
			case "update":
				// update needs the ticket id at args[1]; ack needs the ticket number at args[1]
				// and the text at args[2].
				return String.valueOf(integrator.updateTicket(args[1], alarm(args, 2)));
			case "heartbeat":
				integrator.sendHeartBeatEvent();
				return "heartbeat sent";
			case "ack":
				return String.valueOf(integrator.updateAcknowledgement(args[1], args[2]));
			default:
				return "Unknown command: " + args[0];
			}
		} finally {
			// Runs for every reply, including an unknown command and an exception from the
			// integrator.
			integrator.stopLog();
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println(run(args));
	}
}
