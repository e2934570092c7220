/*
 * Runs the registration flow and the secured binds against an in-memory directory that speaks
 * LDAPS on two ports and StartTLS on a third. start makes a new self-signed RSA key for localhost
 * with the JDK's keytool and points the JVM trust store at it. It serves the directory with that
 * key and starts the application with UseSSL=1 and both LDAPS ports. The tests then search the
 * console output captured by Site for the connection and bind messages.
 */
package nige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import tolk.Site;

/** Jobs 8 and 11 secured: UseSSL=1, and the SSL and StartTLS binds, trusting c:/tmp/ssl.keystore. */
public class NigeSslTest {

	static final String keystore = "c:/tmp/ssl.keystore";
	static InMemoryDirectoryServer directory;
	static int one, two, tls;

	@BeforeClass
	public static void start() throws Exception {
		// keytool -genkeypair refuses an alias that already exists, so the store of an earlier run
		// is removed first.
		new File(keystore).delete();
		new File(keystore).getParentFile().mkdirs();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "ldap", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
			"-storetype", "JKS", "-keystore", keystore, "-storepass", "geheim", "-keypass", "geheim").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// The file serves both as the server's key store and as the client's trust store, so the
		// application's TLS connections accept the new certificate.
		System.setProperty("javax.net.ssl.trustStore", keystore);

		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keystore, "geheim".toCharArray()), null);
		one = Site.freePort();
		two = Site.freePort();
		tls = Site.freePort();
		// "one" and "two" are LDAPS listeners. "tls" is a plain LDAP listener given a client
		// socket factory, which the in-memory server uses to answer StartTLS.
		directory = Site.directory(
			InMemoryListenerConfig.createLDAPSConfig("one", null, one, ssl.createSSLServerSocketFactory(), null),
			InMemoryListenerConfig.createLDAPSConfig("two", null, two, ssl.createSSLServerSocketFactory(), null),
			InMemoryListenerConfig.createLDAPConfig("tls", null, tls, ssl.createSSLSocketFactory()));
		Site.start("UseSSL=1", "LdapPort1=" + one, "LdapHost2=localhost", "LdapPort2=" + two);
	}

	@Test
	public void newUserWritesAndLooksForTheEntryOverSsl() throws Exception {
		// Reset so that the log holds only the lines of this request.
		Site.log.reset();
		assertEquals(302, Site.get("NewUser?handle=h&BurgerServiceNummer=333&Betrouwbaarheidsniveau=10").status);
		String log = Site.log.toString();
		assertTrue(log, log.contains("connect [localhost," + one + " ssl]"));
		assertTrue(log.contains("ConnectToDirectoryServer [localhost," + two + " ssl]"));
		assertTrue(log.contains("Ldap Read [1]=0"));
		assertEquals("333", directory.getEntry("cn=DD333,ou=DigiD,o=Security").getAttributeValue("BurgerServiceNummer"));
	}

	@Test
	public void secureBindsLogTheirSuccess() throws Exception {
		Site.log.reset();
		// one is an LDAPS port and tls the plain port on which startTLSMain negotiates.
		new LDAP("localhost", one, true).sslConnectionMain();
		new LDAP("localhost", tls, false).startTLSMain();
		String log = Site.log.toString();
		assertTrue(log, log.contains("Successful SSL bind with server."));
		assertTrue(log.contains("Successful secured bind with server."));
		assertTrue(log.contains("Successful stopTLS."));
	}
}
