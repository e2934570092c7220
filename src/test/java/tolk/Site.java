package tolk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import org.eclipse.jetty.webapp.WebAppContext;

import digid.DigiD;

/**
 * Test helper: the application in Jetty as web.xml joins it, with settings of
 * its own (config/ with this run's ports and the given lines added) and the
 * DigiD stand-in. One test class a JVM, as the settings are read once.
 */
public class Site {

	public static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	public static int port;
	public static File home;
	public static WebAppContext app;

	public static class Reply {
		public int status;
		public String location;
		public String body;
	}

	/** Writes the settings (localhost:8080 becomes this run's port), starts the DigiD stand-in and serves the application. */
	public static void start(String... settings) throws Exception {
		home(settings);
		serve();
	}

	public static void home(String... settings) throws Exception {
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				log.write(b);
				console.write(b);
			}
		}, true));
		home = Files.createTempDirectory("tolk").toFile();
		port = freePort();
		int digid = DigiD.start(0).getAddress().getPort();
		String config = new String(Files.readAllBytes(config("TolkConfig.txt")), StandardCharsets.UTF_8) +
			"\n" + String.join("\n", settings) + "\n";
		Files.write(new File(home, "TolkConfig.txt").toPath(), config.replace("localhost:8080", "localhost:" + port)
			.replace("localhost:8090", "localhost:" + digid).getBytes(StandardCharsets.UTF_8));
		Files.copy(config("header.html"), new File(home, "header.html").toPath());
		Files.copy(config("footer.html"), new File(home, "footer.html").toPath());
		System.setProperty("tolk_home", home.getPath());
	}

	public static void serve() throws Exception {
		Server jetty = new Server(new InetSocketAddress("localhost", port));
		app = new WebAppContext(System.getProperty("basedir") + "/src/main/webapp", "/");
		app.setParentLoaderPriority(true);
		jetty.setHandler(app);
		jetty.start();
	}

	private static Path config(String name) {
		return new File(System.getProperty("basedir"), "config/" + name).toPath();
	}

	/** A directory as the start command runs it: no schema, config/directory.ldif, the admin of the settings. */
	public static InMemoryDirectoryServer directory(InMemoryListenerConfig... listeners) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Security");
		config.setSchema(null);
		config.addAdditionalBindCredentials("cn=admin,o=MGMT", "geheim");
		config.setListenerConfigs(listeners);
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, config("directory.ldif").toFile());
		directory.startListening();
		return directory;
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static String url(String path) {
		return path.startsWith("http") ? path : "http://localhost:" + port + "/" + path;
	}

	/** GET without following a redirect; headers as "Name: value". */
	public static Reply get(String path, String... headers) throws Exception {
		return send(path, null, headers);
	}

	public static Reply send(String path, String body, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
		c.setInstanceFollowRedirects(false);
		for (String h : headers)
			c.setRequestProperty(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		Reply r = new Reply();
		r.status = c.getResponseCode();
		r.location = c.getHeaderField("Location");
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		r.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return r;
	}

	public static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** The decoded value of a parameter in a URL, or null. */
	public static String param(String url, String name) throws Exception {
		Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(url);
		return m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : null;
	}

	/**
	 * GoToDigiD, the answer to the stand-in's login form (uid null: cancel)
	 * and FromDigiD, following their redirects: FromDigiD's reply.
	 */
	public static Reply login(String appl, String uid, String level) throws Exception {
		Reply toDigiD = get("GoToDigiD?appl=" + enc(appl));
		String rid = param(toDigiD.location, "rid");
		String form = toDigiD.location.substring(0, toDigiD.location.indexOf('?'));
		Reply back = get(form + "?rid=" + rid +
			(uid == null ? "&cancel=Annuleren" : "&uid=" + uid + "&betrouwbaarheidsniveau=" + level));
		return get(back.location);
	}

	/** The access gateway's part: the artifact of a redirect, resolved at RecvArtifact. */
	public static Reply recv(String redirect) throws Exception {
		return send("RecvArtifact", "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
			"<SOAP-ENV:Body><samlp:Request xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\"" +
			" MajorVersion=\"1\" MinorVersion=\"0\" RequestID=\"req-1\"><samlp:AssertionArtifact>" +
			param(redirect, "SAMLart") + "</samlp:AssertionArtifact></samlp:Request></SOAP-ENV:Body></SOAP-ENV:Envelope>");
	}

	/** The value of the SAML attribute of that name, or null. */
	public static String attribute(String saml, String name) {
		Matcher m = Pattern.compile("AttributeName=\"" + name + "\"[^>]*>\\s*<saml:AttributeValue>([^<]*)<").matcher(saml);
		return m.find() ? m.group(1) : null;
	}
}
