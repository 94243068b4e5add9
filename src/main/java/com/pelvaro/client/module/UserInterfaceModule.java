/*
 * Resource module whose path is the file part of the working-directory URL and which always
 * reports itself available.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import java.net.URL;

public class UserInterfaceModule extends ResourceModule
{
	private static final int UI_PRIORITY = 5;
	
	/**
	 * A null file name and date make the descriptor fall back to the class name and the build
	 * date.
	 */
	private static final ModuleDescriptor UI_DESCRIPTOR = new ModuleDescriptor("User Interface", 
			KIND_NONE, 1, UI_PRIORITY, null, null, null, 0, MODE_ASYNC);

	public UserInterfaceModule(IcaProfileReader properties) 
	{
		super(UI_DESCRIPTOR);
	}
	
	@Override
	public String getPath() {
		URL path = StringUtils.getWorkingDirUrl();
		return path != null ? path.getFile() : null;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

}
