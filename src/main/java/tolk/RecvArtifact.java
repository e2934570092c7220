/*
 * Answers a SAML 1.0 artifact resolution POST. It reads the whole body, pulls the RequestID
 * attribute and the AssertionArtifact text by plain string search, and parses the artifact as type
 * 0001 to get its assertion handle. The base64 form of that handle is matched against RequestAdmin
 * entries waiting in SAMLEXT or SAMLEXT2. It then writes a SOAP-wrapped response holding
 * authentication and attribute statements built from that entry. An entry from the first pass is
 * kept as HANDLED, and one from the second pass is set to HANDLED2 and deleted. GET is answered
 * with -1.
 */
package tolk;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Hashtable;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.artifact.ArtifactParseException;
import org.opensaml.artifact.SAMLArtifactType0001;

public class RecvArtifact extends TolkServlet 
	{
	static final long serialVersionUID = 1L;
	private static final String ServletID = "RecvArtifact"; 
	protected String getMyID() { return ServletID; }
	
	
	/**
	 * <p>Do-GET method.
	 * 
	 * <p>Not implemented.
	 */
	protected int doGetDetail (HttpServletRequest request, HttpServletResponse response,
			PrintWriter out, String TimeStamp, Hashtable htServiceRequest,
			Hashtable htServiceResponse) throws IOException
		{
		return (-1);
		}
	
	/**
	 * <p>Do-POST method: resolves a SAML artifact and answers with a SAML response.
	 */
	protected int doPostDetail (HttpServletRequest request, HttpServletResponse response,
			PrintWriter out, String TimeStamp) throws IOException, TolkException
		{
		// Each byte read becomes one char of input, until end of stream.
		ServletInputStream in = request.getInputStream();
		int i;
		String input = "";
		while (true)
			{
			i = in.read ();
			if (i < 0)
				break;
			input += (char) i;
			}

		if (msgDebug == 1)
			Tools.logger ("RcAr", "["+input+"]");
			
		final String rid_hdr = "RequestID=";
		int rid = input.indexOf (rid_hdr);
		if (rid < 0)
			throw new TolkException (5, "SAML request: Cannot find RequestID");
		// Skip the header and the opening quote:
		rid += rid_hdr.length() + 1;
		int eorid = input.indexOf ("\"", rid);
		if (eorid < 0)
			throw new TolkException (5, "SAML request: Cannot find end-of-RequestID");
		String requestId = input.substring (rid, eorid);
		Tools.logger ("RcAr", "RequestID["+rid+","+eorid+"]="+requestId);
		
		final String art_hdr = "<samlp:AssertionArtifact>";
		final String art_ftr = "</samlp:AssertionArtifact>";
		int art1 = input.indexOf(art_hdr);
		if (art1 < 0)
			throw new TolkException (5, "SAML request: Cannot find artifact");
		art1 += art_hdr.length();
		// Searching from art1 keeps an end tag that comes before the start tag from matching.
		int art2 = input.indexOf (art_ftr, art1);
		if (art2 < 0)
			throw new TolkException (5, "SAML request: Cannot find end-of-artifact");
		String theArtifact = input.substring (art1, art2);
		Tools.logger ("RcAr", "Artifact: "+theArtifact);
		debugArtifact (null, theArtifact);
		// Parse the type 0001 artifact to obtain its assertion handle:
		SAMLArtifactType0001.Parser parser = new SAMLArtifactType0001.Parser();
		SAMLArtifactType0001 myart;
		try
			{
			myart = (SAMLArtifactType0001) parser.parse (theArtifact);
			}
		catch (ArtifactParseException e)
			{
			Tools.logger("RcAr", "SAML request: Cannot parse artifact: " + e);
			throw new TolkException (5, "Artifact kan niet worden herkend");
			}
		// Encoded to base64 because entries store their handle in that form.
		byte[] theHandle = myart.getAssertionHandle();
		String hdl = Tools.base64Encode (theHandle);
		// Only entries in SAMLEXT or SAMLEXT2 match, and they move to ARTIFACT or ARTIFACT2. A
		// second resolve of the same artifact therefore finds no entry and fails here.
		RequestAdmin ra = RequestAdmin.FindByHandle (hdl, RequestAdmin.SAMLEXT, RequestAdmin.ARTIFACT, 
				RequestAdmin.SAMLEXT2, RequestAdmin.ARTIFACT2);
		if (ra == null)
			{
			Tools.logger ("RcAr", "Cannot find admin-entry by handle: "+hdl);
			throw new TolkException (5, "Gegevens verificatie is mislukt");
			}
		Tools.logger ("RcAr", "ra="+ra);
		// The conditions window runs from one hour before to one hour after the issue time.
		String now = Tools.samlDateNowPlus (Calendar.DATE, 0);
		String notBefore = Tools.samlDateNowPlus (Calendar.HOUR, -1);
		String notOnOrAfter = Tools.samlDateNowPlus (Calendar.HOUR, 1);
		String inResponseTo = "InResponseTo=\"" + requestId + "\"";
		String issuer = TolkServlet.getTolkParameter ("GatewaySourceID");
		if (issuer.equals(""))
			throw new TolkException (9, "System parameter 'GatewaySourceID' is missing", ra);				
		issuer = "Issuer=\"" + issuer + "\"";
		String issueInstant = "IssueInstant=\"" + now + "\"";
		String authInstant = "AuthenticationInstant=\"" + now + "\"";
		String samlConditions = "<saml:Conditions NotBefore=\"" + notBefore + "\" " +
			"NotOnOrAfter=\"" + notOnOrAfter + "\"/>\n";
		// The response ID is built from the issue time.
		String responseID = "tolk." + now;
		// samlResponse leaves its start tag open; the ID, InResponseTo and IssueInstant attributes
		// are appended and the '>' closes it.
		String samlMessage = samlResponse + " ResponseID=\"" + responseID + "\"\n "
			+ inResponseTo + " \n " + issueInstant + ">\n";
		samlMessage += Soap.buildElement ("samlp:Status",
			Soap.buildElement ("samlp:StatusCode", "samlp:Success")) + "\n";
		// samlAssert is likewise an open start tag, completed with the issuer and issue instant.
		samlMessage += samlAssert + issuer + "\n " + issueInstant + ">\n";
		samlMessage += samlConditions;
		samlMessage += "<saml:AuthenticationStatement " +
				"AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\" " +
				authInstant + ">\n";
		samlMessage += Soap.buildElement ("saml:Subject", 
			Soap.buildElement ("saml:NameIdentifier", "xyzzy1") + "\n" +
			Soap.buildElement ("saml:SubjectConfirmation", 
					Soap.buildElement ("saml:ConfirmationMethod", "urn:oasis:names:tc:SAML:1.0:cm:artifact-01")));
		samlMessage += "</saml:AuthenticationStatement>";
		samlMessage += "<saml:AttributeStatement>";
		samlMessage += Soap.buildElement ("saml:Subject", 
			Soap.buildElement ("saml:NameIdentifier", "xyzzy2"));
		samlMessage += "\n";

		// User, trust and handle attributes come from the entry found by handle, so they reflect
		// whatever was stored for that request.
		samlMessage += Soap.buildUidSamlFields (ra.appl, "uid", "uid", ra.userId);
		samlMessage += Soap.buildAttribute ("Betrouwbaarheidsniveau", "trust", ra.trustLevel);
		samlMessage += Soap.buildAttribute ("handle", "handle", hdl);
			
		samlMessage += Soap.buildAdditionalSamlFields (ra.appl, ra.userId);
		samlMessage += "</saml:AttributeStatement>";

		// Closes both the assertion and the response, so it must come after every statement and
		// before the SOAP wrapping.
		samlMessage += samlEofMessage;
		
		samlMessage = soapHeader + samlMessage + soapFooter;
		if (msgDebug == 1)
			Tools.logger ("RcAr", "Send["+samlMessage+"]");
		out.println (samlMessage);

		// After FindByHandle the status is ARTIFACT or ARTIFACT2, which tells which pass this was.
		if (ra.getStatus() == RequestAdmin.ARTIFACT)
			{
			ra.setStatus (RequestAdmin.HANDLED);
			ra.logRequest ("RcAr");
			}
		else
			{
			ra.setStatus (RequestAdmin.HANDLED2);
			RequestAdmin.DelRequest (ra);
			}
		return (0);
		}
	

	/**
	 * The two leading fragments are opening tags without their closing '>', which doPostDetail
	 * adds after appending attributes.
	 */
	private static String samlResponse =
		"<samlp:Response xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\"\n" +
		" xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\"\n" +
		" MajorVersion=\"1\" MinorVersion=\"0\"\n";
	private static String samlAssert =
		"<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\"\n" +
		" MajorVersion=\"1\" MinorVersion=\"0\"\n ";
	private static String samlEofMessage = 
		"</saml:Assertion></samlp:Response>\n";
	private static String soapHeader =
		"<?xml version=\"1.0\"?>\n" +
		"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
		"<SOAP-ENV:Header/>\n" +
		"<SOAP-ENV:Body>\n";
	
	private static String soapFooter =
		"</SOAP-ENV:Body>\n" +
		"</SOAP-ENV:Envelope>\n";
	
	}
