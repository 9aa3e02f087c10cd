/*
 * Starts the signing service through ApplicationMain's command line and checks its plain HTTP
 * endpoints under /ees/signer/, including the port rule: a first argument made only of digits is
 * the port, and anything else falls back to 2151.
 */
package com.es;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

public class ServiceTest {

	/** Starts the service as its command line does and waits until it answers. */
	static void start(String... args) throws Exception {
		ApplicationMain.main(args);
		// Mirrors the service's port rule: "8085" gives 8085, while no argument or "port" gives
		// 2151.
		String port = args.length == 0 || !args[0].matches("\\d+") ? "2151" : args[0];
		// Polls IAmAlive up to 100 times, 100 ms apart (about ten seconds). If the service never
		// answers, this returns without error and the test's own requests fail instead.
		for (int i = 0; i < 100; i++) {
			try {
				get("http://localhost:" + port + "/ees/signer/IAmAlive");
				return;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
	}

	static String get(String url) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void servesThePlainEndpointsOnTheGivenPort() throws Exception {
		start("8085");
		String signer = "http://localhost:8085/ees/signer/";
		assertEquals("OK", get(signer + "IAmAlive"));
		assertEquals("ver1.6", get(signer + "GetJavaSignVer"));
		assertEquals(System.getProperty("user.dir"), get(signer + "ReturnUserPath"));
		assertEquals("OK", get(signer + "LogCurrentDYS?currdysapppath=http://dys.local/app"));
		// LogCurrentDYS writes the given address to this fixed Windows path, which is read back
		// here.
		assertEquals("http://dys.local/app", Files.readString(Paths.get("C:\\EBYSEIMZA\\lastebysurl.txt")));
		assertEquals("OK", get(signer + "UpdateESign"));
		assertEquals("OK", get(signer + "RestartNewESign"));
	}

	@Test
	public void aMissingOrNonNumericPortFallsBackTo2151() throws Exception {
		start();
		assertEquals("OK", get("http://localhost:2151/ees/signer/IAmAlive"));
		// appPort is zeroed first, so that reading 2151 afterwards proves that the non-numeric
		// argument set it.
		WSDeployer.appPort = 0;
		ApplicationMain.main(new String[] { "port" });
		assertEquals(2151, WSDeployer.appPort);
	}
}
