package com.pelvaro.client.icaprofile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.ConnectionSettings;
import com.pelvaro.client.LocaleResources;
import com.pelvaro.client.ProxyUtils;
import com.pelvaro.client.util.PasswordCodec;

import netscape.security.PrivilegeManager;

public class ProfileData extends LightweightICAProfile implements ProfileHandler
{
	protected static ResourceBundle bundle = null;

	public ProfileData()
	{
		if (bundle == null)
            bundle = LocaleResources.engineStrings;
	}

	private final IniFile iniFile = new IniFile();

	/**
	 * Each row holds the section name, the profile key whose value can override the file name, and
	 * the default file name. loadAll and saveAll work through the rows in this order.
	 */
	private static final String[][] sections2 = {
		{ IcaProfile.SECTION_USER, "iniappsrv", "appsrv.ini" },
		{ IcaProfile.SECTION_SYSTEM, "iniwfclient", "wfclient.ini" },
		{ IcaProfile.SECTION_GLOBAL, "inimodule", "module.ini" },
		{ IcaProfile.SECTION_CLIENT, "iniclient", "wfcname.ini" },
		{ IcaProfile.SECTION_UI, "iniui", "uistate.ini" } };

	private final static String VENDOR_DIR = "Citrix";
	private final static String HIDDEN_DIR = ".citrix";
	private final static String INI_DIR_KEY = "inidir";

	/**
	 * Shared by all instances. Once dirResolved is set, a null result is cached as well. Only
	 * setting "inidir" through setValue clears it.
	 */
	private static File cachedDir = null;
	private static boolean dirResolved = false;

	// figure out the pathname to the .ini directory
	public static final File getIniDirectory(String defaultDir)
	{
		// already resolved :-)
		if (dirResolved)
			return cachedDir;

		boolean hasDir = false;
		File f = null;

		try
		{
			// When reads are blocked, hasDir is set so that every lookup below is skipped and the
			// result is null.
			if (ConnectionSettings.isReadBlocked())
			{
				hasDir = true;
			}
			else if (ClientFlags.needsPrivilegeEnable())
			{
				PrivilegeManager.enablePrivilege("UniversalFileRead");
			}

			// have preferences?
			if (!hasDir && defaultDir != null)
			{
				hasDir = true;
				// An empty "inidir" still sets hasDir. It yields null with no fallback to "Ini" or
				// the home folder.
				if (!defaultDir.equals(""))
				{
					// create it eventually
					f = new File(defaultDir);
					// Parsed as (missing and not created) or not a directory. An existing plain
					// file is rejected, and so is a failed mkdirs.
					if (!f.exists() && !createDirectory(f, true) || !f.isDirectory())
					{
						Object[] args = { f };
						System.err.println(MessageFormat.format(bundle.getString(
							"PROFILE_NO_DIR"), args));
						f = null;
					}
				}
			}

			// have Ini directory in current folder?
			if (!hasDir)
			{
				try
				{
					// most likely a security exception here
					f = new File("Ini");
					// make sure it is a directory
					if (f.exists() && f.isDirectory())
					{
						hasDir = true;
					}
					else
					{
						f = null;
					}
				}
				catch (SecurityException e)
				{
					f = null;
				}
			}

			// an overridden ini directory skips the home folder
			if ( ConnectionSettings.isIniDirectoryOverridden() )
			{ 
				hasDir = true;
			}
				
			// prepare $HOME/.citrix aka $HOME/Citrix
			if (!hasDir)
			{
				try
				{
					// most likely a security exception here
					if (ClientFlags.needsPrivilegeEnable())
						PrivilegeManager.enablePrivilege("UniversalPropertyRead");

					String homeDir = System.getProperty("user.home");
					// A '/' separator gives the hidden ".citrix"; any other separator gives
					// "Citrix".
					String topdir = '/' == File.separatorChar ? HIDDEN_DIR : VENDOR_DIR;

					File parent = new File(homeDir);
					if (parent.exists())
					{
						f = new File(homeDir, topdir);
						if (f.exists() && f.isDirectory())
						{
							hasDir = true;
						}
						else
						{
							// create if missing
							hasDir = createDirectory(f, false);
						}
						if (!hasDir)
						{
							f = null;
						}
					}
				}
				catch (RuntimeException e)
				{
					f = null;
				}
			}
		}
		catch (RuntimeException e)
		{
			f = null;
		}

		// cache it
		dirResolved = true;
		return cachedDir = f;
	}

	/* create a new directory
	 * returns true if it was successful
	 */
	private static boolean createDirectory(File f, boolean evenparents)
	{
		try
		{
			boolean r = false;
			if (!ConnectionSettings.isWriteBlocked())
			{
				if (ClientFlags.needsPrivilegeEnable())
					PrivilegeManager.enablePrivilege("UniversalFileAccess");

				r = evenparents ? f.mkdirs() : f.mkdir();
			}
			return r;
		}
		catch (RuntimeException e)
		{
		}
		return false;
	}

	/*
	 * Resolve IO file for given section; null if no ini directory is available
	 */
	private File resolveFile(String section)
	{
		String file = null;
		// known files or alias file names in user's .ini folder
		for (int index = 0; index < sections2.length; index++)
		{
			String[] sec = sections2[index];
			if (section.equalsIgnoreCase(sec[0]))
			{
				// The override key may name another file. An absolute path is used as it stands.
				file = getString(sec[1], sec[2]);
				break;
			}
		}
		// Only a section name missing from sections2 reaches here.
		if (file == null)
			throw new IllegalArgumentException();

		File f = new File(file);
		if (!f.isAbsolute())
		{
			// resolve critical part first
			File dataDir = getIniDirectory(getString(INI_DIR_KEY, null));
			if (dataDir != null)
			{
				f = new File(dataDir, file);
			}
			else
			{
				f = null;
			}
		}
		return f;
	}

	/*
	 * Load all known sections; throws a checked ProfileException in case an
	 * .ini file cannot be read
	 */
	public void loadAll() throws ProfileException
	{
		for (int index = 0; index < sections2.length; index++)
		{
			load(sections2[index][0]);
		}
	}

	/* load a given section */
	public void load(String section) throws ProfileException
	{
		// Resolved before the read-block check, so an unknown section throws even when reading is
		// blocked.
		File f = resolveFile(section);

		if (ConnectionSettings.isReadBlocked())
		{
			return;
		}
		else if (ClientFlags.needsPrivilegeEnable())
		{
			PrivilegeManager.enablePrivilege("UniversalFileRead");
		}
		try
		{
			// A missing file, or no ini directory, loads nothing and is not an error.
			if (f == null || !f.exists())
			{
				// on first use
				return;
			}
			FileInputStream fis = new FileInputStream(f);
			IniReader reader = new IniReader(fis);

			// onValue reads currentSection during parse. The lock keeps concurrent loads from
			// mixing up section names.
			synchronized (this)
			{
				currentSection = section;
				reader.parse(this);
			}
			fis.close();
		}
		catch (IOException e)
		{
			throw new ProfileException(f.toString());
		}
	}

	private String currentSection;

	/* called by IniReader */
	public void onSection(IniReader reader, String section)
	{}

	/* called by IniReader */
	public void onValue(IniReader reader, String section, String key,
		String value)
	{
		// Stored passwords are decoded on load. store is false, so loading never queues a write to
		// iniFile.
		if (key.equalsIgnoreCase("password"))
        {
			value = PasswordCodec.decode(value);
        }
		// hash this into a user-data set
		putValue(currentSection, section, key, value, false);
	}

	public void saveAll()
	{
		// default: save all sections
		for (int i = 0; i < sections2.length; i++)
		{
			save(sections2[i][0]);
		}
	}

	/* save the given section */
	public void save(String section)
	{
		// Only sections that have entries in iniFile are written.
		if (!iniFile.hasSection(section))
		{
			return;
		}

		File f = resolveFile(section);
		if (f == null)
		{
			return;
		}
		if (ConnectionSettings.isWriteBlocked())
		{
			return;
		}

		if (ClientFlags.needsPrivilegeEnable())
		{
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
		}
		
		File link = null;
		BufferedReader br = null;
		PrintWriter wr = null;
		boolean saved = false;
		
		try
		{
			if (f.exists())
			{
				// FileWriter truncates f when it opens, so the existing content is read through
				// the file returned here. A null result skips the save, and that file is deleted
				// in finally once the save succeeded, or else renamed back.
				link = ProxyUtils.resolveTarget(f);
				if (link == null)
				{
					return;
				}
				br = new BufferedReader(new FileReader(link));
			}
			else
			{
				// A new file is merged against empty input.
				br = new BufferedReader(new StringReader(""));
			}
			wr = new PrintWriter(new BufferedWriter(new FileWriter(f)));
			iniFile.mergeSection(section, br, wr);
			saved = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (br != null) br.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (wr != null)
			{
				wr.close();
				saved = saved && !wr.checkError();
			}
			if (link != null && link.exists())
			{
				if (saved)
				{
					link.delete();
				}
				else
				{
					f.delete();
					link.renameTo(f);
				}
			}
		}
		
	}

	/**
	 * Store a value; if store is set, the value is also written to the ini
	 * file, with passwords encoded.
	 * 
	 * @param section the section to store in
	 * @param key the key to store in
	 * @param name the name of the value
	 * @param value the value
	 * @param store whether to write the value to the ini file too
	 */
	public final void putValue(String section, String key, String name,
		String value, boolean store)
	{
		super.putValue(section, key, name, value, false);
		if (store)
		{
			if (name.equalsIgnoreCase("password"))
            {
				value = PasswordCodec.encode(value);
            }
			else if (name.equalsIgnoreCase("obfuscatedpassword"))
				name = "password";
			else if (name.equalsIgnoreCase("clearpassword"))
			{
                value = PasswordCodec.encode(value);
				name = "password";
			}
			iniFile.putValue(section, key, name, value);
		}
	}

	public final void setValue(String name, String value)
	{
		// Forces getIniDirectory to resolve the directory again on its next call.
		if (INI_DIR_KEY.equalsIgnoreCase(name))
			dirResolved = false;
		super.setValue(name, value);
	}

	public void removeValue(String section, String key, String name,
		boolean store)
	{
		if (section == null || key == null || name == null)
			return;
		super.removeValue(section, key, name, false);
		if (store)
		{
			iniFile.removeValue(section, key, name);
		}
	}

	public void removeKey(String key)
	{
		super.removeKey(key);
	}

	/**
	 * generate a random identifier and and assure it is unique
	 * @param section
	 * @param key
	 * @return the new identifier without addition, or null
	 */
	public String getText(String section, String key)
	{
		if (ConnectionSettings.isWriteBlocked())
		{
			return null;
		}

		if (ClientFlags.needsPrivilegeEnable())
		{
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
		}

		File base = getIniDirectory(getString(INI_DIR_KEY, null));
		if (base == null)
			return null;
		String dir = base.getPath();

		// Candidates are the low 24 bits in unpadded hex. For example, 0x1A2B3C4D gives "2b3c4d"
		// and 0x0F gives "f". The seed counts up until the name is used neither by a ".ser" file
		// nor by any listed value.
		int seed = (int) System.currentTimeMillis();
		for (;;)
		{
			// get next value
			String value = Integer.toHexString(seed++ & 0xFFFFFF);
			// already used by a serial file?
			if (new File(dir, value + SER_EXT).exists())
				continue;
			// standalone or truely unique in ini setting?
			if (section == null || key == null)
				return value;

			// check if existing in array
			boolean foundDup = false;
			String[] list = getStringArray(section, key);
			if (list != null)
			{
				for (int j = 0; j < list.length; j++)
				{
					String cur = getStringWithDefault(section, key, list[j], "");
					if (value.equals(cur))
					{
						foundDup = true;
						break;
					}
				}
			}
			if (!foundDup)
				return value;
		}
	}

	private static final String SER_EXT = ".ser";

	private File serialFile(String name) throws IOException
	{
		if (name == null)
			throw new IllegalArgumentException();
		File base = getIniDirectory(getString(INI_DIR_KEY, null));
		if (base == null)
			throw new IOException();

		// For example, name "ab12" gives "<inidir>/ab12.ser".
		return new File(base.getPath(), name + SER_EXT);
	}

	public OutputStream openOutput(String name)
	{
		if (ConnectionSettings.isWriteBlocked())
		{
			return null;
		}
		if (ClientFlags.needsPrivilegeEnable())
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
		try
		{
			// Returns null when writes are blocked, when there is no ini directory, or when the
			// open fails.
			return new FileOutputStream(serialFile(name));
		}
		catch (IOException e)
		{
		}
		return null;
	}

	public InputStream openInput(String name)
	{
		if (ConnectionSettings.isReadBlocked())
		{
			return null;
		}
		if (ClientFlags.needsPrivilegeEnable())
			PrivilegeManager.enablePrivilege("UniversalFileRead");
		try
		{
			return new FileInputStream(serialFile(name));
		}
		catch (IOException e)
		{
		}
		return null;
	}

	public void clear(String name)
	{
		if (ConnectionSettings.isWriteBlocked())
		{
			return;
		}
		if (ClientFlags.needsPrivilegeEnable())
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
		try
		{
			serialFile(name).delete();
		}
		catch (Exception e)
		{}
	}

}
