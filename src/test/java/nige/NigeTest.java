/*
 * Exercises registering a user in the directory through NewUser and FromNige, the two main
 * methods, and the cases of a directory that is down, already holds the entry or refuses the
 * write. start serves one in-memory directory on two plain ports and gives them to the application
 * as its first and second LDAP server. Both server slots therefore write the same data, which the
 * tests read directly with getEntry. Messages are checked in the console output captured by Site,
 * reset before each check.
 */
package nige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.artifact.SAMLArtifactType0001;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import tolk.Site;
import tolk.Tools;

/** Jobs 8 to 10: NewUser, FromNige and the two mains, on one directory with two ports as LdapHost1 and 2. */
public class NigeTest {

	static InMemoryDirectoryServer directory;
	static String app;

	@BeforeClass
	public static void start() throws Exception {
		int one = Site.freePort(), two = Site.freePort();
		// Two listeners on one server: an entry written through either port is visible through
		// both and through getEntry.
		directory = Site.directory(InMemoryListenerConfig.createLDAPConfig("one", one),
			InMemoryListenerConfig.createLDAPConfig("two", two));
		Site.start("LdapPort1=" + one, "LdapHost2=localhost", "LdapPort2=" + two);
		app = "http://localhost:" + Site.port + "/app";
	}

	/**
	 * The handle is URL-encoded because handles taken from a SAML answer are Base64 and may hold
	 * '+', '/' or '='. Every registration here asks level 20.
	 */
	static Site.Reply register(String handle, String bsn) throws Exception {
		return Site.get("NewUser?handle=" + Site.enc(handle) + "&BurgerServiceNummer=" + bsn + "&Betrouwbaarheidsniveau=20");
	}

	@Test
	public void registrationWritesTheUserAndReturnsWithANewArtifact() throws Exception {
		// Logs in through the local DigiD server with BSN 012345678 at level 10 and takes the
		// handle from the SAML answer to the artifact.
		String handle = Site.attribute(Site.recv(Site.login(app, "012345678", "10").location).body, "handle");
		Site.Reply r = register(handle, "012345678");
		assertEquals("http://localhost:" + Site.port + "/FromNige?handle=" + Site.enc(handle), r.location);

		// The cn is DD followed by the BSN, so 012345678 gives cn=DD012345678 under
		// ou=DigiD,o=Security.
		Entry user = directory.getEntry("cn=DD012345678,ou=DigiD,o=Security");
		assertEquals("inetOrgPerson", user.getAttributeValue("objectClass"));
		assertEquals("012345678", user.getAttributeValue("BurgerServiceNummer"));
		assertEquals("012345678", user.getAttributeValue("Sofinummer"));
		assertEquals("20", user.getAttributeValue("Betrouwbaarheidsniveau"));
		assertEquals("0", user.getAttributeValue("IdPlateau"));
		assertEquals("TRUE", user.getAttributeValue("passwordRequired"));
		// The generated password is checked only by its length, 25 characters.
		assertEquals(25, user.getAttributeValue("userPassword").length());

		Site.Reply back = Site.get(r.location);
		assertTrue(back.location, back.location.contains("/artifact?SAMLart="));
		String saml = Site.recv(back.location).body;
		// The uid is 12345678: the leading zero of 012345678 is gone in the SAML answer.
		assertEquals("12345678", Site.attribute(saml, "uid"));
		String again = Site.attribute(saml, "handle");
		assertTrue(!again.equals(handle));
		// The artifact of the redirect answers only once, so a second recv gets the failure text.
		assertTrue(Site.recv(back.location).body.contains("Gegevens verificatie is mislukt"));
		// FromNige called with the handle of the new SAML answer gives the error page.
		assertTrue(Site.get("FromNige?handle=" + Site.enc(again)).body.contains("Er is een fout opgetreden"));
	}

	@Test
	public void mainsAddTheirUsers() throws Exception {
		NewUser.main(new String[0]);
		LDAP.main(new String[0]);
		// The mains add fixed users: DD950000111 at level 10, DD950000112 at level 5 and
		// DD9500000555 with a DENHAAG-BurgerServiceNummer.
		assertEquals("10", directory.getEntry("cn=DD950000111,ou=DigiD,o=Security").getAttributeValue("Betrouwbaarheidsniveau"));
		assertEquals("5", directory.getEntry("cn=DD950000112,ou=DigiD,o=Security").getAttributeValue("Betrouwbaarheidsniveau"));
		assertEquals("9500000555", directory.getEntry("cn=DD9500000555,ou=DigiD,o=Security").getAttributeValue("DENHAAG-BurgerServiceNummer"));
	}

	@Test
	public void aDirectoryThatIsDownIsPassedOver() throws Exception {
		// Closing listener "one" leaves the data and port two up. The finally reopens it on its
		// fixed port, because later tests share the static directory.
		directory.shutDown("one", true);
		try {
			Site.log.reset();
			assertEquals(302, register("h", "111").status);
			// The entry is still written, and the log names server 1 as the one it went through.
			assertTrue(Site.log.toString().contains("Written to server: 1"));
			assertTrue(directory.getEntry("cn=DD111,ou=DigiD,o=Security") != null);
		} finally {
			directory.startListening("one");
		}
	}

	@Test
	public void anExistingEntryCountsAsWritten() throws Exception {
		assertEquals(302, register("h", "222").status);
		Site.log.reset();
		// The second registration of BSN 222 finds the entry, logs that it exists, counts it as
		// written to server 0 and still redirects to FromNige.
		assertEquals("http://localhost:" + Site.port + "/FromNige?handle=h", register("h", "222").location);
		assertTrue(Site.log.toString().contains("Entry already exists"));
		assertTrue(Site.log.toString().contains("Written to server: 0"));
	}

	@Test
	public void aFailedWriteClosesItsConnection() throws Exception {
		// A second server with no entries, on which the add is expected to fail.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Security");
		config.addAdditionalBindCredentials("cn=admin,o=MGMT", "geheim");
		StringBuffer access = new StringBuffer();
		// The access log collects the server's messages so the test can look for the DISCONNECT of
		// the application's connection.
		config.setAccessLogHandler(new Handler() {
			public void publish(LogRecord r) { access.append(r.getMessage()); }
			public void flush() { }
			public void close() { }
		});
		InMemoryDirectoryServer empty = new InMemoryDirectoryServer(config);
		empty.startListening();
		assertEquals(-1, new LDAP("localhost", empty.getListenPort(), false).addUserEntry("", "BurgerServiceNummer", "444",
			"Betrouwbaarheidsniveau", "10", "", "0", "", "userPassword", "", "passwordRequired"));
		// The disconnect may reach the server after addUserEntry returns, so the test polls up to
		// 50 times 100 ms, about five seconds.
		for (int i = 0; i < 50 && access.indexOf("DISCONNECT") < 0; i++)
			Thread.sleep(100);
		assertTrue(access.toString(), access.indexOf("DISCONNECT") >= 0);
		empty.shutDown(true);
	}

	@Test
	public void newUserAndFromNigeRefuseMissingOrUnansweredHandles() throws Exception {
		// Each of the three NewUser parameters is left out once, and each absence gives its own
		// message.
		assertTrue(Site.get("NewUser?BurgerServiceNummer=1&Betrouwbaarheidsniveau=10").body.contains("HTML parameter 'handle' not found"));
		assertTrue(Site.get("NewUser?handle=h&Betrouwbaarheidsniveau=10").body.contains("HTML parameter 'BurgerServiceNummer' not found"));
		assertTrue(Site.get("NewUser?handle=h&BurgerServiceNummer=1").body.contains("HTML parameter 'Betrouwbaarheidsniveau' not found"));
		assertTrue(Site.get("FromNige").body.contains("URL parameter 'handle' is missing"));

		String art = Site.param(Site.login(app, "012345678", "10").location, "SAMLart");
		// The assertion handle of a real artifact, Base64-encoded as handles travel, is sent to
		// FromNige without a registration, and FromNige answers with the error page.
		byte[] handle = ((SAMLArtifactType0001) new SAMLArtifactType0001.Parser().parse(art)).getAssertionHandle();
		assertTrue(Site.get("FromNige?handle=" + Site.enc(Tools.base64Encode(handle))).body.contains("Er is een fout opgetreden"));
	}
}
