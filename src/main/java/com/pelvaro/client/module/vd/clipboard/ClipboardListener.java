package com.pelvaro.client.module.vd.clipboard;

import java.util.EventListener;

public interface ClipboardListener extends EventListener
{
	void onClipboardChanged(ClipboardEvent e);
}
