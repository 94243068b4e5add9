package com.pelvaro.client.module.vd.clipboard;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

public final class ClipboardObserver extends Thread
{

	private static Vector observers = new Vector();
	private static Clipboard systemClipboard = null;
	private static String lastSent = null;
	private static String newClipboardStr = null;
	private static Transferable ts = null;
	private static volatile ClipboardObserver instance = null;

	static final Object clipboardLock = new Object();

	static synchronized Clipboard getSystemClipboard2()
	{
		if(systemClipboard == null)
		{
			try
			{
				systemClipboard = Toolkit.getDefaultToolkit()
						.getSystemClipboard();
			}
			catch(RuntimeException re)
			{
			}
		}

		return systemClipboard;
	}

	private ClipboardObserver()
	{
		super("ClipboardObserver");
	}
	
	public static void addObserver(ClipboardListener cl)
	{
		synchronized(observers)
		{
			if(!observers.contains(cl))
			{
				observers.addElement(cl);
				cl.onClipboardChanged(new ClipboardEvent(systemClipboard,1));
			}
			
			if(instance == null || !instance.isAlive())
			{
				instance = new ClipboardObserver();
				instance.start();
			}
		}
	}
	
	public static void removeObserver(ClipboardListener cl)
	{
		synchronized(observers)
		{

			observers.removeElement(cl);

			if(observers.isEmpty())
				instance = null;
		}
	}
	
	public final void run()
	{
		// Check the clipboard once every second until the observer is stopped
		while(instance != null)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException e2)
			{
			}

			try
			{
				ts = systemClipboard.getContents(this);
			}
			catch(NullPointerException npe)
			{
			}
			catch(OutOfMemoryError oome)
			{
			}
			catch(IllegalStateException ise)
			{
				continue;
			}
			
			if(ts != null)
			{
				String clipboardStr = null;
				try
				{
					synchronized(clipboardLock)
					{
						clipboardStr = (String) ts
								.getTransferData(DataFlavor.stringFlavor);
					}
				}
				catch(UnsupportedFlavorException ufe)
				{
				}
				catch(IOException io)
				{
				}
				catch(ClassCastException ce)
				{
				}

				if(clipboardStr != null)
					newClipboardStr = clipboardStr;
				else
					newClipboardStr = "";
			}
			else
			{
				newClipboardStr = "";
			}

			// Notify the listeners when the clipboard text changed
			if(!newClipboardStr.equals(lastSent))
			{
				ClipboardEvent ce = new ClipboardEvent(systemClipboard,1);
				synchronized(observers)
				{
					int nObs = observers.size();
					for(int i = 0; i < nObs; ++i)
						((ClipboardListener) observers.elementAt(i))
								.onClipboardChanged(ce);
				}
				lastSent = newClipboardStr;
			}
		}

	}

}
