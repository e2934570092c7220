/*
 * Handles a GET that registers a person in a group of directory servers and then redirects to a
 * gateway URL. Configuration is read once into static fields by getMyParameters, and initLdapHosts
 * builds one LDAP object per numbered host. addUserToLdap tries the servers in turn, starting from
 * the last one that accepted a write. It then polls the other servers until the new entry shows up
 * or about five seconds pass, and may sleep for a grace period. All instances share these static
 * fields, and startWrite both marks that hosts are set up and holds the first server to try.
 */
package nige;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tolk.TolkException;
import tolk.TolkServlet;
import tolk.Tools;

public class NewUser extends TolkServlet
{
	private static final long serialVersionUID = 1L;
	private static final String ServletID = "NewUser";

	protected String getMyID() { return ServletID; }

	/**
	 * Set only after every required parameter was found, so a failed load is retried on the next
	 * request.
	 */
	private static boolean gotParameters = false;

	/**
	 * These hold attribute names, not values; empty Sofi, IdPlateau and object-class names mean
	 * addUserEntry leaves those out.
	 */
	private static String fieldBsn = "";
	private static String fieldSofi = "";
	private static String fieldBetrNiveau = "";
	private static String fieldIdPlateau = "";
	private static String fieldUserPassword = "";
	private static String fieldPasswordRequired = "";
	private static String addObjectClass = "";
	/**
	 * Left empty, it makes every new entry get a random password.
	 */
	private static String nigePasswordValue = "";
	/**
	 * Replaced by getMyParameters with the parsed value, or 0 if it is missing, non-numeric or
	 * negative.
	 */
	private static int nigeSleepAfterAdd = 1000;    // seconds

	static final int MAXSERVERS = 10;
	private static LDAP[] ldap = new LDAP[MAXSERVERS];
	/**
	 * Number of servers configured; only ldap[0] to ldap[nLdapHosts-1] are filled.
	 */
	private static int nLdapHosts;
	/**
	 * -1 until initLdapHosts finishes, then the index of the server to write first.
	 */
	private static int startWrite = -1;

	// Test without Tolk
	public static void main(String[] args) 
	{ 
		// Runs two registrations straight from system parameters, without any HTTP request.
		try {
			NewUser usr = new NewUser();
			usr.getMyParameters();
			usr.addUserToLdap("950000111", "10");
			usr.addUserToLdap("950000112", "5");
		} 
			catch (Exception e) {
			Tools.logger("Nige", new StringBuffer()
				.append("Exception: ")
				.append(e)
				.toString()
			);
		}
	} 

	protected synchronized void getMyParameters() throws TolkException 
	{
		if (gotParameters)
			return;

		fieldBsn = TolkServlet.getTolkParameter("Field_BSN");
		if (fieldBsn.equals("")) 
			throw new TolkException(9, "System parameter 'Field_BSN' is missing");

		fieldSofi = TolkServlet.getTolkParameter("Field_Sofinummer");

		fieldBetrNiveau = TolkServlet.getTolkParameter("Field_BetrNiveau");
		if (fieldBetrNiveau.equals("")) 
			throw new TolkException(9, "System parameter 'Field_BetrNiveau' is missing");

		fieldIdPlateau = TolkServlet.getTolkParameter("Field_IdPlateau");

		fieldUserPassword = TolkServlet.getTolkParameter("Field_UserPassword");
		if (fieldUserPassword.equals("")) 
			throw new TolkException(9, "System parameter 'Field_UserPassword' is missing");

		fieldPasswordRequired = TolkServlet.getTolkParameter("Field_PasswordRequired");
		if (fieldPasswordRequired.equals("")) 
			throw new TolkException(9, "System parameter 'Field_PasswordRequired' is missing");

		addObjectClass = TolkServlet.getTolkParameter("AddObjectClass");

		nigePasswordValue = TolkServlet.getTolkParameter("NigePassword");

		// Examples: 3 stays 3, -5 becomes 0, and abc becomes 0.
		String par = TolkServlet.getTolkParameter("NigeSleepAfterAdd");
		try {
			nigeSleepAfterAdd = Integer.parseInt(par);
			if (nigeSleepAfterAdd < 0)
				nigeSleepAfterAdd = 0;
		} catch (NumberFormatException nfe) {
			nigeSleepAfterAdd = 0;
		}
		gotParameters = true;
	}

	// ==================================================================
	// doGetDetail
	// ==================================================================

	protected int doGetDetail
	(
		HttpServletRequest request, 
		HttpServletResponse response, 
		PrintWriter out,
		String TimeStamp,
		Hashtable htServiceRequest, 
		Hashtable htServiceResponse
	)
	throws IOException, TolkException 
	{
		// Must run first, because the request parameter names below are the configured field
		// names.
		getMyParameters();

		String handle = request.getParameter("handle");
		if (handle==null || handle.equals("")) {
			throw new TolkException(9, "HTML parameter 'handle' not found");
		}

		// The configured attribute name doubles as the request parameter name; if Field_BSN is X,
		// the value is read from parameter X.
		String bsn = request.getParameter(fieldBsn);
		if (bsn==null || bsn.equals("")) {
			throw new TolkException(9, new StringBuffer().append("HTML parameter '").append(fieldBsn).append("' not found").toString());
		}

		String betrNiveau = request.getParameter(fieldBetrNiveau);
		if (betrNiveau==null || betrNiveau.equals("")) {
			throw new TolkException(9, new StringBuffer().append("HTML parameter '").append(fieldBetrNiveau).append("' not found").toString());
		}
 
      Tools.logger("Nige", new StringBuffer()
				.append("handle=").append(handle)
				.append(", bsn=").append(bsn)
				.toString()
		);

		// Checked before the write, so a missing gateway fails before any entry is created.
		String gatewayNige = getTolkParameter("GatewayNigeURL");
		if (gatewayNige.equals("")) { 
			throw new TolkException(9, "System parameter 'GatewayNigeURL' is missing");
		}

		// Throws if no server accepted the entry, so no redirect is sent.
		addUserToLdap(bsn, betrNiveau);

		// Encoding keeps characters such as & or spaces in the handle from breaking the query
		// string.
		String urlenc = URLEncoder.encode(handle, "UTF-8");
		String url = new StringBuffer().append(gatewayNige).append("?handle=").append(urlenc).toString();
 		Tools.logger("Nige", new StringBuffer().append("redirect to URL: ").append(url).toString());
	
		response.sendRedirect(url);
		return 0;
	}

	private void addUserToLdap(String bsn, String niveau) throws TolkException
	{
		initLdapHosts();

		// A local copy keeps the loop's end fixed even if another request changes startWrite.
		int myStartWrite = startWrite;
		int okWrite = -1;

		int i = myStartWrite;
		// Tries each server at most once, wrapping around; with 3 servers and a start of 1 the
		// order is 1, 2, 0, stopping at the first that returns 0.
		do {
 			int rc = ldap[i].addUserEntry(addObjectClass, fieldBsn, bsn, fieldBetrNiveau, niveau, fieldIdPlateau, "0", fieldSofi, fieldUserPassword, nigePasswordValue, fieldPasswordRequired);
 			Tools.logger("Nige", new StringBuffer()
				.append("Ldap Write[").append(i).append("]=").append(rc)
				.append(", lastBad=").append(ldap[i].lastBadWrite)
				.toString()
			);
			if (rc == 0) {
				okWrite = i;
				break;
			}
			if (++i >= nLdapHosts) i = 0;
		} while (i != myStartWrite);

		if (okWrite < 0) {
         throw new TolkException(9, "Uw registratie als klant is helaas mislukt");
		}
		// The next registration starts at the server that just worked.
		startWrite = okWrite;
		Tools.logger("Nige", new StringBuffer().append("Written to server: ").append(okWrite).toString());

		// Wait for the entry to become available on the other servers
		int startRead = okWrite;
		// Reading begins just after the server written to, wrapping to 0 past the last.
		if (++startRead >= nLdapHosts)
			startRead = 0;

		long startTime = Tools.dateGetNow();
		int cntAbsent = 0;
		// Repeats until no server reports the entry missing or 5000 dateGetNow units have passed.
		for (int j=0; Tools.dateGetNow()-startTime < 5000; j++) {
			cntAbsent = 0;
 			Tools.logger("Nige", new StringBuffer().append("Cycle ").append(j).toString());
			i = startRead;
			// Stops at the first server tried, not the one written to; with 3 servers, first try 0
			// and success on 0, it reads servers 1 and 2.
			while (i != myStartWrite) {
				// A server whose last failed read is under 360000 units old is skipped, and
				// neither it nor a read failure counts as absent.
				if (Tools.dateGetNow() - ldap[i].lastBadRead < 360000) { // 6 minutes
		 			Tools.logger("Nige", new StringBuffer().append("Ldap Skip [").append(i).append("] bad").toString());
				} else {
		 			int rc = ldap[i].getLDAPentry(bsn);
					if (rc ==1)	// 1: not there
						cntAbsent++;
		 			Tools.logger("Nige", new StringBuffer()
						.append("Ldap Read [").append(i).append("]=").append(rc)
						.append(", lastBad=").append(ldap[i].lastBadRead)
						.toString()
					);
				}
 				if (++i >= nLdapHosts) i = 0;
			}

 			Tools.logger("Nige", new StringBuffer().append("Cycle ").append(j).append(" Absent=").append(cntAbsent).toString());
			if (cntAbsent == 0)
				break;

			// One second between cycles; an interruption just ends the pause early.
			try { Thread.sleep(1000); } catch (Exception e) { }
		}
		if (cntAbsent > 0)
			Tools.logger("Nige", new StringBuffer().append("Ldap Final: Absent=").append(cntAbsent).toString());

		// wait grace period
		if (nigeSleepAfterAdd > 0) {
			// The setting is in seconds, so 2 gives a 2000 ms sleep.
			try { 
				Tools.logger("Nige", new StringBuffer().append("Sleep ").append(nigeSleepAfterAdd).append(" seconds").toString());
				Thread.sleep( nigeSleepAfterAdd * 1000 ); 
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads LdapHost1, LdapPort1 and onward until the first empty host name; LdapHost1 must exist,
	 * and any port that is missing, non-numeric or not positive throws. startWrite is set only at
	 * the end, so a failed setup is retried.
	 */
	private synchronized void initLdapHosts() throws TolkException
	{
		if (startWrite >= 0)	// already initialized
			return;

		// Only the value 1 enables SSL, and it applies to every server.
		String par = TolkServlet.getTolkParameter("UseSSL");
      boolean useSSL = par.equals("1");

		// Initialize for numbers 1, 2, ....
		String ldapHost;
		int ldapPort;
		for (nLdapHosts=1; nLdapHosts<=MAXSERVERS; nLdapHosts++) {
			ldapHost = TolkServlet.getTolkParameter(new StringBuffer().append("LdapHost").append(nLdapHosts).toString());
			if (ldapHost.equals("")) {
				if (nLdapHosts <= 1) {
         		throw new TolkException(9, new StringBuffer().append("System parameter 'LdapHost").append(nLdapHosts).append("' is missing").toString());
				}
				break;	// last one
			}
			par = TolkServlet.getTolkParameter(new StringBuffer().append("LdapPort").append(nLdapHosts).toString());
			try {
				ldapPort = Integer.parseInt(par);
			} catch (NumberFormatException nfe) {
				ldapPort = 0;
			}
			if (ldapPort <= 0) {
         	throw new TolkException(9, new StringBuffer().append("System parameter 'LdapPort").append(nLdapHosts).append("' is missing or invalid").toString());
			}

			// Parameters count from 1, while the array counts from 0.
			ldap[nLdapHosts-1] = new LDAP(ldapHost, ldapPort, useSSL);
		}
		// The loop ends one past the last host; with hosts 1 and 2 set it stops at 3, giving 2,
		// and with all ten set it stops at 11, giving 10.
		nLdapHosts--;
  		Tools.logger("Nige", new StringBuffer().append("Using: ").append(nLdapHosts).append(" servers").toString());

		startWrite = 0;
	}

	// ==================================================================
	// doPostDetail
	// ==================================================================

	protected int doPostDetail( 
		HttpServletRequest request, 
		HttpServletResponse response, 
		PrintWriter out,
		String TimeStamp
		)
	{
		// POST requests are only logged, with the handling thread's name.
		Tools.logger("Nige", new StringBuffer().append("== POST is NOT supported, name=").append(Thread.currentThread().getName()).toString());
		return -1; 
	}
}
