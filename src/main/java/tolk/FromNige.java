package tolk;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class FromNige.
 * 
 * This servlet is called with a 'handle' returning from the NIGE (new user) application.
 * It redirects to the source client with an embedded SAML artifact.
 * 
 * POST is not supported.
 */
public class FromNige extends TolkServlet
{
    private static final long serialVersionUID = 1L;
	private static final String ServletID = "FromNige";

	protected String getMyID()
	{
		return ServletID;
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
		String handle = request.getParameter("handle");
		Tools.logger("FrNi", "handle="+handle);
	    if(handle == null || handle.equals(""))
			throw new TolkException(5, "URL parameter 'handle' is missing");

	    // does request manager contain this request (must be in correct state as well!) ?
	    RequestAdmin ra = RequestAdmin.FindByHandle(handle, RequestAdmin.HANDLED, RequestAdmin.BACK2, -1, -1);
	    if(ra==null)
		{
			Tools.logger("FrNi", "Cannot find handle: "+handle);
			throw new TolkException(5, digidMsg);
		}
	    
	    String gatewaySourceID = TolkServlet.getTolkParameter("GatewaySourceID"); // retrieve GatewaySourceID system parameter
		if(gatewaySourceID.equals(""))
			throw new TolkException(9, "System parameter 'GatewaySourceID' is missing", ra);
		
	    String artenc = createSamlArtifact(ra, gatewaySourceID); // create artifact to embed in redirect URL
		ra.setStatus(RequestAdmin.SAMLEXT2);
		ra.logRequest("FrNi");
		
	    String url = buildSamlExtURL(ra,artenc); // build redirect URL with embedded artifact
		Tools.logger("FrNi", "redirect to URL: "+url);
	    response.sendRedirect(url);
	    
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
		Tools.logger("FrNi", "== POST is NOT supported.");
		return -1;
	}

}
