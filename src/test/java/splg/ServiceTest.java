/*
 * Starts the REST service on a free localhost port and posts JSON cases to its /group path. One
 * test serves a Grouper built with OpenLicense and the test definitions and lists, then checks
 * report lines, the log-details switch, an invalid release, malformed JSON and a GET. The other
 * builds the service from licence, definition and list files and expects the licence refusal as a
 * 400 response.
 */
package splg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The REST interface on a free port of localhost.
 */
class ServiceTest {
	static String start(Service s) throws Exception {
		int port;
		// Binding port 0 yields a free port, which is released again so the service can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		s.setPort(port);
		// The test posts right after this, so run must return once the server is started.
		s.run();
		return "http://localhost:" + port + "/group";
	}

	static HttpResponse<String> post(String url, String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void groupsAPostedCase() throws Exception {
		// OpenLicense skips the licence check, so the case reaches the grouping itself.
		Grouper g = Grouper.create(new OpenLicense(), Configurator.create());
		g.setDefdir(GrouperTest.DEFS);
		g.setSldir(GrouperTest.LISTS);
		String url = start(new Service(g));
		String fall = Files.readString(Path.of("src/test/resources/case.json"));
		HttpResponse<String> r = post(url, fall);
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("# SPLG:        HER1"), r.body());
		assertTrue(r.body().contains("# LACTRL:      0"), r.body());
		assertTrue(r.body().contains("# Operateure:  [[BEW7*1.0]7601000000001,[BEW7*1.0]7601000000002,[BEW7]]"), r.body());
		// Turning every false in the posted JSON into true must add a log-details section to the
		// report.
		assertTrue(post(url, fall.replace("false", "true")).body().contains("# Log-Details"));

		// A release error comes back as plain error text in the body.
		assertEquals("ERR: Invalid release Q_2024", post(url, fall.replace("A_2024", "Q_2024")).body());
		// Truncated JSON is answered with status 400.
		assertEquals(400, post(url, "{\"release\": ").statusCode());
		HttpResponse<String> get = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
				HttpResponse.BodyHandlers.ofString());
		// Only POST is served; a GET gets 405.
		assertEquals(405, get.statusCode());
	}

	@Test
	void refusesWithoutAValidLicence() throws Exception {
		String res = "src/test/resources/";
		String url = start(new Service(new File(res + "license_example.txt"), new File(res + "defs"), new File(res + "lists")));
		HttpResponse<String> r = post(url, "{\"release\": \"A_2024\", \"burnr\": \"10000001\"}");
		// The licence refusal also comes back as 400, with the same message as on the command
		// line.
		assertEquals(400, r.statusCode());
		assertEquals("ERR: License not valid for grouper " + Version.getMajor(), r.body());
	}
}
