package com.pelvaro.client.session;

import com.pelvaro.client.ClientSettingKeys;
import com.pelvaro.client.StringUtil;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileUtils;
import com.pelvaro.client.module.ExtendedModule;
import com.pelvaro.client.module.UserInterfaceModule;
import com.pelvaro.client.module.td.TdModuleListener;
import com.pelvaro.client.util.ClientException;

import java.util.StringTokenizer;
import java.util.Vector;

/** Factory class for all Layer 3 sessions. */
public class SessionFactory3
		implements ClientSettingKeys
{

	/** 
	 * Protected constructor to prevent instantiation of the class, since
	 * it only has static methods.
	 */
	protected SessionFactory3()
	{
	}
	
	/**  
	 * Factory method to create a Layer 3 session using the Layer 4 session
	 * identifier in the ICA profile.  If the ICA profile doesn't have a
	 * Layer 4 session identifier, it will use one of the default types of
	 * Layer 3 sessions.
	 * @param profile the ICA profile.
	 * @throws ClientException if the profile is invalid or the session
	 * cannot be created.
	 */
	public static SessionHandler createSession(IcaProfile profile, Session session, TdModuleListener tdListener)
		throws ClientException
	{
		// Address and SSL settings are checked before any driver lookup, so a bad profile fails
		// and is shown to the user before a session is built.
		validateAddress(profile, session);

		// Without a WinStationDriver entry, the "ICA 3.0" driver section supplies both the
		// protocol list and the virtual driver list.
		String driverName = profile.getString("WinStationDriver",
		 	"ICA 3.0");
		return createSession(profile, driverName, getVirtualDrivers(profile, driverName), session, tdListener);
	}


	/**
	 * Verify that valid address information is set in the ICA profile.
	 * This function has special code that ensures that if the SSLENABLE 
	 * property is on that certain properties are set.
	 * @param profile the ICA profile being used for this connection.
	 * @param session the session for writing any error messages.
	 * @throws SessionException if the address is not specified properly.
	 */
	private static void validateAddress(IcaProfile profile, Session session)
		throws SessionException 
	{
		// Check the Address property.
		String address = profile.getString("Address", null);
		if (address == null || address.length() == 0)
		{
			// Address is either not set or is an empty string
			FatalSessionException e =
				new FatalSessionException(null, null, "ENG_ADDRESS_NOT_SPECIFIED");
			session.showError(e);
			throw e;
		}
		// The SSL rules apply only when SSLEnable is true. Otherwise any non-empty Address passes.
		if (profile.getBoolean("SSLEnable", false))
		{
			validateSslAddress(profile, session);
			validateSslCertificates(profile, session);
		}
	}

	/**
	 * Validates the ssl address set in the ICA profile.
	 */
	private static void validateSslAddress(IcaProfile profile, Session session)
		throws SessionException
	{
		// If SSLProxyHost is set, it must not be an IP address.
		String sslProxyHost = profile.getString("SSLProxyHost", null);
		// A set SSLProxyHost replaces all further checks. It must not be an IP address, and
		// neither the browser address list nor Address is examined.
		if(sslProxyHost != null)
		{
			//check if SSLProxy host is IP or FQDN.
			if(StringUtil.isIpAddress(sslProxyHost))
			{
				FatalSessionException e = new FatalSessionException(null, null, "ENG_SSL_ADDRESS_NOT_FQDN");
				session.showError(e);
				throw e;
			}
			return;
		}
		String[] sslProxyAddresslist = IcaProfileUtils.readNumberedValues(profile,
				"HttpBrowserAddress", 15);
		boolean addressIsValid = false;
		// Numbered HttpBrowserAddress values (up to 15) are read from the profile first. Only when
		// none is set is the user WFClient section read instead.
		if (allNull(sslProxyAddresslist))
		{
			sslProxyAddresslist = IcaProfileUtils.readIndexedStrings(profile, "user",
							"WFClient", "HttpBrowserAddress", 15);
		}			
		if(!allNull(sslProxyAddresslist))
		{
			// Local and IP entries are skipped, and the first other entry decides. "!" accepts the
			// list but still requires Address below to be a name. Any other entry counts as a
			// fully qualified name and returns at once without checking Address. A list of only
			// local or IP entries fails.
			for(int i=0; i< sslProxyAddresslist.length; i++)
			{
				String tempAddress = sslProxyAddresslist[i];
				if(StringUtil.isLocalAddress(tempAddress) || StringUtil.isIpAddress(tempAddress) )
				{
					// not a valid address, continue to get next address.
					continue;
				}
				else
				{
					//check for the match all case
					if(tempAddress.equals("!"))
					{
						addressIsValid = true;
						break;
					}
					else
					{
						// it is a fqdn. stop the search here.
						return;
					}
				}
			}
		}
		else
		{
			// With no browser addresses at all, the list check passes and only Address is judged.
			addressIsValid = true;
		}
		
		if(!addressIsValid)
		{
			FatalSessionException e = new FatalSessionException(null, null, "ENG_SSL_ADDRESS_NOT_FQDN");
			session.showError(e);
			throw e;
		}

		String address = profile.getString("Address", null);
		//check if the above search space didnt have ip address.
		if(StringUtil.isIpAddress(address))
		{
			FatalSessionException e = new FatalSessionException(null, null, "ENG_SSL_ADDRESS_NOT_FQDN");
			session.showError(e);
			throw e;
		}	
	}
		
/** 
	 * Validates the SSL CA certificates.  The ICA profile will have a number 
	 * of consecutive properties that contain the root certificates.  It is 
	 * possible that the number of certificates specified in the value of 
	 * SSLNOCACERTS is different than the number of certificates in the list. 
	 * We detect these scenarios here and throw a fatal error.  The certificates
	 * must start at index 0; a list starting at 1 is reported as an error.
	 */
	private static void validateSslCertificates(IcaProfile profile, Session session)
		throws SessionException
	{
		String sslCACert;
		FatalSessionException e = null;
		
		e = new FatalSessionException(null, null, "EXC_SSL_CERTIFICATE_COUNT_MISMATCH");
		
		// A count of -1 is treated as absent. A count of 0 means no certificates are expected and
		// none are checked.
		int numCerts = profile.getInt("SSLNoCACerts", 10, -1);

		if (numCerts == 0)
		{
			// there are no certificates we are done.
			return;
		}
		
		// With no count, finding SSLCACert0 or SSLCACert1 is an error, since certificates must not
		// be listed without their count.
		if (numCerts == -1)
		{
			sslCACert = profile.getString("SSLCACert0", null);
			if (sslCACert == null)
			{
				sslCACert = profile.getString("SSLCACert1", null);
			}
			if (sslCACert != null)
			{
				// We found a CA certificate at certificate[0] or certificate[1],
				// but expected not to find it because the certificate count 
				// was not found.
				e = new FatalSessionException(null, 
									null, 
									"EXC_SSL_CERT_COUNT_NOT_FOUND");
				session.showError(e);
				throw e;
			}				
		}
		else
		{
			// For a count of n, SSLCACert0 through SSLCACert(n-1) must all exist and SSLCACert(n)
			// must not. Example: n = 2 needs SSLCACert0 and SSLCACert1 and rejects SSLCACert2.
			String[] caCerts = new String[numCerts];
			
			// Read the certificates from the .ini file, and place them into the 
			// array.  Starting with the zero position.
			for (int i=0; i < caCerts.length; i++)
			{
				caCerts[i] = profile.getString("SSLCACert" + i, null);

				// If there was no certificate at all, throw an appropriate 
				// error.
				if (caCerts[i] == null)
				{
					// A missing SSLCACert0 with SSLCACert1 present is reported as a list numbered
					// from one, rather than as a plain missing certificate.
					if (i == 0)
					{
						// We need a CA certificate, but it wasn't found.  We
						// try to differentiate the scenarios (e.g. the first
						// certificate is not a typo in the .ini file).
						sslCACert = profile.getString("SSLCACert1", null);
						if (sslCACert == null)
						{
							e = new FatalSessionException(null,
														   null,
														   "EXC_SSL_FIRST_CERT_NOT_FOUND",
														   new Object[] {String.valueOf(numCerts)
												  			});
						}
						else
						{
							// A certificate at index 1 means the certificate
							// set started at one.  This is not a valid case.
							e = new FatalSessionException(null, 
													null, 
													"EXC_SSL_INVALID_START_INDEX");
						}
					}
					else
					{	
						// Certificates other than the first are not present.
						e = new FatalSessionException(null,
													   null,
													   "EXC_SSL_CERT_NOT_FOUND",
													   new Object[] {String.valueOf(i),
															   		 String.valueOf(numCerts) 
													                 });
					}
					session.showError(e);
					throw e;
				}
				// There should not be a certificate at the index just past
				// the certificate count.
				sslCACert = profile.getString("SSLCACert" + caCerts.length, null);
				if (sslCACert != null)
				{
					e = new FatalSessionException(null, 
												null, 
												"EXC_SSL_CERTIFICATE_COUNT_MISMATCH");			
					session.showError(e);
					throw e;					
				}
			}
		}
	}

	/** 
	 * Determines is all the objects in an array are null.  Useful for validating 
	 * address lists.
	 */
	private static boolean allNull(final String[] strings)
	{
		// Null and empty arrays both count as all null.
		boolean retValue = true;
		
		// Go through the array until you find the first object which is not a null.
		if (strings == null || strings.length == 0)
		{
			retValue = true;
			return retValue;
		}
		for (int i=0; i<strings.length; i++)
		{
			if (strings[i] != null)
			{
				retValue = false;
				break;
			}
		}
		return retValue;
	}
	
	/**  
	 * Factory method to create a Layer 3 session using the Layer 4 session
	 * name in the ICA profile.
	 * @param profile the ICA profile.
	 * @param driverName name used by the session manager to find the correct
	 * session class in its internal list of sessions.
	 * @param virtualDrivers the list of virtual drivers to be opened once the
	 * session is connected.
	 * @throws ClientException if the session cannot be created.
	 */
	protected static final SessionHandler createSession(IcaProfile profile,
		 String driverName, String[] virtualDrivers, Session session, TdModuleListener tdListener)
		throws ClientException
	{
		return createSessionWithModule(profile, driverName, virtualDrivers,
				new UserInterfaceModule(profile), session, tdListener);
	}


	/** 
	 * Creates a Layer 3 session with the given user interface module.
	 * @param profile the ICA profile.
	 * @param driverName name used by the session manager to find the correct
	 * session class in its internal list of sessions.
	 * @param virtualDrivers the list of virtual drivers to be opened once the
	 * session is connected.
	 * @param uiModule the user interface module used by the session.
	 * @throws ClientException if the protocol drivers are incompatible or the
	 * session cannot be created.
	 */
	protected static final SessionHandler createSessionWithModule(IcaProfile profile,
		 String driverName, String[] virtualDrivers, ExtendedModule uiModule, Session session,
		 TdModuleListener tdListener)
		throws ClientException
	{
		String transportDriverName = profile.getString("TransportDriver", 
			"TCP/IP");
		String[] transportProtocols = getProtocolDrivers(profile, 
			transportDriverName);
		String[] protocols = getProtocolDrivers(profile, driverName);

		// intersect returns the other list when one is null, and null when both are. Only two
		// present lists with nothing in common are rejected here.
		String[] availableProtocols = intersect(transportProtocols, protocols);
	
		if ((availableProtocols != null) && (availableProtocols.length == 0))
		{
			String transportProtocolsStr = null;
			String protocolsStr = null;
			
			if (transportProtocols != null)
			{
				transportProtocolsStr = "{ ";
				for (int i=0; i<transportProtocols.length; i++)
				{
					transportProtocolsStr = transportProtocolsStr +
						transportProtocols[i] + ", ";
				}
				transportProtocolsStr += " }";
			}
			
			if (protocols != null)
			{
				protocolsStr = "{ ";
				for (int i=0; i<protocols.length; i++)
				{
					protocolsStr = protocolsStr + protocols[i] + ", ";
				}
				protocolsStr += " }";
			}
			// The transport driver's protocols are reported as requested and the session driver's
			// as available.
			String msg = "The list of protocol drivers requested " +
				"[" + transportProtocolsStr + "] is incompatible with the " + 
				"list of protocol drivers available [" + protocolsStr + "].";
			throw new SessionException(msg, 
				null, "EXC_FATAL_STACK");
		}
		try
		{
			return new SessionHandler(transportDriverName, driverName, 
				availableProtocols, virtualDrivers, uiModule, profile, session, tdListener);
		}
		catch (ClientException ex)
		{
			// Creation failures are shown to the user here, like the validation failures above,
			// before being rethrown.
			session.showError(ex);
			throw ex;
		}
	}

	/**
	 * Gets the list of protocols supported by a driver from the information
	 * contained in the ICA profile.
	 * @param profile the ica profile containing the driver information.
	 * @param winstationDriverStr the name of the driver for which the 
	 * required information should be returned.
	 * @return an array of driver names, or null if the information cannot be
	 * found in the ICA profile.
	 */
	private static String[] getProtocolDrivers(IcaProfile profile,
		String winstationDriverStr)
	{
		final String protocolSupportStr = "ProtocolSupport";
		return readList(profile, "global", winstationDriverStr, 
			protocolSupportStr);
	}
	
	private static String[] getVirtualDrivers(IcaProfile profile,
			String winstationDriverStr)
	{
		final String virtualDriverStr = "VirtualDriver";
		return readList(profile, "global", winstationDriverStr,
			virtualDriverStr);
	}


	/**
	 * Reads a comma-separated list from the ICA profile, or returns null
	 * if the value is not set.
	 */
	private static String[] readList(IcaProfile profile, String section,
		String key, String listProperty)
	{
		String listStr = profile.getString(section, key, 
			listProperty, null);
		if (listStr == null)
		{
			return null;
		}
		// StringTokenizer skips empty fields and keeps surrounding spaces: "a,,b" gives {"a","b"}
		// and "a, b" gives {"a"," b"}. An empty value gives an empty array, not null.
		StringTokenizer tokenizer = new StringTokenizer(listStr, ",");
		String[] returnValue = new String[tokenizer.countTokens()];
		for (int i=0; i<returnValue.length; i++)
		{
			returnValue[i] = tokenizer.nextToken();
		}
		return returnValue;
	}


	/** 
	 * Computes the intersection of two arrays of Strings.  The arrays are 
	 * not assumed to be sorted, nor are they expected to be the same length.
	 * @param one an array of strings.
	 * @param two a second array of strings.
	 * @return an array of strings containing elements that exist in the array
	 * passed in as both one and two.
	 */
	private static String[] intersect(String[] one, String[] two)
	{
		if (one == null)
		{
			return two;
		}
		else if (two == null)
		{
			return one;
		}
		
		int lenOne = one.length;
		int lenTwo = two.length;
		Vector vector = new Vector(Math.max(lenOne, lenTwo));
	
		for (int i = 0; i < lenOne; i++)
		{
			String oneItem = one[i];
			
			for (int j = 0; j < lenTwo; j++)
			{
				// Matching ignores case but keeps the spelling and order of one. A name listed
				// twice in two is added twice.
				if (oneItem.equalsIgnoreCase(two[j]))
				{
					vector.addElement(oneItem);
				}
			}
		}
		
		String[] returnValue = new String[vector.size()];
		vector.copyInto(returnValue);
	
		return (returnValue);
	}
}
