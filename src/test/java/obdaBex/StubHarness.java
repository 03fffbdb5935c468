package obdaBex;

import com.eg.IniFile;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import stubs.StubServer;

/**
 * Starts StubServer in-process on a free port (once per test run), copies the shipped manager/
 * tree to a temporary folder with the enabled system and the port set, and points install.dir at
 * it, so that a test goes through TTIntegrationRunner as the program does; the folder is removed
 * after each test.
 */
public abstract class StubHarness {

	private static HttpServer server;
	protected static Path installDir;

	/**
	 * Synchronized on the static server, so only the first call starts it and later tests reuse
	 * its port.
	 */
	protected static synchronized void install(String system) throws IOException {
		if (server == null) {
			// Port 0 lets the system choose a free port, which port() reads back.
			server = StubServer.start(0);
		}
		installDir = Files.createTempDirectory("tt-install");
		Path source = Paths.get("manager");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = installDir.resolve("manager").resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else if (file.toString().endsWith(".ini")) {
					Files.writeString(target, Files.readString(file).replace("127.0.0.1:8089", "127.0.0.1:" + port()));
				} else {
					Files.copy(file, target);
				}
			}
		}
		// Set after the copy is complete, so the program reads the copy and not the shipped tree.
		System.setProperty("install.dir", installDir.toString());
		// Must follow the copy: setting() writes into the copied eg_services.ini.
		setting("TT_INTEGRATION", "TT_INTEGRATION_ENABLED_SYSTEM", system);
	}

	@AfterEach
	void removeInstall() throws IOException {
		try (Stream<Path> files = Files.walk(installDir)) {
			// Reverse order deletes files before their directories. A failed delete() is not
			// reported.
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	protected static int port() {
		return server.getAddress().getPort();
	}

	/** Changes one entry of the copied eg_services.ini. */
	protected static void setting(String section, String key, String value) {
		IniFile ini = new IniFile(installDir + "/manager/config/eg_services.ini");
		ini.setValues(section, new Vector(Arrays.asList(key)), new Vector(Arrays.asList(value)), false);
		ini.saveFile(true);
	}

	protected static String run(String... args) throws Exception {
		return TTIntegrationRunner.run(args);
	}

	protected static JsonObject record(String system, String id) {
		return (JsonObject) StubServer.records(system).get(id);
	}

	protected static Map<String, Object> records(String system) {
		return StubServer.records(system);
	}
}
