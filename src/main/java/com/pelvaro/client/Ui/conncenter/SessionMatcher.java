package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.browse.BrowserFactory;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.pd.encrypt.EncryptionSelector;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.util.SmallIntegers;

public class SessionMatcher implements ConfigurableItem, SmallIntegers, ClientConstants
{
	/**
	 * A session is reused for a profile only when every test passes. An explicit sharing key
	 * decides alone; otherwise neighborhood, color depth, user and encryption must all agree. Any
	 * SessionException means no match.
	 */
	public boolean matches( SessionManager session, IcaProfileReader profile )
	{
		try
		{
			if (session.getSessionState() == 3 && isPublishedApp( profile )
				&& sharingEnabled( session, profile ) && session.isSessionActive()
				&& matchesSsl( session, profile ))
			{
				Boolean sharingResult = matchesSharingKey( session, profile );

				// If this is non-null, we are done with the tests.
				if (sharingResult != null)
					return sharingResult.booleanValue();
				else
					return matchesNeighborhood( session, profile )
						&& colorDepthOk( session, profile )
						&& matchesUser( session, profile )
						&& matchesEncryption( session, profile );
			}
			else
				return false;
		}
		catch (SessionException e)
		{
			return false;
		}
	}

	/**
	 * When either side lacks a neighborhood name, the browser address lists are compared instead.
	 */
	private boolean matchesNeighborhood( SessionManager session, IcaProfileReader profile )
	{
		String sessionNeighborhood = session.getNeighborhoodName();
		String neighborhood = profile.getString( "NeighborhoodName", null );
		boolean result;

		if (sessionNeighborhood != null && neighborhood != null)
		{
			result = sessionNeighborhood.equals( neighborhood );
		}
		else
			result = matchesServerList( session, profile );

		return result;
	}

	/**
	 * Lists must have equal length and match position by position; null entries compare as empty,
	 * so null equals "". Order matters: {a,b} does not match {b,a}.
	 */
	private boolean matchesServerList( SessionManager session, IcaProfileReader profile )
	{
		String[] addrFromSession = session.getBrowserAddresses();
		String[] addrFromProfile = BrowserFactory.readBrowserAddresses( profile );

		if (addrFromSession != null && addrFromProfile != null
				&& addrFromSession.length == addrFromProfile.length)
		{
			for (int i = 0; i < addrFromSession.length; i++)
			{
				String a = addrFromSession[i] == null ? "" : addrFromSession[i];
				String b = addrFromProfile[i] == null ? "" : addrFromProfile[i];

				if (!a.equals( b ))
					return false;
			}

			return true;
		}
		else
			return false;
	}

	/**
	 * Maps the profile's DesiredColor value to bits per pixel: 4 gives 16, 8 gives 24, anything
	 * else 8. The session matches when its depth is at or below that, e.g. session 16 with
	 * DesiredColor 8 passes.
	 */
	private boolean colorDepthOk( SessionManager session, IcaProfileReader profile )
		throws SessionException
	{
		int sessionDepth = session.getColorDepth();
		int desiredDepth;

		switch (profile.getInt( "DesiredColor", 10, 2 ))
		{
		case 4:
			desiredDepth = 16;
			break;

		case 8:
			desiredDepth = 24;
			break;

		default:
			desiredDepth = 8;
			break;
		}

		return sessionDepth <= desiredDepth;
	}

	/**
	 * A domain starting with a backslash matches any session.
	 */
	private boolean matchesUser( SessionManager session, IcaProfileReader profile )
		throws SessionException
	{
		String userName = session.getUserName();
		String domainName = session.getDomainName();

		String profileUser = profile.getString( "username", null );
		String profileDomain = profile.getString( "domain", null );

		// A domain prefixed with a backslash always matches.
		if (profileDomain != null && profileDomain.startsWith( "\\" ))
			return true;

		String strippedUser = null;
		if (profileUser != null)
		{
			// Strip user's domain portion from name, check both.
			int delim = profileUser.indexOf( '@' );
			if (delim != -1)
				strippedUser = profileUser.substring( 0, delim );
		}

		// Rejects when the full name differs and, if it has an '@', so does the part before it.
		if (profileUser != null && !profileUser.equals( userName )
			&& (strippedUser == null || !strippedUser.equals( userName )))
			return false;

		// The domain is compared only when the profile user has no '@' part.
		if (strippedUser == null && profileDomain != null
			&& !profileDomain.equals( domainName ))
			return false;

		return true;
	}

	private boolean matchesEncryption( SessionManager session,
						 IcaProfileReader profile )
	{
		return EncryptionSelector.getEncryptionLevel( profile )
			   == session.getEncryptionLevel();
	}

	/**
	 * Published applications are marked by an InitialProgram starting with '#'; a missing entry is
	 * not one.
	 */
	private boolean isPublishedApp( IcaProfileReader profile )
	{
		String app = profile.getString( "InitialProgram", null );
		return app == null ? false : app.startsWith( "#" );
	}

	private boolean sharingEnabled( SessionManager session,
								    IcaProfileReader profile )
	{
		// A missing entry leaves sharing enabled; true disables it.
		Boolean inProfile = profile.findBoolean( "TWIDisableSessionSharing" );

		boolean p;
		if (inProfile == null)
			p = true;
		else
			p = !inProfile.booleanValue();

		return session.isSessionSharingEnabled() && p;
	}

	private boolean matchesSsl( SessionManager session, IcaProfileReader profile )
		throws SessionException
	{
		// The per-profile setting wins; the user WFClient section is the fallback, and absence in
		// both means false.
		Boolean inProfile = profile.findBoolean( "SSLEnable" );
		if (inProfile == null)
			inProfile = profile.findBooleanInSection( "user", "WFClient", "SSLEnable" );

		boolean a = inProfile == null ? false : inProfile.booleanValue();
		boolean b = session.isActive();

		return a == b;
	}

	/**
	 * Tests whether the connection profile and the active session agree about
	 * session sharing suitability.
	 *
	 * @param session Session to interrogate
	 * @param profile Profile to interrogate
	 * @return If the profile contains no SessionSharingKey, null is returned
	 * 			to denote that the state is inconclusive. If "Off" is specified as the key,
	 * 			then the method returns false. Otherwise the method
	 * 			returns true only if the key equals the current session's.
	 */
	private Boolean matchesSharingKey( SessionManager session, IcaProfileReader profile )
	{
		String key = profile.getString( "SessionSharingKey", null );

		// Nothing in profile => not conclusive
		if (key == null)
			return null;

		// Key specified in profile, but sharing was turned off.
		if (key.equalsIgnoreCase( "Off" ))
			return Boolean.FALSE;

		// Explicit key, must match the session's
		boolean succ = key.equals( session.getSessionSharingKey() );
		return Boolean.valueOf( succ );
	}
}
