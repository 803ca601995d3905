/*
 * Serves the grouper over HTTP: run binds an HttpServer to hostname and port and passes each
 * request under /group to handle, which parses the body as one JSON object; group builds a
 * Falldaten from it, sets release and canton override on the one shared Grouper, groups the case
 * and answers the testcase as text. The setters take effect only before run. With no executor set,
 * the server's default thread runs the handlers one at a time, so one request's settings on the
 * Grouper cannot mix with another's.
 */
package splg;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import splg.json.JsonObject;
import splg.json.JsonParser;
import splg.json.JsonValue;

/**
 * The REST interface: POST /group takes one case as a JSON object, with the names of the test
 * command, and answers its testcase as text.
 */
public class Service {
	private final Grouper grouper;
	private String hostname = "localhost";
	private int port = 8080;
	private int backlog = 0;

	/**
	 * Reads the licence file first, then points the grouper at the definition and hospital list
	 * folders.
	 */
	public Service(File licfile, File defdir, File sldir) throws IOException {
		this(Grouper.create(licfile));
		grouper.setDefdir(defdir);
		grouper.setSldir(sldir);
	}

	/**
	 * Takes a Grouper the caller has already configured.
	 */
	Service(Grouper grouper) {
		this.grouper = grouper;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * 0 takes the system's backlog.
	 */
	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}

	/**
	 * Starts serving and returns; the server runs until the process ends.
	 */
	public void run() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(hostname, port), backlog);
		server.createContext("/group", this::handle);
		server.start();
		System.out.println("Listening on http://" + hostname + ":" + port + "/group");
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		// Any other method gets 405 without the body being read.
		if (!exchange.getRequestMethod().equals("POST")) {
			status = 405;
			answer = "ERR: only POST is allowed";
		} else {
			try {
				answer = group(new JsonParser(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).parseObject());
			} catch (IOException | RuntimeException e) {
				status = 400;
				answer = "ERR: " + e.getMessage();
			}
		}
		byte[] data = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		// The length is the UTF-8 byte count, not the character count: "Gefässe" has 7 characters
		// but is sent as 8 bytes.
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private String group(JsonObject json) throws IOException {
		String release = json.getString("release", "");
		// Checked before any case field is read; the message reaches the client after "ERR: ".
		if (release.equals("")) {
			throw new IllegalStateException("please select a release using the 'release' option");
		}
		Falldaten fd = new Falldaten();
		fd.fallid = json.getString("fallid", "");
		fd.burnr = json.getString("burnr", "");
		fd.plz = json.getString("plz", "");
		fd.standort = json.getString("standort", "");
		fd.wohnkanton = json.getString("wohnkanton", "");
		fd.austritt = json.getString("austritt", "");
		fd.agey = json.getString("agey", "");
		fd.aged = json.getString("aged", "");
		fd.ssw = json.getString("ssw", "");
		fd.ggw = json.getString("ggw", "");
		fd.dmb = json.getString("dmb", "");
		fd.freiwilligkeit = json.getString("freiwilligkeit", "");
		fd.zusatz = json.getString("zusatz", "");
		for (JsonValue v : json.getList("diagnosen")) {
			JsonObject o = v.asObject();
			FalldatenDiagnose d = new FalldatenDiagnose();
			d.code = o.getString("code", "");
			d.seitigkeit = o.getString("seitigkeit", "");
			d.zusatz = o.getString("zusatz", "");
			fd.diagnosen.add(d);
		}
		for (JsonValue v : json.getList("behandlungen")) {
			JsonObject o = v.asObject();
			FalldatenBehandlung b = new FalldatenBehandlung();
			b.code = o.getString("code", "");
			b.seitigkeit = o.getString("seitigkeit", "");
			b.beginn = o.getString("beginn", "");
			b.ambExt = o.getString("ambext", "");
			for (JsonValue ov : o.getList("operateure")) {
				JsonObject oo = ov.asObject();
				// The list is created at the first operator, so a treatment without operators
				// keeps operateure null.
				if (b.operateure == null) b.operateure = new ArrayList<FalldatenOperateur>();
				FalldatenOperateur op = new FalldatenOperateur();
				op.gln = oo.getString("gln", "");
				op.funktion = oo.getString("funktion", "");
				op.zulassung = oo.getString("zulassung", "");
				b.operateure.add(op);
			}
			fd.behandlungen.add(b);
		}
		for (JsonValue v : json.getList("bewegungen")) {
			JsonObject o = v.asObject();
			FalldatenPatientenbewegung pb = new FalldatenPatientenbewegung();
			pb.beginn = o.getString("beginn", "");
			pb.ende = o.getString("ende", "");
			pb.art = o.getString("art", "");
			pb.burnr = o.getString("burnr", "");
			fd.bewegungen.add(pb);
		}
		grouper.setRelease(release);
		// Called on every request, with "" when the member is missing, rather than leaving the
		// override as the previous request set it.
		grouper.setKantonOverride(json.getString("kantonsoverride", ""));
		Result r = grouper.group(fd);
		return json.getBoolean("with-log", false) ? grouper.getTestcaseWithLog(fd, r) : grouper.getTestcase(fd, r);
	}
}
