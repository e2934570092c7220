/*
 * Builds the SOAP XML requests sent to an authentication server and the SAML attribute fragments
 * added for a chosen application, and pulls single element values out of responses. initSoap must
 * run first, since it loads the server URL, shared secret, application id and server id into
 * static fields that every builder reads. Per-application overrides come from numbered servlet
 * parameters shaped like "prefix<>rest", which are matched against the part of the chosen URL
 * after "://".
 */
package tolk;

public class Soap {
	// SOAP requests and responses for digid.
	final static String soapHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" " +
			"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
			"<env:Body>\n";
	final static String aselHeader = "<m:ASelect env:encodingStyle=\"http://www.w3.org/2003/05/soap-encoding\" ";
	final static String aselFooter = "</m:ASelect>\n";
	final static String soapFooter = "</env:Body>\n" +
			"</env:Envelope>\n";
	static String digidServerURL = "";
	static String digidSharedSecret = "";
	static String digidApplID = "";
	static String digidServerID = "";

	/**
	 * Returns -1 at the first empty parameter and 0 when all four are set; fields read before the
	 * failing one keep their new values.
	 */
	static public int initSoap()
	{
		Tools.logger( "Soap", "initSoap");
		digidServerURL = TolkServlet.getTolkParameter( "DigiDServerURL");
		if( digidServerURL.equals( ""))
			return -1;
		digidSharedSecret = TolkServlet.getTolkParameter( "DigiDSharedSecret" );
		if( digidSharedSecret.equals( ""))
			return -1;
		digidApplID = TolkServlet.getTolkParameter( "DigiDApplID" );
		if( digidApplID.equals( ""))
			return -1;
		digidServerID = TolkServlet.getTolkParameter( "DigiDServerID" );
		if( digidServerID.equals( ""))
			return -1;
		Tools.logger( "Soap", "initSoap OK");
		return 0;
	}

	/**
	 * The scheme must be non-empty (idx > 0); otherwise the default id and secret are used.
	 */
	static public String buildDigiDAuthenticate( String applChosen, String encodedURL )
	{
		String useApplID = digidApplID;
		String useSharedSecret = digidSharedSecret;
		int idx = applChosen.indexOf("://");
		if( idx > 0 )
		{
			String appl = applChosen.substring(idx+3);

			for(int i=1; ; ++i )
			{
				String parApplID = TolkServlet.getTolkParameter( "DigiDApplID"+i );
				if( parApplID.equals( ""))
					break;
				idx = parApplID.indexOf( "<>" );
				if( idx > 0 )
				{
					String applName = parApplID.substring( 0, idx );
					Tools.logger( "Soap", "Url=" + appl + ", startsWith: " + applName + " ?");
					if( appl.startsWith(applName))
					{
						useApplID = parApplID.substring( idx+2 ); // And override.
						Tools.logger( "Soap", "OK idx=" + idx + ", use app_id=" + useApplID.split( "<>" )[0] );
						// Without a second "<>" only the id is overridden and the default secret
						// stays.
						idx = useApplID.indexOf( "<>" );
						if( idx > 0)
						{
							useSharedSecret = useApplID.substring( idx+2 ); // And override.
							useApplID = useApplID.substring( 0, idx );
						}						
						break;
					}
				}
			}
		}

		String header = aselHeader +
				"xmlns:m=\"" + digidServerURL + "\">\n";
		String parameters = buildElement( "m:request", "authenticate") +
				buildElement( "m:app_id", useApplID) +
				buildElement( "m:app_url", escapeXml( encodedURL)) +
				buildElement( "m:shared_secret", useSharedSecret) +
				buildElement( "m:a-select-server", digidServerID) ;
		String result = soapHeader +
				header + parameters +
				Soap.aselFooter +
				Soap.soapFooter;
		return result;
	}

	/**
	 * The loop does not break on a match, so when several SamlField entries match, the last one's
	 * result wins. Without a matching entry the result is "".
	 */
	static public String buildAdditionalSamlFields( String applChosen, String uidValue )
	{
		String result = "";
		int idx = applChosen.indexOf("://");
		if( idx > 0 )
		{
			String appl = applChosen.substring(idx+3);

			for(int i=1; ; ++i )
			{
				String parSamlField = TolkServlet.getTolkParameter( "SamlField"+i );
				if( parSamlField.equals( ""))
					break;
				idx = parSamlField.indexOf( "<>" );
				if( idx > 0 )
				{
					String applName = parSamlField.substring( 0, idx );
					Tools.logger( "Soap", "Url=" + appl + ", startsWith: " + applName + " ?");
					if( appl.startsWith(applName))
					{
						String settings = parSamlField.substring( idx+2 ); // And override.
						Tools.logger( "Soap", "settings=" + settings );
						result = buildSettings( settings, uidValue );					
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same matching as buildAdditionalSamlFields over SamlUid entries, but falls back to one
	 * attribute built from the given name, namespace and value.
	 */
	static public String buildUidSamlFields( String applChosen, String uidName, String uidNamespace, String uidValue )
	{
		String result = "";
		int idx = applChosen.indexOf("://");
		if( idx > 0 )
		{
			String appl = applChosen.substring(idx+3);

			for(int i=1; ; ++i )
			{
				String parSamlUid = TolkServlet.getTolkParameter( "SamlUid"+i );
				if( parSamlUid.equals( ""))
					break;
				idx = parSamlUid.indexOf( "<>" );
				if( idx > 0 )
				{
					String applName = parSamlUid.substring( 0, idx );
					Tools.logger( "Soap", "Url=" + appl + ", startsWith: " + applName + " ?");
					if( appl.startsWith(applName))
					{
						String settings = parSamlUid.substring( idx+2 ); // And override.
						Tools.logger( "Soap", "settings=" + settings );
						result = buildSettings( settings, uidValue );					
					}
				}
			}
		}
		if( result.equals( ""))
		{
			// Use default.
			result = buildAttribute( uidName, uidNamespace, uidValue );  
		}
		return result;
	}

	/**
	 * Settings are comma-separated. "name=..." yields an attribute carrying the uid value, and
	 * "name~text" yields one carrying the literal text. Example: "uid=x,role~admin" gives
	 * uid=aUidValue and role=admin. Items with neither sign or an empty name are skipped.
	 */
	static private String buildSettings( final String aSettings, String aUidValue )
	{
		String result = "";
		// The appended comma lets the last item be found by the same indexOf search; the loop ends
		// once no comma remains after begin.
		String settings = aSettings + ",";
		int begin = 0;
		for(;;)
		{
			int end = settings.indexOf( ',', begin );
			if( end < 0 )
				return result;

			String assign = settings.substring( begin, end );
			// '=' is checked before '~', so an item containing both is treated as a uid
			// assignment.
			int mid = assign.indexOf( '=' );
			if( mid > 0 )
			{
				String field = assign.substring( 0, mid );
				result += buildAttribute( field, field, aUidValue );
			}
			else
			{
				mid = assign.indexOf( '~' );
				if( mid > 0 )
				{
					String field = assign.substring( 0, mid );
					result += buildAttribute( field, field, assign.substring( mid+1 ));
				}
			}
			begin = end+1;
		}
	}

	static public String buildDigiDVerify( String aselCredentials, String rid, String aselServer )
	{
		String header = aselHeader +
				"xmlns:m=\"" + digidServerURL + "\">\n";
		String parameters = buildElement( "m:request", "verify_credentials") +
				buildElement( "m:aselect_credentials", escapeXml( aselCredentials)) +
				buildElement( "m:rid", escapeXml( rid)) +
				buildElement( "m:shared_secret", digidSharedSecret) +
				buildElement( "m:a-select-server", escapeXml( aselServer)) ;
		String result = soapHeader +
				header + parameters +
				Soap.aselFooter +
				Soap.soapFooter;
		return result;
	}

    /**
     * Replaces the five XML special characters with entities so the values cannot break the
     * surrounding markup; null passes through as null.
     */
    static private String escapeXml( String value )
    {
    	if( value == null )
    		return null;
    	StringBuilder sb = new StringBuilder( value.length());
    	for( int i = 0; i < value.length(); ++i )
    	{
    		char c = value.charAt( i );
    		switch( c )
    		{
    			case '&': sb.append( "&amp;" ); break;
    			case '<': sb.append( "&lt;" ); break;
    			case '>': sb.append( "&gt;" ); break;
    			case '"': sb.append( "&quot;" ); break;
    			case '\'': sb.append( "&apos;" ); break;
    			default: sb.append( c );
    		}
    	}
    	return sb.toString();
    }

    /**
     * Inserts the value as given, without escaping; callers escape where needed.
     */
    static public String buildElement(String tag, String value )
    {
    	return "<" + tag + ">" + value + "</" + tag + ">";
    }

  	static public String buildAttribute(String aName, String aNamespace, String aValue )
  	{
      	return "<saml:Attribute AttributeName=\"" + aName + "\" AttributeNamespace=\"" + aNamespace + "\">\n" +
      			buildElement( "saml:AttributeValue", aValue) +
      			"</saml:Attribute>\n";
  	}
    /**
     * Returns the text between the first opening tag and the next matching closing tag, or null if
     * either is missing. Tags with attributes or self-closing tags are not found.
     */
    static public String extractFromXml( String message, String searchFor )
    {
		int begin = message.indexOf("<" + searchFor + ">");
		if( begin < 0 )
		{
			Tools.logger( "Soap", "extractFromXml; No begin: " + searchFor );
			return null;
		}
		// Skips past the '<' and '>' around the tag name.
		begin += searchFor.length()+2;
		int end = message.indexOf("</" + searchFor + ">", begin );
		if( end < 0 )
		{
			Tools.logger( "Soap", "extractFromXml; No end: " + searchFor );
			return null;
		}
		String result = message.substring( begin, end );
		Tools.logger( "Soap", "extractFromXml: " + searchFor + "->" + result );
		return result;
    }
}
