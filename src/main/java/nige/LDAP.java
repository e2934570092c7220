/*
 * Registers and looks up user entries on one directory server, using the host and port given to
 * the constructor and admin credentials read from system parameters. getLDAPentry opens a JNDI
 * context, reads the entry's attributes and closes the context again on every call. addUserEntry
 * builds an inetOrgPerson entry and writes it over its own connection through the Novell LDAP
 * library. Both methods return small integer codes, and on a failure they stamp lastBadRead or
 * lastBadWrite so callers can judge the server's health. Entry names for both come from
 * buildUserDN, so reads and writes for the same cn reach the same entry.
 */
package nige;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;
import com.novell.ldap.LDAPJSSEStartTLSFactory;
import com.novell.ldap.LDAPSocketFactory;

import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

import tolk.TolkException;
import tolk.TolkServlet;
import tolk.Tools;

public class LDAP 
{
	/**
	 * JNDI factory class handed to InitialDirContext; it is the LDAP provider built into the JDK.
	 */
	static final String ContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
	/**
	 * Set by ConnectToDirectoryServer and closed by DisconnectFromDirectoryServer; this is
	 * per-object state, which is why getLDAPentry is synchronized.
	 */
	private DirContext ldapContext;

	/**
	 * These defaults are always replaced by the constructor arguments.
	 */
	private String ldapHost = "192.168.1.255";
	private int ldapPort = 111;
	private boolean useSSL = true;
	
	/**
	 * Replaced by readLdapParameters; any of the first three being empty makes construction fail.
	 */
	private String adminUser = "cn=myadmin,o=MGMT";
	private String adminPassword = "PASSWORD_PLACEHOLDER";
	private String userContainer = "ou=DigiD,o=MY_ORG";
	private String userCnPrefix = "DD";
	
	/**
	 * Times from Tools.dateGetNow of the latest failed read and write, 0 until one fails; NewUser
	 * reads them to skip or report failing servers.
	 */
	protected long lastBadRead = 0;
	protected long lastBadWrite = 0;

	/**
	 * Stores the connection settings before loading credentials, so a TolkException here means a
	 * required system parameter was empty.
	 */
	public LDAP(String host, int port, boolean ssl) throws TolkException
	{
		ldapHost   = host;
		ldapPort = port;
		useSSL     = ssl;
		
		readLdapParameters();
	}
	/**
	 * UserCnPrefix is the only parameter allowed to be empty, in which case entry names use the cn
	 * alone.
	 */
	private void readLdapParameters() throws TolkException
	{
		adminUser = TolkServlet.getTolkParameter("AdminUser");
		if (adminUser.equals("")) 
			throw new TolkException(9, "System parameter 'AdminUser' is missing");

		adminPassword = TolkServlet.getTolkParameter("AdminPassword");
		if (adminPassword.equals("")) 
			throw new TolkException(9, "System parameter 'AdminPassword' is missing");
		
		userContainer = TolkServlet.getTolkParameter("UserContainer");
		if (userContainer.equals("")) 
			throw new TolkException(9, "System parameter 'UserContainer' is missing");

		userCnPrefix = TolkServlet.getTolkParameter("UserCnPrefix");
	}

	/**
	 * Escapes only prefix plus cn, so a comma or plus in the cn cannot add an RDN; the container
	 * is appended as is and must already be a valid DN. Example: prefix DD, cn 123, container
	 * ou=A,o=B gives cn=DD123,ou=A,o=B.
	 */
	private String buildUserDN(String cn)
	{
		return new StringBuffer().append("cn=").append(Rdn.escapeValue(userCnPrefix + cn)).append(",").append(userContainer).toString();
	}

	public void ConnectToDirectoryServer(String user, String passwd, String ldapHost, int ldapPort) throws NamingException 
	{
		Hashtable env = new Hashtable();

		env.put(Context.INITIAL_CONTEXT_FACTORY, ContextFactory);
		env.put(Context.SECURITY_PRINCIPAL, user);
		env.put(Context.SECURITY_CREDENTIALS, passwd);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.PROVIDER_URL,
				new StringBuffer()
					.append("ldap://").append(ldapHost)
					.append(":").append(ldapPort)
					.append("/")
					.toString()
			);

		if (useSSL)
			env.put(Context.SECURITY_PROTOCOL, "ssl");

		Tools.logger("Ldap", new StringBuffer()
			.append("ConnectToDirectoryServer [").append(ldapHost)
			.append(",").append(ldapPort).append((useSSL)? " ssl" : "").append("]")
			.append(" user: ").append(user)
			.toString()
		);

		// The simple bind happens here, so wrong credentials or an unreachable host throw
		// NamingException before ldapContext is replaced.
		ldapContext = new InitialDirContext(env);

		Tools.logger("Ldap", "ConnectedToDirectoryServer");
	}

	/**
	 * Logs a close failure instead of throwing it, so it can run in a finally block.
	 */
	public void DisconnectFromDirectoryServer() 
	{
		// nothing to close when no connection was ever made
		if (ldapContext == null)
			return;
		try {
			ldapContext.close();
			Tools.logger("Ldap", "DisConnectedFromDirectoryServer");
		} catch (NamingException ne) {
			Tools.logger("Ldap", new StringBuffer()
				.append("Failed to close LDAP connection: ")
				.append(ne.getMessage())
				.toString()
			);
		}
	}

	/**
	 * Manual test against LdapHost1 and LdapPort1 without SSL; the empty extra class, Sofi field
	 * and password value leave out the extra class and Sofi attribute and give the entry a random
	 * password.
	 */
	public static void main(String[] args) 
	{ 
		try {
			LDAP me = new LDAP(TolkServlet.getTolkParameter("LdapHost1"), 
				Integer.parseInt(TolkServlet.getTolkParameter("LdapPort1")), false);
			me.addUserEntry("", "DENHAAG-BurgerServiceNummer", "9500000555", "Betrouwbaarheidsniveau", "5", "DENHAAG-IdPlateau", "0", "", "userPassword", "", "passwordRequired");
		} 
			catch (TolkException te) {
			Tools.logger("Ldap", new StringBuffer()
				.append("Exception: ")
				.append(te)
				.toString()
			);
		}
	} 

	/**
	 * Returns 0 if the entry exists, 1 if the server reports it missing and -1 for any other
	 * failure, including a failed connect or bind.
	 */
	public synchronized int getLDAPentry(String cn)
	{
		Attributes attrs = null;
		int rc = -1;
		String userDN = buildUserDN(cn);
		
		try {
			ConnectToDirectoryServer(adminUser, adminPassword, ldapHost, ldapPort);	

			attrs = ldapContext.getAttributes(userDN);
			Tools.logger("Ldap", new StringBuffer()
				.append("getLDAPentry(").append(userDN).append(") -> ").append(attrs)
				.toString()
			);
			rc = 0;
		}
		catch (NameNotFoundException nnf) {
			Tools.logger("Ldap", new StringBuffer()
				.append("getLDAPentry(").append(userDN).append(") -> not found")
				.toString()
			);
			// A missing entry is a normal answer and does not mark the server bad.
			rc = 1;	// not there
		}
		catch (NamingException ne) {
			// This catch must follow the NameNotFoundException one, because that class is a
			// subclass of NamingException.
			lastBadRead = Tools.dateGetNow();
			Tools.logger("Ldap", new StringBuffer()
				.append("getLDAPentry(").append(userDN).append(") -> FAILED: ").append(ne)
				.toString()
			);
			rc = -1;
		}
		finally {
			// Runs on every path, including a failed bind.
			DisconnectFromDirectoryServer();
		}
		return rc;
	}
	/**
	 * The field arguments are attribute names and the others are values; cn is written under
	 * fieldBsn and fieldSofi and into sn. Returns 0 when the entry was added or already existed
	 * and -1 otherwise.
	 */
	public int addUserEntry(String extraClass, String fieldBsn, String cn, String fieldNiveau, String niveau, String fieldPlateau, String plateau, String fieldSofi, String fieldPassword, String passwordValue, String fieldPasswordRequired)
	{
		LDAPAttributeSet attrSet = new LDAPAttributeSet();
		LDAPAttribute myClasses = new LDAPAttribute("objectClass", "inetOrgPerson");
		// With an empty extraClass the entry has only the inetOrgPerson class.
		if (!extraClass.equals(""))
			myClasses.addValue(extraClass);

		attrSet.add(myClasses);
		attrSet.add(new LDAPAttribute(fieldBsn, cn));
      // inetOrgPerson requires sn, so one is derived from cn; cn 123 gives SN123.
      attrSet.add(new LDAPAttribute("sn", new StringBuffer().append("SN").append(cn).toString()));
		attrSet.add(new LDAPAttribute(fieldNiveau, niveau));

		// An empty attribute name leaves that attribute out entirely.
		if (!fieldPlateau.equals(""))	
			attrSet.add(new LDAPAttribute(fieldPlateau, plateau));
				
		if (!fieldSofi.equals(""))	
			attrSet.add(new LDAPAttribute(fieldSofi, cn));

		// An empty password value is replaced by a 25-character string from Tools.randomString.
		attrSet.add(new LDAPAttribute(fieldPassword, passwordValue.equals("") ? Tools.randomString(25) : passwordValue));
		attrSet.add(new LDAPAttribute(fieldPasswordRequired, "TRUE"));

		String userDN =  buildUserDN(cn);
		// log the attributes without the password
		LDAPAttributeSet logSet = (LDAPAttributeSet) attrSet.clone();
		logSet.remove(fieldPassword);
		Tools.logger("Ldap", new StringBuffer().append("attrSet=").append(logSet).toString());

		LDAPEntry newUser = new LDAPEntry(userDN, attrSet);

		LDAPConnection lc = null;
		try {
			// setSocketFactory is static and affects every LDAPConnection made afterwards in the
			// JVM; Security.addProvider does nothing if the provider is already installed.
			if (useSSL) {
				Security.addProvider( new com.sun.net.ssl.internal.ssl.Provider());
				LDAPSocketFactory ssf = new LDAPJSSESecureSocketFactory();
				LDAPConnection.setSocketFactory(ssf);
			}
		
			lc = new LDAPConnection();

			Tools.logger("Ldap", new StringBuffer()
				.append("connect [").append(ldapHost)
				.append(",").append(ldapPort)
				.append((useSSL)? " ssl" : "").append("]")
				.toString()
			);
			// connect only opens the socket; authentication happens in the bind that follows.
			lc.connect(ldapHost, ldapPort);

			Tools.logger("Ldap", new StringBuffer().append("bind ").append(adminUser).toString());
		    lc.bind(adminUser, adminPassword);

			Tools.logger("Ldap", new StringBuffer()
				.append("Add: ").append(userDN)
				.append(", ").append(niveau)
				.append(", ").append(plateau)
				.toString()
			);
		    lc.add(newUser);
			Tools.logger("Ldap", "Added");

		} catch (LDAPException e) {
			// An existing entry is logged but does not set lastBadWrite; every other result code
			// does.
			if (e.getResultCode()==LDAPException.ENTRY_ALREADY_EXISTS) {
         	Tools.logger("Ldap", new StringBuffer().append("Entry already exists: ").append(e).toString());
			} else {
				lastBadWrite = Tools.dateGetNow();
				if (e.getResultCode()==LDAPException.UNDEFINED_ATTRIBUTE_TYPE) {
         		Tools.logger("Ldap", new StringBuffer().append("Undefined attribute type: ").append(e).toString());
				} else {
         		Tools.logger("Ldap", new StringBuffer().append("LDAPException: ").append(e).append(", [").append(e.getResultCode()).append("]").toString());
				}
			}
			// Closes whatever connection was opened before the failure.
			disconnect(lc);
			return (e.getResultCode()==LDAPException.ENTRY_ALREADY_EXISTS) ? 0 : -1;	// an existing entry counts as written
		}
		
		try {
			// Reached only after a successful add, yet a failing disconnect still makes the result
			// -1.
			lc.disconnect();
		} catch (LDAPException e) {
      	Tools.logger("Ldap", new StringBuffer().append("disconnect; LDAPException: ").append(e).toString());
			return -1;
		}
		return 0;
	}

	/**
	 * Accepts null or unconnected connections and only logs close errors, so it can run after any
	 * failure.
	 */
	private static void disconnect(LDAPConnection lc)
	{
		try {
			if (lc != null && lc.isConnected())
				lc.disconnect();
		} catch (LDAPException e) {
			Tools.logger("Ldap", new StringBuffer().append("disconnect; LDAPException: ").append(e).toString());
		}
	}

	/**
	 * Diagnostic that connects over SSL with a fixed truststore path and binds as admin with
	 * LDAPv3, sending the password as UTF-8 bytes; it only logs the outcome.
	 */
	public void sslConnectionMain()
	{
		String keystorePath = "c:/tmp/ssl.keystore";

		Tools.logger("Ldap", "keystorePath="+keystorePath);
		LDAPConnection lc = null;
		try {
			Security.addProvider( new com.sun.net.ssl.internal.ssl.Provider());
	
			// Tell system where keystore is, if required
			System.setProperty("javax.net.ssl.trustStore", keystorePath);

			LDAPSocketFactory ssf = new LDAPJSSESecureSocketFactory();
			LDAPConnection.setSocketFactory(ssf);
	
			// Create a connection
			lc = new LDAPConnection();
			lc.connect( ldapHost, ldapPort );
			// authenticate to the server
			lc.bind(LDAPConnection.LDAP_V3, adminUser, adminPassword.getBytes("UTF8"));
 
			Tools.logger("Ldap", "Successful SSL bind with server.");
 			
			//  Disconnect from the server
			lc.disconnect();
		}
		catch( LDAPException e ) {
			Tools.logger("Ldap", new StringBuffer().append("Error: ").append(e.toString()).toString());
		}
		catch( UnsupportedEncodingException e ) {
			Tools.logger("Ldap", new StringBuffer().append("Error: ").append(e.toString()).toString());
		}
		finally {
			// After the normal disconnect isConnected is false, so this closes only a connection
			// left open by an exception.
			disconnect(lc);
		}
	}

	/**
	 * Diagnostic that connects in plain text, upgrades with StartTLS, binds as admin and then
	 * drops back to plain text before disconnecting.
	 */
	public void startTLSMain()
	{
		String keystorePath = "c:/tmp/ssl.keystore";
		Tools.logger("Ldap", "startTLSMain");
		LDAPConnection lc = null;

		try {
			Security.addProvider( new com.sun.net.ssl.internal.ssl.Provider());
	
			// Tell system where keystore is, if required
			System.setProperty("javax.net.ssl.trustStore", keystorePath);
	
			// Note that constructor is given a new instance of  LDAPJSSEStartTLSFactory
			// instead of the default.
			lc = new LDAPConnection( new LDAPJSSEStartTLSFactory() );
	
			lc.connect(ldapHost, ldapPort);
			Tools.logger("Ldap", "startTLS");
			// Comes after connect and before bind, so the credentials travel encrypted; it needs
			// the StartTLS factory passed to the constructor.
			lc.startTLS();
			Tools.logger("Ldap", "Successful startTLS");
 
			// authenticate to the server
			lc.bind( LDAPConnection.LDAP_V3, adminUser, adminPassword.getBytes("UTF8") );
 			Tools.logger("Ldap", "Successful secured bind with server.");
			// Returns the same connection to plain text; the disconnect that follows does not
			// depend on this.
			lc.stopTLS(); 
	 		Tools.logger("Ldap", "Successful stopTLS.");
	 
			//  Disconnect from the server
			lc.disconnect();
	 	}
	 	catch( LDAPException e ) {
			Tools.logger("Ldap", new StringBuffer().append("Error: ").append(e.toString()).toString());
	 	}
	 	catch( UnsupportedEncodingException e ) {
			Tools.logger("Ldap", new StringBuffer().append("Error: ").append(e.toString()).toString());
	 	}
		finally {
			disconnect(lc);
		}
	}
}
