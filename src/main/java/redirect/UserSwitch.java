package redirect;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tolk.GoToDigiD;
import tolk.TolkException;
import tolk.TolkServlet;
import tolk.Tools;

/**
 * Servlet implementation class UserSwitch.
 * 
 * Redirects an authenticated user to the application given in the requestparameter 'appl',
 * when its host lies in the ApplicationDomain system parameter.
 * 
 * A user authenticated as 'nige' (from NieuweGebruiker (Dutch for 'new user'), compared case-insensitively)
 * is redirected to the NieuweGebruikerURL system parameter instead.
 * Such a user must supply his/her BSN (sofi-number) in the requestparameter named by the system parameter 'Field_BSN'.
 * If this value is missing or '0' (zero), it is treated as an exception.
 */
public class UserSwitch extends TolkServlet
{
    private static final long serialVersionUID = 1L;
	private static final String ServletID = "UserSwitch";
       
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
	 * @param htServiceRequest service request
	 * @param htServiceResponse service response
	 * @return 0
	 */
	protected int doGetDetail(HttpServletRequest request, HttpServletResponse response, PrintWriter out, String TimeStamp, Hashtable htServiceRequest, Hashtable htServiceResponse) throws IOException, TolkException
	{
		String appl = "";  // from: application
		String cn = "";    // from: requestparameter 'cn'
		String url = "";   // to: RedirectURL
		String user = "";  // from: user identification
	    Tools.logger("Redi", "doGetDetail - userSwitch");
	    
		appl = request.getParameter("appl");
		if(appl==null)
			appl = "";
	    cn = request.getParameter("cn");
		if(cn==null)
			cn = "";
		
	    // show all requestparameters...
	    Enumeration parnames = request.getParameterNames();
	    while(parnames.hasMoreElements()) 
	    {
		      String parname = (String)parnames.nextElement();
		      Tools.logger("Redi", "PAR: " + parname + " = " + request.getParameter(parname));
	    }
		
	    String[] authFields = TolkServlet.AnalyzeHttpHeader(request);
	    if(authFields==null)
	    	throw new TolkException(9, "Cannot find username in AuthHeader");
	    
	    user = authFields[0];
	    Tools.logger("Redi", "appl="+appl+", cn="+cn+", user="+user);
	    
	    if (user.equalsIgnoreCase("nige"))
	    {
			String nigeURL = getTolkParameter("NieuweGebruikerURL");  // retrieve NieuweGebruikerURL system parameter
			if(nigeURL.equals(""))
				throw new TolkException(9, "System parameter 'NieuweGebruikerURL' is missing");
			
			// NOTE: the b.s.n. is only relevant if redirected to the NIGE application!
		    String fieldBsn = TolkServlet.getTolkParameter("Field_BSN"); // retrieve FieldName system parameter
			if(fieldBsn.equals(""))
				throw new TolkException(9, "System parameter 'Field_BSN' is missing");
	
			String bsn = request.getParameter(fieldBsn);
			if (bsn == null || bsn.equals("0"))
		    	throw new TolkException(9, "We hebben u niet herkend als geautoriseerde gebruiker", TolkException.RETRY);
			url = nigeURL;
	    }
	    else
	    {
		    if(appl.equals(""))
				throw new TolkException(9, "URL parameter 'appl' is missing");
		    String applDomain = getTolkParameter("ApplicationDomain");
		    if(applDomain.equals(""))
				throw new TolkException(9, "System parameter 'ApplicationDomain' is missing");
		    String applHost = "";
		    try { applHost = new URL(appl).getHost(); } catch (MalformedURLException e) { }
		    if(!GoToDigiD.hostInDomain(applHost, applDomain))
				throw new TolkException(5, "De opgegeven toepassing is ongeldig");
		    url = appl;
	    }
	    
	    Tools.logger("Redi", "redirect to URL: "+url);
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
	    Tools.logger("Redi", "== POST is NOT supported, name="+Thread.currentThread().getName());
	    return -1;
	}

}
