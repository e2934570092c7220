/*
 * Drives the DigiD login through the local DigiD server started by Site and the resolution of its
 * artifact at RecvArtifact, checking the redirects, the SAML answer and the refusals. start keeps
 * artifacts two seconds. It adds an application id for URLs under localhost:8080/other and SAML
 * settings for URLs under localhost:8080/saml, which Site rewrites to this run's port. It also
 * mounts Service, which calls GoToDigiD and FromDigiD as another servlet would, with a table of
 * its own. Site.login chains GoToDigiD, the login form and FromDigiD, and Site.recv posts the
 * artifact of a redirect to RecvArtifact.
 */
package tolk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 to 5: the DigiD login through the stand-in, and RecvArtifact. */
public class LoginTest {

	static String app;

	@BeforeClass
	public static void start() throws Exception {
		// The values are split by <>: a URL prefix, then for DigiDApplID1 an app id and a secret,
		// for SamlUid1 the uid's attribute name, and for SamlField1 the added fields, with
		// rol~burger as a fixed value.
		Site.start("SecondsToKeep=2", "GatewayChooseApplURL=http://localhost/kies.html",
			"DigiDApplID1=localhost:8080/other<>otherapp<>othersecret",
			"SamlUid1=localhost:8080/saml<>cn=", "SamlField1=localhost:8080/saml<>bsn=,rol~burger,~x");
		app = "http://localhost:" + Site.port + "/app";
		Site.app.addServlet(Service.class, "/service/*");
	}

	/** A service host, as another servlet would call the service entries. */
	public static class Service extends HttpServlet {
		private static final long serialVersionUID = 1L;

		/**
		 * The table gives the return URL and a local rid. The /goto path hands the table to
		 * GoToDigiD, and any other path prints what FromDigiD returns.
		 */
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			Hashtable table = new Hashtable();
			table.put("app_url", app + "/page?x=1");
			table.put("rid", "local-7");
			if (req.getPathInfo().equals("/goto"))
				new GoToDigiD().handleTolkGoToDigiD(req, resp, resp.getWriter(), table);
			else
				resp.getWriter().print(new FromDigiD().handleTolkFromDigiD(req, resp, resp.getWriter(), table));
		}
	}

	@Test
	public void loginGivesAnArtifactThatAnswersOnce() throws Exception {
		Site.Reply back = Site.login(app, "012345678", "20");
		// A successful login ends in a redirect to /artifact with SAMLart, and its TARGET is
		// UserSwitch for the application.
		assertEquals(302, back.status);
		assertTrue(back.location, back.location.startsWith("http://localhost:" + Site.port + "/artifact?SAMLart="));
		assertTrue(back.location.endsWith("&TARGET=http://localhost:" + Site.port + "/UserSwitch?appl=" + app));

		String saml = Site.recv(back.location).body;
		// req-1 is the RequestID that Site.recv puts in its request.
		assertTrue(saml, saml.contains("InResponseTo=\"req-1\""));
		assertEquals("12345678", Site.attribute(saml, "uid"));
		assertEquals("20", Site.attribute(saml, "Betrouwbaarheidsniveau"));
		assertNotNull(Site.attribute(saml, "handle"));
		assertTrue(Site.recv(back.location).body.contains("Gegevens verificatie is mislukt"));
	}

	@Test
	public void serviceCallsTakeTheTableAndReturnTheDigiDResults() throws Exception {
		Site.Reply toDigiD = Site.get("service/goto");
		String rid = Site.param(toDigiD.location, "rid");
		// Answers the login form directly: everything after '?' in its URL is replaced by the rid,
		// BSN 012345678 and level 10.
		Site.Reply back = Site.get(toDigiD.location.replaceAll("\\?.*", "?rid=" + rid + "&uid=012345678&betrouwbaarheidsniveau=10"));
		// The redirect meant for FromDigiD is sent to /service/from with the same query, so
		// FromDigiD runs with the service's table.
		String result = Site.get(back.location.replace("/FromDigiD?", "/service/from?")).body;
		// Unlike the SAML answer, the result keeps the uid with its leading zero, and local_rid
		// echoes the rid from the table.
		for (String field : new String[] { "uid=012345678", "betrouwbaarheidsniveau=10", "result_code=0000",
				"organization=Security", "local_rid=local-7" })
			assertTrue(result, result.contains(field));
		RequestAdmin ra = RequestAdmin.FindByRid(rid, RequestAdmin.BACK, RequestAdmin.BACK);
		// The request found by rid keeps only the scheme, host and port of the table's app_url.
		assertEquals("http://localhost:" + Site.port, ra.appl);
	}

	@Test
	public void cancelAndMissingApplGoBackWithTheirOwnContinuation() throws Exception {
		// With a null uid, Site.login answers the form with cancel=Annuleren, which the DigiD
		// server reports as code 0040.
		Site.Reply r = Site.login(app, null, null);
		assertTrue(r.body.contains("U hebt het inloggen via DigiD afgebroken, druk op 'Verder'"));
		assertTrue(r.body.contains("location.href='http://localhost:" + Site.port + "/?appl=" + Site.enc(app) + "'"));

		// Without appl, the continue link is GatewayChooseApplURL.
		r = Site.get("GoToDigiD");
		assertTrue(r.body.contains("U heeft nog geen toepassing gekozen"));
		assertTrue(r.body.contains("location.href='http://localhost/kies.html'"));
	}

	@Test
	public void applicationMustLieInTheDomain() throws Exception {
		assertEquals(302, Site.get("GoToDigiD?appl=" + Site.enc("http://www.localhost/app")).status);
		assertTrue(Site.get("GoToDigiD?appl=" + Site.enc("http://xlocalhost/app")).body.contains("De opgegeven toepassing is ongeldig"));
	}

	@Test
	public void fromDigiDRefusesUnknownRidsAndCredentials() throws Exception {
		assertTrue(Site.get("FromDigiD").body.contains("URL parameter 'rid' is missing"));
		assertTrue(Site.get("FromDigiD?rid=nope&aselect_credentials=x").body.contains("Er is een fout opgetreden in de communicatie met DigiD"));
		String rid = Site.param(Site.get("GoToDigiD?appl=" + Site.enc(app)).location, "rid");
		// Forged credentials for a real rid are refused with digidMsg, and a second try with the
		// same rid gives the try-later text.
		Site.Reply r = Site.get("FromDigiD?rid=" + rid + "&aselect_credentials=forged");
		assertTrue(r.body.contains(TolkServlet.digidMsg));
		assertTrue(Site.get("FromDigiD?rid=" + rid + "&aselect_credentials=forged").body.contains("probeert u het later nog eens"));
	}

	@Test
	public void applIdPrefixChoosesAppIdAndSecretAndLogsNoSecret() throws Exception {
		Site.log.reset();
		// The application URL under /other matches DigiDApplID1 and takes its app id and secret.
		// The log names the app id but never the secret.
		String other = Soap.buildDigiDAuthenticate("http://localhost:" + Site.port + "/other/x", "u");
		assertTrue(other.contains("<m:app_id>otherapp</m:app_id>"));
		assertTrue(other.contains("<m:shared_secret>othersecret</m:shared_secret>"));
		assertTrue(Site.log.toString().contains("use app_id=otherapp"));
		assertFalse(Site.log.toString().contains("othersecret"));
		// A URL that matches no prefix gets app id security and secret geheim from the shipped
		// settings.
		String plain = Soap.buildDigiDAuthenticate(app, "u");
		assertTrue(plain.contains("<m:app_id>security</m:app_id><m:app_url>u</m:app_url><m:shared_secret>geheim</m:shared_secret>"));
	}

	@Test
	public void samlSettingsReplaceTheUidAndAddFields() throws Exception {
		// An application under /saml matches SamlUid1 and SamlField1: the uid is renamed cn, bsn
		// gets the same value, and rol gets the fixed value burger.
		String saml = Site.recv(Site.login(app.replace("/app", "/saml/x"), "012345678", "10").location).body;
		assertNull(Site.attribute(saml, "uid"));
		assertEquals("12345678", Site.attribute(saml, "cn"));
		assertEquals("12345678", Site.attribute(saml, "bsn"));
		assertEquals("burger", Site.attribute(saml, "rol"));
		assertEquals("10", Site.attribute(saml, "Betrouwbaarheidsniveau"));
	}

	@Test
	public void recvArtifactRefusesBadRequestsAndOldOnes() throws Exception {
		// Three malformed requests fail at three steps: no RequestID, no artifact, and a SAMLart
		// that is not a valid artifact.
		assertTrue(Site.send("RecvArtifact", "<samlp:Request/>").body.contains("Cannot find RequestID"));
		assertTrue(Site.send("RecvArtifact", "<samlp:Request RequestID=\"r\"/>").body.contains("Cannot find artifact"));
		assertTrue(Site.recv("?SAMLart=bm90IGFuIGFydGlmYWN0").body.contains("Artifact kan niet worden herkend"));

		Site.Reply back = Site.login(app, "012345678", "10");
		// 2.5 s is past SecondsToKeep=2, so even the first resolve of this artifact fails.
		Thread.sleep(2500);
		assertTrue(Site.recv(back.location).body.contains("Gegevens verificatie is mislukt"));
	}
}
