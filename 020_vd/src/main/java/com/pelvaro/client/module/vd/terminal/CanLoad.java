package com.pelvaro.client.module.vd.terminal;

public class CanLoad extends com.pelvaro.client.module.LoadCheck {

	public boolean canLoad() {
		try {
			Class.forName("com.pelvaro.client.module.vd.zl.ZLVirtualDriver");
			return true;
		}
		catch (Exception ex1) {
		}
		catch (ClassFormatError cfe) {
		}
		return false;
	}
}
