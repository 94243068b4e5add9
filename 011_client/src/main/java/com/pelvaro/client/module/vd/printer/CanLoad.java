/*
 * Lets the module load unless CPMAllowed is turned off: the profile's own CPMAllowed wins, then
 * the user WFClient section's CPMAllowed, then true.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.module.DriverModule;

public class CanLoad extends DriverModule
{
	public CanLoad()
	{
	}

	
	public boolean canLoad(ProfileSettings ps)
	{
		return ps.getBoolean("CPMAllowed", ps.getBoolean("user", "WFClient", "CPMAllowed", true));
	}
}
