/*
 * Provides the shared request handling for the gateway servlets. doGet and doPost give each
 * request a sequence number and time stamp, set no-cache UTF-8 HTML headers and check that the
 * subclass's ID is enabled by the SupportedApplets parameter. They then delegate to doGetDetail or
 * doPostDetail and turn any exception into an HTML error page with a continue link. Configuration
 * is loaded lazily into static fields that all subclasses share: the Properties table and the
 * header and footer templates. getTolkParameter is the call that triggers that load. Helpers build
 * page parts from the templates, exchange SOAP messages with the DigiD server, map DigiD result
 * codes to TolkExceptions, parse Basic authorization headers, and create SAML type 0001 artifacts
 * and the redirect URL that carries them.
 */
package tolk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.SAMLConfig;
import org.opensaml.SAMLIdentifier;
import org.opensaml.artifact.ArtifactParseException;
import org.opensaml.artifact.SAMLArtifactType0001;
import org.opensaml.artifact.Util;

/** Base class for Gateway servlets.
 * <p>
 * Contains functions used by all the derived classes.
 *
 */
 
public abstract class TolkServlet extends HttpServlet {

	/** Name of the servlet. */	
	protected static final String ServletName = "TolkServlet";

	/** Configuration file. */	
	protected static final String ConfigFileName = "TolkConfig.txt";

	/** Fixed error-message sent to end-user. */	
	protected static final String digidMsg = 
		"Er is een fout opgetreden in de communicatie met DigiD. " +
		"Probeert u het later nogmaals.";

	/** Id generator. */	
	private static SAMLIdentifier idgen = 
		SAMLConfig.instance().getDefaultIDProvider();

	/** Hashtable of all the configuration parameters. */	
	protected static Properties Configuration = null;

	/** Status of reading config file. */	
	protected static boolean ConfigFileRead = false;

	/** Sequence number.
	 * <p>
	 * To have an unique number per request, starting at 1.
	 * @see #issueSeqNr()
	 * @see #getSeqNr()
	 */
	protected static int SeqNr = 0;

	/** List of all supported applets.
	 * <p>
	 * "all", "tolk", "redi" or "nige" or a combination of them.
	 */
	protected static String supportedApplets = "";

	/** Template of HTML header. */
    protected static String HtmlHeader = "";

	/** Template HTML footer. */
	protected static String HtmlFooter = "";

	protected static int serial = 1;

	/**
	 * We need the applet identifier at the end of exception handling.
	 */
	protected String applChosen = "";

	/**
	 * Set to 1 only when the MsgDebug parameter is exactly "1", otherwise 0; assigned during a
	 * successful configuration load.
	 */
	protected static int msgDebug = 0;
	
//-----------------------------------------------------------------------------
    protected abstract int doPostDetail(
		HttpServletRequest request, HttpServletResponse response, 
		PrintWriter out, String TimeStamp) throws IOException, TolkException;

//-----------------------------------------------------------------------------
    protected abstract int doGetDetail(
		HttpServletRequest request, HttpServletResponse response, 
		PrintWriter out, String TimeStamp, 
		Hashtable htServiceRequest, Hashtable htServiceResponse) 
			throws IOException, TolkException;

//-----------------------------------------------------------------------------	
	protected abstract String getMyID();

//-----------------------------------------------------------------------------
	/**
	 * Reads Tolk configuration file in memory.
	 * <p>
	 * If there already is an entry, do not repeat.
	 */
	private static synchronized void checkReadTolkProperties() {
		// The flag is set only after a successful load, so a failed read leaves it false and the
		// next getTolkParameter call tries again.
		if (ConfigFileRead) return; // anyone else already read it

		String configPath = null; 

		// The directory comes from the tolk_home system property, falling back to catalina.home
		// when that is unset or empty.
		if (configPath==null || configPath.equals("")) {
			configPath = System.getProperty("tolk_home", "");
			Tools.logger("Serv", "System property (tolk_home): configPath="+configPath);
			if (configPath==null || configPath.equals("")) {
				configPath = System.getProperty("catalina.home", ""); 
				Tools.logger("Serv", 
					"System property (catalina.home): configPath="+configPath);
			}
		} // if configPath

		// A fresh table is made on each attempt; getTolkParameter consults it only once
		// ConfigFileRead is true.
		Configuration = new Properties();
		try {
			FileInputStream in = 
				new FileInputStream( new File( configPath, ConfigFileName));
			if (in == null) return;
			Configuration.load(in);
			in.close();
			// Set before the calls below, so getTolkParameter("MsgDebug") reads this table instead
			// of entering the load again.
			ConfigFileRead = true;
		} catch (IOException err) {
			Tools.logger("Serv", "Cannot read configuration file: '"+configPath + 
				"/" + ConfigFileName + "' : " + err);
			return;
		}
		
		// Runs once per successful load; a failed read returns above and also skips the MsgDebug,
		// header and footer setup.
		Soap.initSoap();
		
		// Optional MsgDebug
		String par = getTolkParameter("MsgDebug");
		msgDebug = par.equals("1") ? 1 : 0;

		// The templates are read from the same directory as the configuration file; minimal tags
		// replace a missing file so pages still open and close.
		HtmlHeader = Tools.readFile(configPath, "header.html");
		if (HtmlHeader == null) {
			Tools.logger("Serv", "Cannot read header file 'header.html'");
			HtmlHeader = "<html><body>\n";
		}
		HtmlFooter = Tools.readFile(configPath, "footer.html");
		if (HtmlFooter == null) {
			Tools.logger("Serv", "Cannot read footer file 'footer.html'");
			HtmlFooter = "</body></html>\n";
		}

	} // checkReadTolkProperties

//-----------------------------------------------------------------------------
	/**
	 * Get (system-)parameter for key.
	 * <p>
	 * Get the parameter value from the Gateway system's
	 * configuration file via the loaded Hashtable,
	 * or complain in the log file.
	 *
	 * @param key the key to locate the parameter
	 * @return the found parameter or empty string
	 *
	 * @see #checkReadTolkProperties()
	 */	
	public static String getTolkParameter(String key) {
		// The second check catches a load that has just failed; the caller then gets an empty
		// string, which callers here treat as a missing parameter.
		if (!ConfigFileRead) checkReadTolkProperties();
		if (!ConfigFileRead) {
			Tools.logger("Serv", "Cannot read ConfigFile for key: "+key);
			return "";
		}

		// A missing key and a key with an empty value both give an empty string and a log line.
		String result = Configuration.getProperty(key, ""); 

		if (result.equals("")) {
			Tools.logger("Serv", "Parameter: '"+key+"' has no value");
		}
		Tools.logger("Serv", "getTolkParameter: "+key);

		return result;
	} // getTolkParameter

//-----------------------------------------------------------------------------
	/**
	 * Optionally write properties to a file.
	 */
	public static void dumpSystemProperties(String file) {
		Properties sp = System.getProperties();
		// With no file name every system property is logged, one line per key.
		if (file == null || file.equals("")) {
			Tools.logger("Serv", "System Properties:");
			for (Enumeration e = sp.propertyNames();e.hasMoreElements();) {
				String key = (String)e.nextElement();
				Tools.logger("Serv", "  "+key+"="+sp.getProperty(key));
			}
			return;
		}

		try {
			// A named file is written in Properties format relative to the working directory; any
			// error is only logged.
			FileOutputStream propsOut = new FileOutputStream(
				new File(".", file));
			if (propsOut!=null) {
				sp.store(propsOut, " System Properties");
				propsOut.close();
			}
		} catch (Exception e) {
			Tools.logger("Serv", "Exception: "+e);
		}
		
	} // dumpSystemProperties

//-----------------------------------------------------------------------------
	/**
	 * Init TolkServlet.
	 *
	 */
    public void init() throws ServletException {
		// Every subclass passes the same ServletName, and initServlet does not use the name.
		initServlet(ServletName);
    }

//-----------------------------------------------------------------------------
	public void initServlet(String servletname) throws ServletException {

		Tools.logger("Serv", "== init Servlet { "+
			getMyID()+", "+
			Thread.currentThread().getName());

		// This first parameter read is what loads the configuration; the value is static, so all
		// servlet instances share it.
		supportedApplets = getTolkParameter("SupportedApplets");

		Tools.logger("Serv", "== } init Servlet "+
			getMyID()+", "+
			Thread.currentThread().getName());

	} // initServlet

//-----------------------------------------------------------------------------
	/**
	 * Destroy TolkServlet.
	 *
	 */
    public void destroy() {
		destroyServlet(ServletName);
    }

//-----------------------------------------------------------------------------
	public void destroyServlet(String servletname) {

		Tools.logger("Serv", "== destroy Servlet "+
			getMyID()+", "+
			Thread.currentThread().getName());

	} // destroyServlet

//-----------------------------------------------------------------------------	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
   			throws ServletException, IOException {

		PrintWriter out = response.getWriter();
		// A plain GET carries no service tables; doGetOut is public so other code can pass its own
		// tables and writer.
		doGetOut(request, response, out, null, null);

	} // doGet

//-----------------------------------------------------------------------------	
	public void doGetOut(HttpServletRequest request, HttpServletResponse 
	response, PrintWriter out, Hashtable htServiceRequest, Hashtable 
	htServiceResponse) throws ServletException, IOException {

		int rc = -1;

		// The counter is synchronized, so concurrent requests get distinct numbers that pair the
		// opening and closing log lines.
		int seq = issueSeqNr();
		String TimeStamp = Tools.dateNow(1);

		Tools.logger("Serv", "== GET { "+
			getMyID()+", "+
			Thread.currentThread().getName()+", "+
			seq+", "+
			TimeStamp);

		response.setHeader("Cache-Control", "no-cache");
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		
		// applChosen is an instance field; resetting it keeps a value from an earlier request on
		// this servlet out of the error page's continue link.
		applChosen = "";
		try {
			// Runs before the subclass, so a missing configuration or a disabled applet is
			// reported through handleException without any detail processing.
			checkAppletAllowed();
			rc = doGetDetail(request, response, out, TimeStamp, htServiceRequest, htServiceResponse);
			// A negative return code from the subclass means the method is not handled; it becomes
			// an action-9 error page.
			if (rc < 0) {
				throw new TolkException(9, 
					"GET is NOT supported");
			}
		} catch (Exception e) {
			// Exceptions from the check or the subclass never leave this method; only a failure
			// while building the error page can propagate.
			handleException(out, e, applChosen);
		}

		Tools.logger("Serv", "== } GET "+
			getMyID()+", "+
			Thread.currentThread().getName()+", "+
			seq+", "+
			TimeStamp+
			", rc="+rc);

	} // doGetOut

//-----------------------------------------------------------------------------
	public void doPost(HttpServletRequest request, HttpServletResponse response)
   			throws ServletException, IOException {

		int rc = -1;

		// Follows the same flow as doGetOut, but the subclass gets no service tables.
		int seq = issueSeqNr();
		String TimeStamp = Tools.dateNow(1);

		Tools.logger("Serv", "== POST { "+
			getMyID()+", "+
			Thread.currentThread().getName()+", "+
			seq+", "+
			TimeStamp);

		PrintWriter out = response.getWriter();

		response.setHeader("Cache-Control", "no-cache");
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");

		applChosen = "";
		try {
			checkAppletAllowed();
			rc = doPostDetail(request, response, out, TimeStamp);
			if (rc < 0) {
				throw new TolkException(9, 
					"POST is NOT supported");
			}
		} catch (Exception e) {
			handleException(out, e, applChosen);
		}

		Tools.logger("Serv", "== } POST "+
			getMyID()+", "+
			Thread.currentThread().getName()+", "+
			seq+", "+
			TimeStamp+
			", rc="+rc);

	} // doPost

//-----------------------------------------------------------------------------
	private void handleException(PrintWriter out, Exception e, 
	String applChosen) throws IOException {

		// Only a TolkException carries an action; any other exception logs -1 for it and also has
		// its class logged.
		boolean isTolkException = e instanceof TolkException;

		if (applChosen == null) applChosen = "";
		Tools.logger("Serv", "Exception: appl="+applChosen+", action="+
			(isTolkException?((TolkException)e).getAction():-1));

		if (!isTolkException)  {
			Tools.logger("Serv", "Exception: "+
				e.getClass()+": "+e.toString());
		}

		msgHeader(out, HtmlHeader,"Verkeersplein", 
			"Verkeersplein", "Verificatie");
		out.println("<br>");

		// The error text is the exception's toString, so it includes the exception class name.
		errDisplay(out, e.toString(), 0);

		// Action 1 sends the user back to choosing an applet
		String verder;
		// A RETRY action leads to GatewayChooseApplURL; any other action, or any non-Tolk
		// exception, leads to GatewayContinueURL.
		if (!isTolkException || ((TolkException)e).getAction() != TolkException.RETRY) {
			// The continue link contains the applet identifier
			// to allow applet-specific pages.
			verder = getTolkParameter("GatewayContinueURL");
			String noAppl = getTolkParameter("NoApplExtension");
			// Example: with GatewayContinueURL "C" and applChosen "redi", the link becomes
			// "C/?appl=redi". A URL ending in "html" gets no slash, and NoApplExtension "1" drops
			// the appl parameter.
			if (applChosen != null && !applChosen.equals("") && 
			!noAppl.equals("1")) {
				if (!verder.endsWith("html")) verder += "/";
				verder += "?appl="+URLEncoder.encode(applChosen, "UTF-8");
			}
		} else {
			verder = getTolkParameter("GatewayChooseApplURL");
		}

		// Error code 0 makes the footer show a Verder button to the chosen link; GatewayHomeURL
		// fills the __HTMLBASE__ token.
		msgFooter(out, HtmlFooter, 0, getTolkParameter("GatewayHomeURL"), verder);


	} // handleException

//-----------------------------------------------------------------------------
	/**
	 * Check if applet is allowed.
	 *
	 * @throws TolkException if not allowed.
	 */
	private void checkAppletAllowed() throws TolkException { 

		// False here means the configuration could not be loaded, and every request then gets this
		// error.
		if (!ConfigFileRead) {
			throw new TolkException(
				"Ontbrekende of verkeerde Configfile: "+ConfigFileName);
		}

		// A servlet passes when SupportedApplets is "all", or when a group's keyword occurs
		// anywhere in SupportedApplets and getMyID() is a substring of that group's list. Example:
		// with "tolk,nige" and ID "NewUser", the nige clause is false, so no exception is thrown.
		if (	!supportedApplets.equals("all") &&
				(supportedApplets.indexOf("tolk") < 0 ||
					"GoToDigiD_FromDigiD_FromNige_RecvArtifact".indexOf(
					getMyID()) < 0) &&
				(supportedApplets.indexOf("redi") < 0 ||
					"UserSwitch_iChainAuthHeader_iChainOLAC".indexOf(
					getMyID()) < 0) &&
				(supportedApplets.indexOf("nige") < 0 ||
					"NewUser".indexOf(getMyID()) < 0)
		) {

			throw new TolkException(
				"Applet niet toegestaan op deze server");
		}

	} // checkAppletAllowed

//-----------------------------------------------------------------------------
	/**
	 * Receives a digid error code and throws a corresponding exception.
	 *
	 * When an unknown error code is received it throws a general
	 * error-message.
	 * <br>
	 * @param m_result Message result
	 * @throws TolkException always
	 */
	protected void throwDigiDMessage(String m_result, 
									RequestAdmin ra) throws TolkException {

		// Each test asks whether m_result occurs inside the listed string, so a code matches when
		// it equals one of the underscore-separated entries. Groups are checked in order and the
		// first hit decides; for example "0033" falls into the third group and gets action 9.
		if ("0040".indexOf(m_result) >= 0) {
			Tools.logger("Serv", "Digid ["+m_result+"] user cancel");
			throw new TolkException(0,
				"U hebt het inloggen via DigiD afgebroken, druk op 'Verder'", ra);
		}
		// For this code and the next two groups, the detail goes only to the log and
		// ra.lastMessage; the user sees the generic digidMsg.
		if ("0007".indexOf(m_result) >= 0) {
			String msg = "Digid ["+m_result+"] possible replay attack " +
				"(if not a syntax/authorization error)";
			Tools.logger("Serv", msg);
			if (ra != null) ra.lastMessage = msg;
			throw new TolkException(9, digidMsg);
		}
		if ("0004_0030_0032_0033_0080_0099".indexOf(m_result) >= 0) {
			String msg = "Digid ["+m_result+"] syntax or authorization error";
			Tools.logger("Serv", msg);
			if (ra != null) ra.lastMessage = msg;
			throw new TolkException(9, digidMsg);
		}
		// These codes get action 0 instead of 9, with the same generic text.
		if ("0001_0003_0050_0070_0100_010c".indexOf(m_result) >= 0) {
			String msg = "Digid ["+m_result+"] retry later";
			Tools.logger("Serv", msg);
			if (ra != null) ra.lastMessage = msg;
			throw new TolkException(0, digidMsg);
		}
		// A code in no group falls through to action 5 and is not stored in ra.lastMessage.
		String msg = "Digid ["+m_result+"] unknown error code";
		Tools.logger("Serv", msg);
		throw new TolkException(5, 
			digidMsg, ra);

	} // throwDigiDMessage

//-----------------------------------------------------------------------------
	protected void displayConnectionHeaders(URLConnection connection) {
		Tools.logger("Serv", "ConnectionHeaders:");
		// Walks the header fields by index until getHeaderFieldKey returns null after index 0,
		// logging each key with its value.
		for (int i=0;;i++) {
			String key = connection.getHeaderFieldKey(i);
			if (key == null && i > 0) break; // field 0 of HTTP is the status line, without a key
			Tools.logger("Serv", "  "+key+"-"+connection.getHeaderField(key));
		}
	} //  displayConnectionHeaders

//-----------------------------------------------------------------------------
	public static void displayRequestHeaders(HttpServletRequest request) {
		Tools.logger("Serv", "Query="+request.getQueryString());
		Tools.logger("Serv", "RequestHeaders:");
		for (Enumeration hdrs = request.getHeaderNames(); 
		hdrs.hasMoreElements();) {
			String hdr = (String)hdrs.nextElement();
			Tools.logger("Serv", "  "+hdr+"=["+request.getHeader(hdr)+"]");
		}
	} // displayRequestHeaders

//-----------------------------------------------------------------------------	
	public static void debugArtifact(PrintWriter out, String artenc) 
	throws IOException {

        // out may be null, as createSamlArtifact passes; then the details go only to the log and
        // standard output.
        SAMLArtifactType0001.Parser parser = 
            new SAMLArtifactType0001.Parser();
		try {
			SAMLArtifactType0001 myart = 
				(SAMLArtifactType0001)parser.parse(artenc);

			// Shows the source ID three ways: as a byte dump, as printable text on the page, and
			// in base64.
			Tools.printByteArray("- SourceID: ", myart.getSourceId());
			if (out != null) out.println("- SourceID: "+
				Tools.makePrintable(new String(myart.getSourceId()))+"<br>");

			System.out.println("-   base64= "+ 
				Tools.base64Encode(myart.getSourceId()));
			if (out != null) out.println("-   base64= "+
				Tools.base64Encode(myart.getSourceId())+"<br>");

			Tools.logger("Serv", "- AssertHandle: "+
				Tools.base64Encode(myart.getAssertionHandle()));
			if (out != null) out.println("-       base64= "+
				Tools.makePrintable(new String(myart.getAssertionHandle()))+"<br>");
		} catch (ArtifactParseException e) {
			Tools.logger("Serv", "Cannot parse artifact: "+ e);
			if (out != null) out.println("Cannot parse artifact: "+
				e+"<br>");
		}

	} // debugArtifact	

//-----------------------------------------------------------------------------
	/**
	 * For each request issue a sequence number to ease trouble shooting.
	 * 
	 * @return the issue number
	 * @see #getSeqNr()
	 */
	protected static synchronized int issueSeqNr() {
		// Pre-increment under the class lock, so the first request gets 1 and no two callers get
		// the same number.
		return ++SeqNr;
	} // issueSeqNr

//-----------------------------------------------------------------------------
	protected int getSeqNr() {
		// This unsynchronized read returns the latest number issued by any request, which may
		// belong to a request after the caller's.
		return SeqNr;
	} // getSeqNr

//-----------------------------------------------------------------------------	
	/**
	 * Display a generic message in a style.
	 *
	 */
	public static void msgDisplay(PrintWriter out, String msg) {
		try {
			// Wraps the text in a div of class text; any exception while writing is ignored.
			out.println("<div class=\"text\">"+msg+"</div>\n");
		} catch (Exception e) {
		}
	} // msgDisplay

//-----------------------------------------------------------------------------	
	/**
	 * Display a generic header in a style.
	 *
	 */
	public static void hdrDisplay(PrintWriter out, String msg) {
		try {
			out.println("<div class=\"titel\">"+msg+"</div>\n");
		} catch (Exception e) {
		}
	} // hdrDisplay

//-----------------------------------------------------------------------------	
	/**
	 * Display error message.
	 *
	 * @param out the output stream
	 * @param msg the message
	 * @param mode the display mode, only logged
	*/
	public static void errDisplay(PrintWriter out, String msg, int mode) {
		// The message is logged before it is written, and a write failure is logged rather than
		// thrown.
		Tools.logger("Serv", "Err["+mode+"]: "+msg);

		try {
			out.println("<div class=\"error\">"+msg+"</div>");

		} catch (Exception e) {
			Tools.logger("Serv", "errDisplay, Exception: "+e);
		}
	} // errDisplay


//-----------------------------------------------------------------------------	
	private static String placeholderTitle = "__TITLE__";
	/**
	 * These are the template tokens: msgHeader replaces the title, step and function tokens, and
	 * msgFooter replaces the HTML base token.
	 */
	private static String placeholderStep = "__STEP__";
	private static String placeholderFunction = "__FUNCTION__";
	private static String placeholderHtmlBase = "__HTMLBASE__";

	/**
	 * Display HTML header in style.
	 *
	 */
	public static void msgHeader(PrintWriter out, String header, 
	String title, String step, String function) {
		try {
			// replaceAll replaces every occurrence of the token; a template without the token
			// stays unchanged.
			header = header.replaceAll(placeholderTitle, title);
			header = header.replaceAll(placeholderStep, step);
			header = header.replaceAll(placeholderFunction, function);
			out.println(header+"<!-- Toegangsbeveiliging { -->\n");
		} catch (Exception e) {
			// A failure, such as a null template or argument, is reported in an error div instead
			// of the header.
			errDisplay(out, "msgHeader failed: "+e.getMessage(), 0);
		}
	} // msgHeader

//-----------------------------------------------------------------------------	
	public static void msgFooter(PrintWriter out, String footer, int error,
	String htmlBase, String htmlGoon) {

		Tools.logger("Serv", "Footer: base="+htmlBase+", goon="+htmlGoon);

		try {
			out.println("\n<br>\n");

			// A nonzero error shows a Terug button that goes back in browser history; zero shows a
			// Verder button that navigates to htmlGoon.
			if (error != 0) {
				out.println("<center><INPUT " +
					"TYPE=\"button\" VALUE=\"Terug\" "+
					"class=\"btn\" "+
					"onClick=\"history.back()\"></center>\n");
			} else {
				out.println(
					"<center><INPUT TYPE=\"button\" VALUE=\"Verder\" "+
					"class=\"btn\" "+
					"onClick=\"location.href='"+htmlGoon+"';\">"+
					"</center>\n");
			}
			// This closing marker pairs with the opening marker written by msgHeader.
			out.println("<!-- } Toegangsbeveiliging -->\n");

			footer = footer.replaceAll(placeholderHtmlBase, htmlBase);
			out.println(footer);

		} catch (Exception e) {
		}

	} // msgFooter

//-----------------------------------------------------------------------------
	/**
	 * Sends a SOAP messages to the Digid server and receives a response.
	 * <p>
	 *
	 * @param soapMessage the SOAP message
	 * @param out the writer for the error message shown to the end-user
	 *
	 * @return null when failure, else the response message
	 */
	public String soapToDigiD(String soapMessage, PrintWriter out){


		try {
			// An unset DigiDServerURL returns null without writing to out, unlike the exception
			// paths below.
			String digidURL = getTolkParameter(
				"DigiDServerURL"
			);
			if (digidURL.equals("")) return null;

			URL url = new URL(digidURL);

			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			 
			// Asks the server to close the connection after this single exchange.
			connection.setRequestProperty("Connection", "Close");

			//Set the correct content type !
			connection.setRequestProperty("Content-Type",
				"application/soap+xml; charset=utf-8");

	
			// Output mode and request properties must be set before connect; URLConnection rejects
			// request property changes once connected.
			connection.connect();	

			OutputStream os = connection.getOutputStream();
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
			pw.println(soapMessage);
			// Closing the writer flushes the UTF-8 body before the response is read; for HTTP,
			// getInputStream throws IOException on an error status.
			pw.close();

			displayConnectionHeaders(connection);

			BufferedReader in = new BufferedReader(
						new InputStreamReader(
						connection.getInputStream(), "UTF-8"));

			String input = "";

			// Read back response from DigiD

			while (true) {
				// Reads one character at a time until end of stream, appending each to the result.
				int c = in.read();
				if (c < 0) break;
					input = input + (char)c;
			}

			//Close the reader
			in.close();


			return input;

		// failures -> general errorDisplay and return
		} catch (MalformedURLException  e) {
			Tools.logger("Serv",
				"MalformedURLException: "+e);
			msgDisplay(out, digidMsg);
			return null;
		} catch (IOException e) {
			Tools.logger("Serv",
				"IOException: "+e);
			msgDisplay(out, digidMsg);
			return null;
		}

	} // soapToDigiD

//-----------------------------------------------------------------------------
	/**
	 * Analyze HTTP-header received from previews web entity.
	 *
	 */
	public static String[] AnalyzeHttpHeader(HttpServletRequest httpRequest) {

		final String s = "Basic ";
		final int sLength = s.length();

		/**
		 * Analyzing HTTP header message
		 */

		String authHeader = httpRequest.getHeader("Authorization");
		// Returns null at each step that fails: no header, no "Basic " text, a value that cannot
		// be decoded, or no colon.
		if (authHeader == null) return null;
		Tools.logger("Serv", "AuthHeader received");


        int index = authHeader.indexOf(s);
        if (index < 0) return null;

		// Takes everything after the first six characters, the length of "Basic ".
		String encoded = authHeader.substring(sLength);
		
		String decoded = Tools.base64Decode(encoded.getBytes());
		if (decoded == null) return null;
		Tools.logger("Serv", "AuthHeader decoded");

		/* split into user name and password */
		index = decoded.indexOf(":");
		if (index < 0) return null;

		String[] result = new String[2];
		// The value is split at the first colon, so the second part may contain colons; for
		// example "u:pa:ss" gives "u" and "pa:ss".
		result[0] = decoded.substring(0, index);
		result[1] = decoded.substring(index + 1);

		return result;

	} // AnalyzeHttpHeader

//-----------------------------------------------------------------------------
	protected String createSamlArtifact(RequestAdmin ra, String gatewaySourceID)
	throws TolkException, IOException {

		// Generate a new assertion handle
		byte[] assertHandle = idgen.generateRandomBytes(20);

		// The random handle is 20 bytes, the size SAML type 0001 artifacts use; its base64 form is
		// stored in ra.
		ra.base64AssertHandle = Tools.base64Encode(assertHandle);
		Tools.logger("Serv", "handle="+ra.base64AssertHandle);

		byte[] sourceId = null;

		// Generate a new sourceID
		try {
			// The source ID is derived from the configured gateway identifier; any failure becomes
			// an action-9 TolkException carrying ra.
			sourceId = Util.generateSourceId(gatewaySourceID);
		} catch (Exception e) {
			Tools.logger("Serv", "createSamlArtifact, generateSourceId; "+e.getClass()+
				": "+e);
			throw new TolkException(9, 
				"Cannot generate Source ID", ra);
		}

		Tools.printByteArray("sourceID", sourceId);

		// The artifact combines the type code, source ID and handle; encode yields base64 text,
		// which debugArtifact parses back and logs.
		SAMLArtifactType0001 myart =
        	new SAMLArtifactType0001(sourceId, assertHandle);

		String artenc = myart.encode();

		debugArtifact(null, artenc);

		
		try {
			// Base64 may contain '+', '/' and '=', which must be percent-encoded inside the
			// SAMLart query parameter; if encoding fails, the unencoded artifact is returned.
			artenc = URLEncoder.encode(artenc, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Tools.logger("Serv", "UnsupportedEncodingException: "+e);
		}

		return artenc;

	} // createSamlArtifact

//-----------------------------------------------------------------------------
	protected String buildSamlExtURL(RequestAdmin ra, String artenc)
	throws TolkException {

		// All three parameters are required; a missing one raises action 9 carrying ra.
		String redi = getTolkParameter("GatewayRedirectURL");
			
		if (redi.equals("")) {
			throw new TolkException(9, 
				"System parameter 'GatewayRedirectURL' is missing", ra);
		}

		String artifactCmd = getTolkParameter( "ArtifactCmd" );
		if (artifactCmd.equals("")) {
			throw new TolkException(9, 
				"System parameter 'ArtifactCmd' is missing", ra);
		}
		String redirectCmd = getTolkParameter( "RedirectCmd" );
		if (redirectCmd.equals("")) {
			throw new TolkException(9, 
				"System parameter 'RedirectCmd' is missing", ra);
		}

		// Example: with redirect URL "R", ArtifactCmd "A", RedirectCmd "D" and appl "x", the
		// result is "RA?SAMLart=<artifact>&TARGET=RD?appl=x".
		String url = redi + artifactCmd + "?SAMLart=" +
			artenc+"&TARGET=" + redi + redirectCmd + "?appl=" + ra.appl;

		return url;

	} // buildSamlExtURL

//-----------------------------------------------------------------------------
} // class TolkServlet
