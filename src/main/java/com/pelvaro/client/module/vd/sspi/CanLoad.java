package com.pelvaro.client.module.vd.sspi;

import com.pelvaro.client.module.ModuleFeature;

/** The logon channel loads where the JVM has the GSS-API that gives its security tokens. */
public class CanLoad extends ModuleFeature
{
	public boolean isAvailable()
	{
		try
		{
			Class.forName("org.ietf.jgss.GSSManager");
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		catch (LinkageError e)
		{
			return false;
		}
	}
}
