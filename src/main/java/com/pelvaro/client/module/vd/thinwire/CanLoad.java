package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.module.ModuleFeature;

/**
 * Checks whether ThinwireVirtualDriver can be loaded on this platform.
 */
public class CanLoad extends ModuleFeature
{
	/**
	 * @see com.pelvaro.client.module.ModuleFeature#isAvailable()
	 */
	public boolean isAvailable()
	{
		try
		{
			// Loading the class by name only probes for it; any failure to find, access or parse
			// it reports the driver as unavailable.
			Class.forName("com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver");
			return true;
		}
		catch (Exception e)
		{
			/* ClassNotFoundException or SecurityException */
			
			return false;
		}
		catch (ClassFormatError cfe) 
		{
			return false;
		}
	}
}
