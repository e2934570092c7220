package tolk;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * CreateArtifact class:
 * handles HTTP GET requests containing a TARGET and AID parameter
 * and decodes a fixed debug artifact
 */
public class CreateArtifact extends HttpServlet 
{
	static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException 
    {
        try {
			String target = req.getParameter("TARGET");
			String aid = req.getParameter("AID");
			if(target==null || aid==null)
				throw new IOException("Error, missing required request parameter TARGET, AID");
			Tools.logger("CrAr","GenerateForPost:");
			Tools.logger("CrAr","\tAID: "+aid);
			Tools.logger("CrAr","\tTarget: "+target);
        
	        /* DEBUG-ONLY:
	         * open a fixed artifact with the decoder and show its content
			 */
	        String artenc = "AAFS1OzikhtXo8PNodptlT+sSMwg0oAwW+AK3QRtT/7d0R9X8xpyumxV";
			Tools.logger("CrAr","Decode artifact: "+artenc);
            TolkServlet.debugArtifact(null,artenc);
        }
        catch(IOException e)
        {
			Tools.logger("CrAr","My IOException: "+e);
        }
    }
}
