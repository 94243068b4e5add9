/*
 * Holds a module's immutable metadata and fills a missing date from the build date.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.VersionInfo;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ModuleDescriptor
{
	public final int kind;
	public final int major;
	public final int minor;
	public final String name;
	/**
	 * A null-value means the class name is used.
	 */
	public final String fileName;
	public final String description;
	public final Date date;
	public final int flags;
	/**
	 * Filled from the last constructor argument; the shown callers pass ModuleBase.MODE_ASYNC
	 * here.
	 */
	public final int priority;

	public ModuleDescriptor(String name, int kind, int major, int minor, String fileName, String description,
			Date date, int flags, int priority)
	{
		this.name = name;
		this.kind = kind;
		this.major = major;
		this.minor = minor;
		this.fileName = fileName;
		this.description = description;
		this.date = date != null ? date : parseBuildDate();
		this.flags = flags;
		this.priority = priority;
	}

	/**
	 * Parses VersionInfo's build date with the month/day/year:hour:minute:second pattern. A
	 * zero-length string or a parse failure falls back to the current time, so date is never null.
	 */
	private static Date parseBuildDate()
	{
		Date buildDate = null;
		String verStr = VersionInfo.getBuildDate();
		if (verStr.length() != 0)
		{
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");
				buildDate = sdf.parse(verStr);
			}
			catch (ParseException pe) {
				// Not much we can do here.
			}
		}

		if (buildDate == null) {
			buildDate = new Date();
		}

		return buildDate;
	}
}
