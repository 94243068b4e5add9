package com.pelvaro.client.module.vd.clipboard;

import java.awt.datatransfer.Clipboard;

public class ClipboardEvent
{
	public final static int
    	ORIGIN_LOCAL = 1;

	private Clipboard clipboard;

	ClipboardEvent(Clipboard clipboard, int origin)
	{
		this.clipboard = clipboard;
    }

	public Clipboard getClipboard()
	{
		return clipboard;
	}
}
