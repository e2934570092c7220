/*
 * Keeps a process-wide, in-memory table of authentication requests keyed by remote rid, each entry
 * moving through numbered status codes. The static methods are synchronized on the class, so
 * adding, removing, lookup and the status change a lookup makes happen as one step. FindByHandle
 * also drops entries idle longer than SecondsToKeep while it scans. FindByRid returns null for an
 * unknown rid and throws when the status differs from the one expected.
 */
package tolk;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RequestAdmin
	{
	// Global request-table:
	private static Hashtable AllRequests = new Hashtable();
	
	// Status codes:
	public static final int DIGID = 0; // After SOAP-authenticate
	public static final int BACK = 1;
	public static final int SAMLEXT = 2;
	public static final int ARTIFACT = 3; // After artifact received
	public static final int HANDLED = 4; // After send of SAML to client
	public static final int BACK2 = 5;
	public static final int SAMLEXT2 = 6;
	public static final int ARTIFACT2 = 7; // After artifact received
	public static final int HANDLED2 = 8; // After send of SAML to client

	// One request:
	String rid = "";
	String localRid = "";
	String aselServer = "";
	String userId = "";
	String trustLevel = "";
	String appl = "";
	String base64AssertHandle = "";
	String lastMessage = "";
	/**
	 * createStamp is set once; timeStamp is refreshed on each status change and drives expiry.
	 */
	long createStamp = 0;
	long timeStamp = 0;
	int status = -1;
	
	
	public String toString ()
		{
		return 	"["+this.rid + 
			"_["+this.status + "]" + 
			"_" + this.userId +
			"_" + this.trustLevel +
			"_" + this.appl +
			"_" + this.base64AssertHandle +
			"_" + Tools.dateFormat (this.createStamp) +
			"_" + Tools.dateFormat (this.timeStamp) +
			"_" + this.lastMessage + "]";
		}
	
	public RequestAdmin ()
		{
		createStamp = timeStamp = Tools.dateGetNow();
		}
	public RequestAdmin (String rid, String localRid, String aselServer, 
			String userId, String trustLevel, String appl, 
			String assertHandle, int status)
		{
		this.rid = rid;
		this.localRid = localRid;
		this.aselServer = aselServer;
		this.userId = userId;
		this.trustLevel = trustLevel;
		this.appl = appl;
		this.base64AssertHandle = assertHandle;
		createStamp = timeStamp = Tools.dateGetNow();
		this.status = status;
		}
	/**
	 * Because the stamp is refreshed here, every status change restarts an entry's expiry clock.
	 */
	public void setStatus (int newStatus)
		{
		timeStamp = Tools.dateGetNow();
		status = newStatus;
		}
	public int getStatus ()
		{
		return (status);
		}
	public void logRequest (String prefix)
		{
		Tools.logger ("RqAd", prefix+": "+this.toString());
		}
	public static synchronized void AddRequest (RequestAdmin ra)
		{
		Tools.logger ("RqAd","ADD: "+ra);
		AllRequests.put (ra.rid, ra);
		}
	public static synchronized void DelRequest (RequestAdmin ra)
		{
		ra.logRequest ("DEL");
		AllRequests.remove (ra.rid);
		}

	
	public static synchronized RequestAdmin FindByHandle (String theHandle,
			int curstatus1, int newstatus1, int curstatus2, int newstatus2)
	{
	// Sets the new status only if the current status matches the passed one.
	RequestAdmin ra = null;
	
	String par = TolkServlet.getTolkParameter ("SecondsToKeep");
	// An empty parameter means 500 seconds; a non-numeric value makes parseInt throw.
	int secondsToKeep = !par.equals("") ? Integer.parseInt(par) : 500;
	
	Tools.logger ("RqAd","FindByHandle: assertHandle="+theHandle+"secs="+secondsToKeep);
	Set keys = RequestAdmin.AllRequests.entrySet();
	// The scan goes on after a match, so every entry is checked for expiry; removal goes through
	// the iterator, which allows deleting while iterating.
	for (Iterator iter = keys.iterator(); iter.hasNext(); )
		{
		Map.Entry entry = (Map.Entry) iter.next();
		RequestAdmin value = (RequestAdmin) entry.getValue();
		// Entry is expired after secondsToKeep seconds:
		long now = Tools.dateGetNow();
		// With 500 seconds, an entry whose last status change was more than 500000 ms ago is
		// removed, whatever its handle.
		if (now - value.timeStamp > secondsToKeep*1000)
			{
			Tools.logger ("RqAd","Now="+Tools.dateFormat(now)+"Stamp="+Tools.dateFormat(value.timeStamp));
			value.logRequest ("DEL");
			iter.remove ();
			}
		else
			{
			if (value.base64AssertHandle.equals(theHandle))
				{
				if (value.getStatus() == curstatus1 || value.getStatus() == curstatus2)
					{
					Tools.logger ("RqAd","-> "+value);
					ra = value;
					// An entry in curstatus1 moves to newstatus1 and one in curstatus2 to
					// newstatus2.
					ra.setStatus (value.getStatus() == curstatus1 ? newstatus1 : newstatus2);
					}
				else
					Tools.logger ("RqAd","XX "+value);
				}
			else
				Tools.logger ("RqAd","|| "+value);
			}
		}
	return (ra);
	}

	
	public static synchronized RequestAdmin FindByRid (String theRid, 
		int curstatus, int newstatus) throws TolkException
	{
	// Sets the new status only if the current status matches the passed one.
	Tools.logger ("RqAd","FindByRid: rid="+theRid+", newstatus="+newstatus);
	// Unlike FindByHandle, this lookup drops no expired entries.
	RequestAdmin ra = (RequestAdmin) RequestAdmin.AllRequests.get (theRid);
	if (ra == null)
		return (null);
	if (ra.getStatus() != curstatus)
		{
		// The mismatch is kept in lastMessage, so it shows in later logs of this entry.
		ra.lastMessage = "FindByRid: Rid="+theRid+", Bad status: "+
			ra.getStatus()+", Expected: "+curstatus; 
		Tools.logger("RqAd", ra.lastMessage);
		// Throw an administrative error:
		throw (new TolkException (9, 
			"Er is een fout opgetreden in de communicatie met DigiD, probeert u het later nog eens."));
		}
	ra.setStatus (newstatus);
	Tools.logger ("RqAd", "FindByRid: result="+ra);
	return (ra);
	}
	}
