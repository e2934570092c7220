/*
 * Starts an authentication round trip for a chosen application. It resolves the application URL
 * from the `appl` parameter, the `appl` entry of the service request table, or the scheme and host
 * of its `app_url` entry, and rejects hosts outside ApplicationDomain. It then posts a SOAP
 * authenticate message to DigiDServerURL and checks the reply's result code and fields. Finally it
 * registers the returned rid in RequestAdmin with status DIGID and redirects the browser to the
 * returned URL. handleTolkGoToDigiD runs the same flow through doGetOut with a caller-supplied
 * table, and POST is refused.
 */
package tolk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GoToDigiD extends TolkServlet 
	{
	private static final long serialVersionUID = 1L;
	private static final String ServletID = "GoToDigiD"; 
	protected String getMyID() { return ServletID; }
	
	
	/**
	 * <p>Main entry point for return-to-digid application.
	 */
	public Hashtable handleTolkGoToDigiD (HttpServletRequest request,
			HttpServletResponse response, PrintWriter out, Hashtable htServiceRequest)
		{
		try
			{
			Hashtable htServiceResponse = new Hashtable ();
			this.doGetOut (request, response, out, htServiceRequest, htServiceResponse);
			return (htServiceResponse);
			} 
		catch (ServletException e) { Tools.logger ("GoTo", "handleTolkGoToDigiD: " + e); }
		catch (IOException e) { Tools.logger ("GoTo", "handleTolkGoToDigiD: " + e); } 
		// Reached only when doGetOut throws, so callers of handleTolkGoToDigiD must expect null
		// instead of a response table.
		return (null);
		}
	
	/**
	 * <p>Service-method for return-to-digid application.
	 * 
	 * <p>Note that for this application, undefined HTTP-request parameter
	 * <code>appl</code> will result in the error:</br> 
	 * "U heeft nog geen toepassing gekozen, kies deze s.v.p. eerst" 
	 */
	protected int doGetDetail (HttpServletRequest request, HttpServletResponse response,
			PrintWriter out, String TimeStamp, Hashtable htServiceRequest,
			Hashtable htServiceResponse) throws IOException, TolkException
		{
		String applDomain = TolkServlet.getTolkParameter ("ApplicationDomain");
		if (applDomain.equals(""))
			throw new TolkException (9, "System parameter 'ApplicationDomain' is missing");
		applChosen = request.getParameter ("appl");
		// Fallback order: the request parameter wins, then the table's `appl`, and only when that
		// is absent is a value derived from `app_url`.
		if (htServiceRequest != null && (applChosen == null || applChosen.equals ("")))
			{
			applChosen = (String) htServiceRequest.get ("appl");
			if (applChosen == null)
				{
				String app_url = (String) htServiceRequest.get ("app_url");
				if (app_url != null)
					{
					int idx1 = app_url.indexOf ("//");
					if (idx1 >= 0)
						{
						String host_plus = app_url.substring (idx1 + 2);
						int idx2 = host_plus.indexOf ('/');
						if (idx2 < 0)
							idx2 = host_plus.indexOf ('?');							
						if (idx2 >= 0)
							applChosen = app_url.substring (0, idx1 + 2) + host_plus.substring (0, idx2);
						}
					}
				}
			}
		if (applChosen == null || applChosen.equals (""))
			throw new TolkException(5, "U heeft nog geen toepassing gekozen, kies deze s.v.p. eerst", TolkException.RETRY);
		else
			{
			try
				{
				// A malformed URL and a host outside the domain both land in the catch below and
				// give the user the same message.
				URL appUrl = new URL (applChosen);
				String applHost = appUrl.getHost ();
				if (!hostInDomain (applHost, applDomain))
					throw new Exception ("Application: " + applChosen + " not within Domain: " + applDomain);
				}
			catch (Exception e)
				{
				Tools.logger ("GoTo", "Invalid appl: " + e);
				throw new TolkException(5, "De opgegeven toepassing is ongeldig");
				}
			String gatewayURL = TolkServlet.getTolkParameter ("GatewayServerURL");
			if (gatewayURL.equals(""))
				throw new TolkException (9, "System parameter 'GatewayServerURL' is missing");				
			// The gateway URL is URL-encoded before it goes into the SOAP message.
			String gatewayEncUrl =  URLEncoder.encode (gatewayURL, "UTF-8");
			String soapMessage = Soap.buildDigiDAuthenticate (applChosen, gatewayEncUrl);
			if (msgDebug == 1)
				Tools.logger ("GoTo", "Send [" + soapMessage + "]");
			String input;
			try
				{
				String digiDServerURL = TolkServlet.getTolkParameter ("DigiDServerURL");
				if (digiDServerURL.equals(""))
					throw new TolkException (9, "System parameter 'DigiDServerURL' is missing");					

				URL url = new URL (digiDServerURL);		
				URLConnection connection = url.openConnection();            
				// Output must be enabled before getOutputStream; closing the writer below finishes
				// the request body, which has to happen before the reply is read.
				connection.setDoOutput(true);
				connection.setRequestProperty("Connection", "Close");
				connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
				connection.connect();
				OutputStream os = connection.getOutputStream();
				PrintWriter pw = new PrintWriter (new OutputStreamWriter (os, "UTF-8"));
				pw.println (soapMessage);
				pw.close ();
				displayConnectionHeaders (connection);
				BufferedReader in = new BufferedReader (new InputStreamReader(connection.getInputStream(), "UTF-8"));
				int i;
				input = "";
				// Reads the whole reply, one char at a time, until end of stream.
				while (true)
					{
					i = in.read();
					if (i < 0)
						break;
					input += (char) i;
					}
				in.close();
				if (msgDebug == 1)
					Tools.logger ("GoTo", "Received [" + input + "]");
				}
			catch (IOException e)
				{
				Tools.logger ("GoTo", "IOException: "+e);
				// Any network or read failure is reported to the user through digidMsg rather than
				// the raw exception.
				throw new TolkException (digidMsg);
				}
			
			String m_result = Soap.extractFromXml (input, "m:result_code");			
			if (m_result == null)
				throw new TolkException (5, "Missing DigiD fields in SOAP 'authenticate' message: m:result_code");
			// Every code other than "0000" is handed to throwDigiDMessage before the remaining
			// fields are read.
			if (!m_result.equals("0000"))
				this.throwDigiDMessage (m_result, null);			
			String m_url = Soap.extractFromXml (input, "m:as_url");
			String m_rid = Soap.extractFromXml (input, "m:rid");
			String m_server = Soap.extractFromXml (input, "m:a-select-server");
			// Each missing name is added with a leading space and substring(1) drops the first
			// one; a reply lacking rid and server gives "m:rid m:a-select-server".
			String msg = "";
			if (m_url == null)
				msg += " m:as_url";
			if (m_rid == null)
				msg += " m:rid";
			if (m_server == null)
				msg += " m:a-select-server";
			if (!msg.equals(""))
				throw new TolkException (5, 
						"Missing DigiD fields in SOAP 'authenticate' message: "+msg.substring(1));
			String localRid = "";
			if (htServiceRequest != null)
				localRid = (String) htServiceRequest.get ("rid");
			// Keyed by the remote rid, with userId, trust level and assertion handle still empty.
			RequestAdmin ra = new RequestAdmin (m_rid, localRid, m_server,
					"", "", applChosen, "", RequestAdmin.DIGID);
			RequestAdmin.AddRequest (ra);
			
			// rid and server are appended with '&', so m_url is expected to already carry a query
			// string.
			String urlDigiD = m_url + "&rid=" + m_rid + "&a-select-server=" + m_server;
			Tools.logger("GoTo","Redirect to: " + urlDigiD);
			response.sendRedirect (urlDigiD);
			}
		return (0);
		}

	
	/**
	 * <p>Returns whether the host is the domain itself or one of its subdomains.
	 */
	public static boolean hostInDomain (String host, String domain)
		{
		// With domain "gov.nl", "app.gov.nl" and "gov.nl" match but "xgov.nl" does not, because of
		// the added dot; with ".gov.nl" the same three hosts give the same answers.
		if (host == null || host.equals(""))
			return (false);
		if (domain.startsWith("."))
			return (host.endsWith(domain) || host.equals(domain.substring(1)));
		return (host.equals(domain) || host.endsWith("." + domain));
		}

	/**
	 * <p>Do-POST method for return-to-digid application.
	 */
	protected int doPostDetail (HttpServletRequest request, HttpServletResponse response,
			PrintWriter out, String TimeStamp) 
		{
		// Not implemented.
		Tools.logger("GoTo","== POST is NOT supported, name=" + Thread.currentThread().getName());
		// -1 reports the method as unsupported.
		return (-1);
		}
	}
