package tolk;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class FromDigiD
 * This servlet is called after a DigiD user has been authorized.
 * POST is not supported.
 * 
 * !!! The 'rid' variable must be known in our own request administration !!!
 */
public class FromDigiD extends TolkServlet 
{
    private static final long serialVersionUID = 1L;
    private static final String ServletID = "FromDigiD";
    
	protected String getMyID()
	{
		return ServletID;
	}

	/**
	 * entry point for a service-based FromDigiD call
	 * 
	 * @param request the original incoming request
	 * @param response instance of the HttpServletResponse interface
	 * @param out instance of the PrintWriter interface
	 * @param htServiceRequest input parameters
	 * @return response hashtable, or null on failure
	 */
	public Hashtable handleTolkFromDigiD(HttpServletRequest request, HttpServletResponse response, PrintWriter out, Hashtable htServiceRequest)
	{
		try 
		{
			Hashtable htServiceResponse = new Hashtable();
			doGetOut(request, response, out, htServiceRequest, htServiceResponse);
			return htServiceResponse;
		} 
		catch (ServletException e) { Tools.logger("From", "handleTolkFromDigiD: "+e); }
		catch (IOException e) { Tools.logger("From", "handleTolkFromDigiD: "+e); }
		return null;

	}
	
	/**
	 * doGetDetail
	 * handles GET messages
	 * 
	 * @param request instance of the HttpServletRequest interface
	 * @param response instance of the HttpServletResponse interface
	 * @param out instance of the PrintWriter interface
	 * @param TimeStamp string representation of the current timestamp
	 * @return 0
	 */
	protected int doGetDetail(HttpServletRequest request, HttpServletResponse response, PrintWriter out, String TimeStamp, Hashtable htServiceRequest, Hashtable htServiceResponse) throws IOException, TolkException 
	{
	    String rid = request.getParameter("rid");
		if(rid==null || rid.equals(""))
			throw new TolkException(5, "URL parameter 'rid' is missing");

		RequestAdmin ra = RequestAdmin.FindByRid(rid, RequestAdmin.DIGID, RequestAdmin.BACK);
		if(ra==null)
		{
			Tools.logger("From", "Cannot find rid: "+rid);
			throw new TolkException(5, digidMsg);
		}
		applChosen = ra.appl;
		
		String aselCredentials = request.getParameter("aselect_credentials");
		if(aselCredentials==null || aselCredentials.equals(""))
			throw new TolkException(5, "URL parameter 'aselCredentials' is missing", ra);

		String digidServerID = request.getParameter("a-select-server");
		if(digidServerID==null || digidServerID.equals(""))
		{
			Tools.logger("From", "URL parameter 'a-select-server' is missing this time (but is not used)");
			digidServerID = "";
		}
		else
		{
			if(!ra.aselServer.equals(digidServerID))
				Tools.logger("From", "URL parameter 'a-select-server' does not match the value stored in our own administration (ignored)");
		}
		
		Tools.logger("From", "FromDigiD: rid="+rid+", aselServer="+digidServerID+", aselCredentials received");
	    
		digidServerID = TolkServlet.getTolkParameter("DigiDServerID"); // retrieve DigiDServerID system parameter
		if(digidServerID.equals(""))
			throw new TolkException(9, "System parameter 'DigiDServerID' is missing", ra);
	    
		String gatewaySourceID = TolkServlet.getTolkParameter("GatewaySourceID"); // retrieve GatewaySourceID system parameter
		if(gatewaySourceID.equals(""))
			throw new TolkException(9, "System parameter 'GatewaySourceID' is missing", ra);
		
		String soapMessage = Soap.buildDigiDVerify(aselCredentials, rid, digidServerID);
		if(msgDebug==1)
			Tools.logger("From", "Send ["+soapMessage+"]");
	    
	    String result = soapToDigiD(soapMessage, out);
		if(result==null)
		{
			ra.lastMessage = "Cannot retrieve backchannel data from DigiD";
			Tools.logger("From", ra.lastMessage);
			throw new TolkException(5, digidMsg);
		}
		if(msgDebug==1)
			Tools.logger("From", "Recv ["+result+"]");
		
	    String uid = Soap.extractFromXml(result,"m:uid");
		String trustLevel = Soap.extractFromXml(result,"m:betrouwbaarheidsniveau");
		String resultCode = Soap.extractFromXml(result,"m:result_code");
		
		// service call: return the DigiD results instead of redirecting
		if(htServiceResponse!=null)
		{
			String digidOrg = getTolkParameter("DigiDOrganization");
			
			// embed our own request ID
			String soapRes = null; // holds each optional value extracted from the soap result
			if(ra.localRid!=null)
				htServiceResponse.put("local_rid", ra.localRid);
			htServiceResponse.put("uid", uid==null?"":uid);     // uid is Required in the response
			if(trustLevel!=null)
				htServiceResponse.put("betrouwbaarheidsniveau", trustLevel);
			if(resultCode!=null)
				htServiceResponse.put("result_code", resultCode);
			soapRes = Soap.extractFromXml(result,"m:organization");
			htServiceResponse.put("organization", soapRes==null?digidOrg:soapRes);
			soapRes = Soap.extractFromXml(result,"m:laatst_ingelogd");
			if(soapRes!=null)
				htServiceResponse.put("laatst_ingelogd", soapRes);
			soapRes = Soap.extractFromXml(result,"m:asp");
			if(soapRes!=null)
				htServiceResponse.put("authsp", soapRes);
			soapRes = Soap.extractFromXml(result,"m:asp_level");
			if(soapRes!=null)
				htServiceResponse.put("authsp_level", soapRes);
			soapRes = Soap.extractFromXml(result,"m:app_level");
			if(soapRes!=null)
				htServiceResponse.put("app_level", soapRes);
			soapRes = Soap.extractFromXml(result,"m:app_id");
			if(soapRes!=null)
				htServiceResponse.put("app_id", soapRes);
			soapRes = Soap.extractFromXml(result,"m:a-select-server");
			if(soapRes!=null)
				htServiceResponse.put("a-select-server", soapRes);
			soapRes = Soap.extractFromXml(result,"m:tgt_exp_time");
			if(soapRes!=null)
				htServiceResponse.put("tgt_exp_time", soapRes);

			return 0;
		}
		
		// a result code is required; on success uid and trust level must be present as well
		if(resultCode==null || (resultCode.equals("0000") && (uid==null || trustLevel==null)))
		{
			ra.lastMessage = "Bad backchannel data from DigiD";
			Tools.logger("From", ra.lastMessage);
			throw new TolkException(5, digidMsg);
		}
		
	    String stripSofi = TolkServlet.getTolkParameter("StripSofi");
	    if (uid != null && stripSofi.equals("1"))
	    {
		    uid = uid.replaceFirst("^0*", "");	
	    	Tools.logger("From", "uid="+uid);
	    }

		String testUser = TolkServlet.getTolkParameter("TestUser"); // retrieve TestUser system parameter
		boolean skip = !testUser.equals("") && resultCode.equals("0040");
		skip = false; // test user bypass is disabled
		if (!skip)
		{
		    if(!resultCode.equals("0000"))
		    {
		      Tools.logger("From", "Failed to retrieve valid DigiD artifact, resultcode="+resultCode);
		      throwDigiDMessage(resultCode,ra);
		    }
		}
	    // Valid or sufficient authorization
		ra.userId = uid;
		ra.trustLevel = trustLevel;
		if(skip)
		{
			ra.userId = testUser;
			ra.trustLevel = "10";
		}
	    String artenc = createSamlArtifact(ra, gatewaySourceID); // create artifact to embed in redirect URL
		ra.setStatus(RequestAdmin.SAMLEXT);
		ra.logRequest("From");
		
		String url = buildSamlExtURL(ra,artenc); // build redirect URL with embedded artifact
		Tools.logger("From", "redirect to URL: "+url);
	    response.sendRedirect(url); // redirect to source client with embedded artifact data
		
		return 0;
	}
	
	
	/**
	 * doPostDetail
	 * POST messages are not supported
	 * 
	 * @param request instance of the HttpServletRequest interface
	 * @param response instance of the HttpServletResponse interface
	 * @param out instance of the PrintWriter interface
	 * @param TimeStamp string representation of the current timestamp
	 * @return -1
	 */
	protected int doPostDetail(HttpServletRequest request, HttpServletResponse response, PrintWriter out, String TimeStamp)
	{
	    Tools.logger("From", "== POST is NOT supported.");
	    return -1;
	}
}
