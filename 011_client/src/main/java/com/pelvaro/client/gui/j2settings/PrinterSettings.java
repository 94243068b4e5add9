/*
 * Holds one printer's settings as shown and edited in the printing table. The constructor splits
 * the stored location string into a type (file, LPR or Java printer) and its parts, and
 * getLocation rebuilds the unprefixed location from those parts. A left-aligned opaque JLabel
 * carries the name plus an icon and tooltip chosen from availability, type and the default flag;
 * setAvailable and setDefault redraw it, so later changes to those flags show through the same
 * label.
 */
package com.pelvaro.client.gui.j2settings;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import com.pelvaro.client.Bundles;
import com.pelvaro.client.ClientStrings;

class PrinterSettings
{
	public static final int TYPE_FILE  = 0;
	public static final int TYPE_LPR   = 1;
	public static final int TYPE_JAVA  = 2;

	public static final int MODE_NONE  = 0;
	public static final int MODE_PS    = 1;
	public static final int MODE_PCL4  = 2;

	private static final ImageIcon printerIcon = new ImageIcon(
		ClientStrings.loadImage("com/pelvaro/client/printer.gif"));

	private static final ImageIcon defaultPrinterIcon = new ImageIcon(
		ClientStrings.loadImage("com/pelvaro/client/printer_default.gif"));

	private static final ImageIcon autoIcon = new ImageIcon(
		ClientStrings.loadImage("com/pelvaro/client/printer_auto.gif"));

	private static final ImageIcon autoDefaultIcon = new ImageIcon(
		ClientStrings.loadImage("com/pelvaro/client/printer_auto_default.gif"));

	private static final ImageIcon unavailableIcon = new ImageIcon(
		ClientStrings.loadImage("com/pelvaro/client/printer_unavailable.gif"));

	/**
	 * Set from Bundles.defaultBundle by the first constructor call and shared afterwards;
	 * refreshIcon reads it, so it must be set before then.
	 */
	private static ResourceBundle bundle;

	private String name;
	private JLabel label;
	private String location;
	private String driver;
	private boolean isDefaultFlag;
	private boolean enabled;
	private boolean available;
	private boolean postScriptSupported;
	private int pclMode;
	private int type;
	private String filePath;
	private String lprServer;
	private String lprQueue;
	private String javaPrinterName;


	public PrinterSettings(String name, String dest, String driver, boolean isDefault, boolean enabled)
	{
		this.name = name;
		this.location = dest;
		this.driver = driver;
		this.isDefaultFlag = isDefault;
		this.enabled = enabled;
		// New settings start available with no PCL mode; loadValues overrides both for Java
		// printers.
		available = true;
		pclMode = MODE_NONE;

		label = new JLabel(name, SwingConstants.LEFT);
		label.setOpaque(true);

		if (bundle == null)
			bundle = Bundles.defaultBundle;

		// parseLocation must run before refreshIcon because the icon depends on the type it sets.
		parseLocation(dest);
		refreshIcon();
	}


	private void refreshIcon()
	{
		ImageIcon icon;
		String tip;

		// Unavailability outranks type and default, so an unavailable default printer shows only
		// the unavailable icon.
		if (!available)
		{
			icon = unavailableIcon;
			tip = bundle.getString("SP_PRINTING_AUTO_DETECTED_UNAVAILABLE");
		}
		else if (type == TYPE_JAVA)
		{
			icon = (isDefaultFlag) ? autoDefaultIcon : autoIcon;
			tip = bundle.getString("SP_PRINTING_AUTO_DETECTED");
		}
		else
		{
			icon = (isDefaultFlag) ? defaultPrinterIcon : printerIcon;
			tip = bundle.getString("SP_PRINTING_MANUALLY_CONFIGURED");
		}

		label.setIcon(icon);
		label.setToolTipText(tip);
	}


	private void parseLocation(String dest)
	{
		String prefix;

		// First look for "www#"-style prefix.
		int i = dest.indexOf('#');

		// dest must not be null; a location with no # goes straight to the colon test below.
		if (i < 0)
		{
			// File or LPR naked.
			prefix = null;
		}
		else
		{
			prefix = dest.substring(0, i);

			if ("javaprinter".equalsIgnoreCase(prefix))
			{
				type = TYPE_JAVA;
				this.javaPrinterName = dest.substring(i + 1);
				return;
			}
			else if ("file".equalsIgnoreCase(prefix))
			{
				// File printer.
				type = TYPE_FILE;
				this.filePath = dest.substring(i + 1);
				return;
			}
			else if ("lpr".equalsIgnoreCase(prefix))
			{
				dest = dest.substring(i + 1);
				i = dest.indexOf(':');
				type = TYPE_LPR;

				// An LPR location needs a colon with text after it; e.g. lpr#srv leaves server and
				// queue null, while lpr#srv:q gives server srv and queue q.
				if (i < 0 || i >= dest.length() - 1)
				{
					this.lprServer = null;
					this.lprQueue = null;
					return;
				}

				this.lprServer = dest.substring(0, i);
				this.lprQueue = dest.substring(i + 1);
				return;
			}
			else
			{
				// An unknown prefix is dropped and the rest is typed by the colon test.
				dest = dest.substring(i + 1);
			}
		}

		// Naked location: must be one or the other. We'll guess
		// based on whether a ':' separates server and queue.

		i = dest.indexOf(':');

		// A colon that is missing or last makes a file printer; e.g. host:queue gives LPR, while
		// out.prn or out: gives a file printer with that whole text as path.
		if (i < 0 || i >= dest.length() - 1)
		{
			type = TYPE_FILE;
			this.filePath = dest;
		}
		else
		{
			type = TYPE_LPR;
			this.lprServer = dest.substring(0, i);
			this.lprQueue = dest.substring(i + 1);
		}
	}


	public String getName()
	{
		return name;
	}


	public JLabel getLabel()
	{
		return label;
	}


	public int getType()
	{
		return type;
	}


	public String getFilePath()
	{
		return filePath;
	}


	public String getLocation()
	{
		String recall;

		switch (type)
		{
			case TYPE_FILE :
				recall = filePath;
				break;

			case TYPE_LPR :

				// Both null, as after an lpr# location without server and queue, gives an empty
				// string rather than null:null.
				if (lprServer == null && lprQueue == null)
					recall = "";

				else
					recall = new StringBuffer().append(lprServer).append(":").append(lprQueue).toString();

				break;

			case TYPE_JAVA :
				recall = javaPrinterName;
				break;

			default :
				recall = null;
				break;
		}

		return recall;
	}


	public String getLprServer()
	{
		return lprServer;
	}


	public String getLprQueue()
	{
		return lprQueue;
	}


	public String getJavaPrinterName()
	{
		return javaPrinterName;
	}


	public String getDriver()
	{
		return driver;
	}


	public int getPclMode()
	{
		return pclMode;
	}


	public boolean isAvailable()
	{
		return available;
	}


	public boolean isDefault()
	{
		return isDefaultFlag;
	}


	public boolean isEnabled()
	{
		return enabled;
	}


	public boolean isPostScriptSupported()
	{
		return postScriptSupported;
	}


	public void setAvailable(boolean available)
	{
		this.available = available;
		refreshIcon();
	}


	public void setDefault(boolean isDefault)
	{
		this.isDefaultFlag = isDefault;
		refreshIcon();
	}


	/**
	 * Unlike setAvailable and setDefault, this and setPclMode do not refresh the label, since the
	 * icon does not depend on them.
	 */
	public void setPostScriptSupported(boolean postScriptSupported)
	{
		this.postScriptSupported = postScriptSupported;
	}


	public void setPclMode(int pclMode)
	{
		this.pclMode = pclMode;
	}
}
