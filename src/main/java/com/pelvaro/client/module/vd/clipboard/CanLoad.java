package com.pelvaro.client.module.vd.clipboard;

import com.pelvaro.client.module.ModuleFeature;

public class CanLoad
 extends ModuleFeature
{
	public boolean isAvailable()
	{
		try
		{
			Class.forName("com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver");
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		catch (ClassFormatError e)
		{
			return false;
		}
	}
}
