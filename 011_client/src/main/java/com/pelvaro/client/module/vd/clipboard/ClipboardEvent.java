package com.pelvaro.client.module.vd.clipboard;

import java.awt.datatransfer.Clipboard;

public class ClipboardEvent {

	private Clipboard clipboard;
	
	ClipboardEvent(Clipboard source, int id)
	{
		clipboard = source;
	}

	public Clipboard getClipboard()
	{
		return clipboard;
	}
	
		
}
