/*
 * Covers UserSwitch, CreateArtifact, the error page with its header and footer, and
 * dumpSystemProperties, on one application with the choose and continue URLs set. verder reads the
 * target of a page's Verder button, so the tests can compare where the user is sent on.
 */
package tolk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6, 7, 12 and 13: UserSwitch, CreateArtifact, the error page and the dumps. */
public class SiteTest {

	@BeforeClass
	public static void start() throws Exception {
		Site.start("GatewayChooseApplURL=http://localhost/kies.html", "GatewayContinueURL=http://localhost/verder");
	}

	static String verder(Site.Reply r) {
		// (?s) lets .* span lines. The greedy lead picks the last VALUE="Verder", and group 1 is
		// the next location.href target. A body without such a button comes back unchanged.
		return r.body.replaceAll("(?s).*VALUE=\"Verder\".*?location.href='([^']*)'.*", "$1");
	}

	@Test
	public void userSwitchSendsABasicUserToTheApplication() throws Exception {
		Site.Reply r = Site.get("UserSwitch?appl=" + Site.enc("http://localhost/app"), "Authorization: Basic YWxpY2U6eA==");
		assertEquals(302, r.status);
		// An ordinary Basic user is redirected to appl exactly as given.
		assertEquals("http://localhost/app", r.location);
	}

	@Test
	public void userSwitchSendsNigeToTheRegistrationOnlyWithABsn() throws Exception {
		String nige = "Authorization: Basic " + Tools.base64Encode("NiGe:x".getBytes());
		// NiGe with a BSN and no appl is sent to NewUser. BSN 0 or no BSN is refused with the
		// choose-application link.
		Site.Reply r = Site.get("UserSwitch?BurgerServiceNummer=123", nige);
		assertEquals("http://localhost:" + Site.port + "/NewUser", r.location);

		r = Site.get("UserSwitch?appl=x&BurgerServiceNummer=0", nige);
		assertTrue(r.body.contains("We hebben u niet herkend als geautoriseerde gebruiker"));
		assertEquals("http://localhost/kies.html", verder(r));
		assertTrue(Site.get("UserSwitch?appl=x", nige).body.contains("niet herkend"));
	}

	@Test
	public void userSwitchRefusesWithoutAuthorizationOrApplInTheDomain() throws Exception {
		assertTrue(Site.get("UserSwitch?appl=x").body.contains("Cannot find username in AuthHeader"));
		// "!!" is no Base64 and is refused like a missing header.
		assertTrue(Site.get("UserSwitch?appl=x", "Authorization: Basic !!").body.contains("Cannot find username"));
		Site.Reply r = Site.get("UserSwitch", "Authorization: Basic YWxpY2U6eA==");
		assertTrue(r.body.contains("URL parameter 'appl' is missing"));
		assertEquals("http://localhost/verder", verder(r));
		// An appl outside the domain gets a 200 error page, not a redirect.
		r = Site.get("UserSwitch?appl=" + Site.enc("http://elders.example/app"), "Authorization: Basic YWxpY2U6eA==");
		assertEquals(200, r.status);
		assertTrue(r.body.contains("De opgegeven toepassing is ongeldig"));
	}

	@Test
	public void createArtifactLogsTheDecodedArtifact() throws Exception {
		Site.log.reset();
		assertEquals(200, Site.get("CreateArtifact?TARGET=t&AID=a").status);
		String log = Site.log.toString();
		// The test expects the same SourceID and handle on every run for TARGET=t and AID=a.
		assertTrue(log, log.contains("- SourceID:  52 d4 ec e2 92 1b 57 a3 c3 cd a1 da 6d 95 3f ac 48 cc 20 d2"));
		assertTrue(log.contains("- AssertHandle: gDBb4ArdBG1P/t3RH1fzGnK6bFU="));

		Site.get("CreateArtifact?TARGET=t");
		// Without AID, the servlet logs the missing parameters.
		assertTrue(Site.log.toString().contains("missing required request parameter TARGET, AID"));
	}

	@Test
	public void errorPageFillsHeaderAndFooterAndContinuesWithTheApplication() throws Exception {
		Site.Reply r = Site.get("GoToDigiD?appl=" + Site.enc("http://elders.example/app"));
		assertTrue(r.body.contains("<div class=\"error\">De opgegeven toepassing is ongeldig</div>"));
		assertTrue(r.body.contains("<title>Verkeersplein</title>"));
		assertTrue(r.body.contains("Verkeersplein - Verificatie"));
		assertTrue(r.body.contains("<a href=\"http://localhost:" + Site.port + "/\">"));
		// No "__" may be left, so every marker in header.html and footer.html must be filled.
		assertFalse(r.body.contains("__"));
		// The continue link is GatewayContinueURL followed by /?appl= and the encoded application.
		assertEquals("http://localhost/verder/?appl=" + Site.enc("http://elders.example/app"), verder(r));
	}

	@Test
	public void dumpSystemPropertiesWritesTheFileNamed() throws Exception {
		// Writes props.txt in the working directory, and the tolk_home set by Site.home must be
		// among the properties.
		TolkServlet.dumpSystemProperties("props.txt");
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File("props.txt"))) {
			p.load(in);
		}
		assertEquals(Site.home.getPath(), p.getProperty("tolk_home"));
	}
}
