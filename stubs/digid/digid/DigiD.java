/*
 * STAND-IN for DigiD, the Dutch government sign-in service: not DigiD itself,
 * but a small HTTP server on this machine that answers the SOAP requests
 * 'authenticate' and 'verify_credentials' as the gateway sends and reads them,
 * with a login page that asks the BSN and the level instead of a real sign-in.
 * Start: java digid.DigiD [port]   (port 8090 when none is given)
 */
package digid;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DigiD implements HttpHandler {

	private final String loginUrl;
	private final SecureRandom random = new SecureRandom();
	/** rid -> { app_url, server id } of each authenticate */
	private final Map<String, String[]> requests = new ConcurrentHashMap<String, String[]>();
	/** credentials -> { rid, uid, level }; uid null when the user cancelled */
	private final Map<String, String[]> credentials = new ConcurrentHashMap<String, String[]>();

	private DigiD(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/digid", new DigiD("http://localhost:" +
			server.getAddress().getPort() + "/digid/login"));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			if (ex.getRequestURI().getPath().endsWith("/login"))
				login(ex, query(ex.getRequestURI().getRawQuery()));
			else
				soap(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void soap(HttpExchange ex, String body) throws IOException {
		String request = field(body, "request");
		String answer;
		if ("authenticate".equals(request)) {
			String rid = fresh();
			String server = field(body, "a-select-server");
			requests.put(rid, new String[] {
				URLDecoder.decode(field(body, "app_url"), StandardCharsets.UTF_8), server });
			answer = element("result_code", "0000") + element("as_url", loginUrl + "?request=login") +
				element("rid", rid) + element("a-select-server", server);
		} else if ("verify_credentials".equals(request)) {
			String[] issued = credentials.remove(String.valueOf(field(body, "aselect_credentials")));
			if (issued == null || !issued[0].equals(field(body, "rid")))
				answer = element("result_code", "0007");	// unknown or used
			else if (issued[1] == null)
				answer = element("result_code", "0040");	// cancelled
			else
				answer = element("result_code", "0000") + element("uid", issued[1]) +
					element("betrouwbaarheidsniveau", issued[2]);
		} else {
			answer = element("result_code", "0030");
		}
		send(ex, 200, "application/soap+xml; charset=utf-8",
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>\n" +
			"<m:ASelectResponse xmlns:m=\"" + loginUrl + "\">\n" + answer +
			"</m:ASelectResponse>\n</env:Body></env:Envelope>\n");
	}

	/** The login page, and the answer to its form: back to the application. */
	private void login(HttpExchange ex, Map<String, String> par) throws IOException {
		String rid = par.get("rid");
		String[] req = rid == null ? null : requests.get(rid);
		if (req == null) {
			send(ex, 404, "text/html", "<html><body>Onbekende rid</body></html>");
		} else if (par.containsKey("uid") || par.containsKey("cancel")) {
			requests.remove(rid);
			String cred = fresh();
			// The BSN and level are stored exactly as typed into the form, with no check of
			// either; real DigiD instead signs the user in and sets the level from the means used
			// to sign in, so tests here can claim any BSN at any level.
			credentials.put(cred, new String[] { rid,
				par.containsKey("cancel") ? null : par.get("uid"), par.get("betrouwbaarheidsniveau") });
			ex.getResponseHeaders().set("Location", req[0] + (req[0].contains("?") ? "&" : "?") +
				"rid=" + rid + "&aselect_credentials=" + cred + "&a-select-server=" + req[1]);
			send(ex, 302, "text/html", "");
		} else {
			send(ex, 200, "text/html", "<html><body><h1>DigiD (stand-in)</h1>\n" +
				"<form action=\"login\" method=\"get\"><input type=\"hidden\" name=\"rid\" value=\"" + rid + "\">\n" +
				"BSN: <input name=\"uid\"><br>\nBetrouwbaarheidsniveau: <input name=\"betrouwbaarheidsniveau\" value=\"10\"><br>\n" +
				"<input type=\"submit\" value=\"Inloggen\"> <input type=\"submit\" name=\"cancel\" value=\"Annuleren\">\n" +
				"</form></body></html>\n");
		}
	}

	private String fresh() {
		return String.format("%032x", new java.math.BigInteger(128, random));
	}

	private static String field(String xml, String name) {
		int begin = xml.indexOf("<m:" + name + ">");
		int end = xml.indexOf("</m:" + name + ">");
		return begin < 0 || end < begin ? null : xml.substring(begin + name.length() + 4, end);
	}

	private static String element(String name, String value) {
		return "<m:" + name + ">" + value + "</m:" + name + ">\n";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> par = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				par.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return par;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
