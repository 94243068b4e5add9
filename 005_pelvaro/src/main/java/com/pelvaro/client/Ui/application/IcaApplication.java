package com.pelvaro.client.Ui.application;

import com.pelvaro.client.Ui.IniReader;
import com.pelvaro.client.Ui.IniHandler;
import com.pelvaro.client.icaprofile.LightweightProfile;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.icaprofile.ProfileStore;
import com.pelvaro.client.icaprofile.ConfigFileSettings;
import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.ClientException;
import com.pelvaro.client.HexCodec;
import com.pelvaro.client.BuildInfo;
import com.pelvaro.client.Strings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Entry point of the client.  It parses the command line arguments,
 * loads ICA files and merges the different settings sources.  When
 * the program is started without arguments, it shows a
 * RunCommandFrame so the user can enter a command line.
 */
public final class IcaApplication
	implements DialogListener, IniHandler, ProfileStore
{
//
//  Constants
//
	private static final String LOG_PREFIX = "ICAApplication>     ";

	private static final char OPTION_PREFIX = '-';
	private static final char OPTION_SEPARATOR = ':';

//
//  Static data members
//
	/**
	 * The client version code.
	 */
	private static final int versionCode = BuildInfo.getVersionCode();
	
	
	/**
	 * Settings given as switches on the command line.
	 */
	private static LightweightProfile defaultSettings;
	
	/**
	 * Settings read from the configuration files.
	 */
	private static ConfigFileSettings fileSettings;

	/**
	 * Settings read from ICA files.  They are stored under the
	 * "user" key level.
	 */
	private static LightweightProfile userSettings;

	/**
	 * The reader of the ICA file that is currently being loaded.
	 * It is null when no ICA file is being read.
	 */
	private static IniReader icaParser;

	/**
	 * The handler that receives the sections and key/value pairs
	 * read from ICA files.
	 */
	private static IniHandler parserListener;

//
//  Instance data members
//
	/**
	 * The server given on the command line or found in the
	 * "ApplicationServers" section of an ICA file.
	 */
	private String initialServer;

	/**
	 * The lower-case form of the initial server, used to look up
	 * server-specific "user" settings.
	 */
	private String serverKey;

//
//  Instance data members.
//
	/**
	 * The source of the settings values.
	 */
	private ProfileStore settingsSource;

	/**
	 * If there are any command line arguments, they will be
	 * parsed into this object.  Any settings saved there will
	 * take precedence over file settings.
	 */
	private LightweightProfile commandLineSettings;

	/**
	 * Stored command line arguments.
	 */
	private String[] arguments;

	/**
	 * The remote target to launch: an initial program or a
	 * server address.
	 */
	private String launchTarget;

	/**
	 * The dialog that displays the client usage syntax.  This
	 * instance field will be non-null if it is displayed.
	 */
	private ApplicationDialog usageDialog;

	/**
	 * The error dialog.  This instance field will be non-null
	 * if it is displayed.
	 */
	private ApplicationDialog errorDialog;

	/**
	 * Set to true when the "guicmdline" switch was handled by
	 * showing a RunCommandFrame.
	 */
	private boolean commandLineHandled = false;

	/**
	 * True until the first full instance has been constructed.
	 * Later instances only parse their arguments into their own
	 * commandLineSettings.
	 */
	private static boolean firstRun = true;

	/**
	 * If this flag is set to true, no further RunCommandFrame
	 * is created.
	 */
	private static boolean guiLaunched = false;

	/**
	 * If this flag is turned off, the usage and "guicmdline"
	 * switches are not handled.
	 */
	private static boolean interactive = true;

//
//  Static methods
//
	/**
	 * This is a factory method.  It returns null if no ICA session
	 * should be run, or a valid object if an ICA session should be run.
	 *
	 * @param args A list of command line arguments, if any
	 */
	public static IcaApplication launch(String[] args)
	{
		IcaApplication icaApplication = null;

		// Without arguments the command frame is shown once, and null is returned so no session
		// starts.
		if (args.length == 0) {
			if (guiLaunched == false) {
				guiLaunched = true;
				// The quiet instance runs the first-run setup without showing dialogs and sets
				// guiLaunched, so later empty launches show no second frame.
				createQuiet(args);

				RunCommandFrame frame = new RunCommandFrame();
				frame.setVisible(true);
			}
		}
		else {
			icaApplication = new IcaApplication(args);
			// When a usage dialog or the command frame took the place of a launch, null is
			// returned.
			if (icaApplication.isCommandLineHandled() == true
				|| icaApplication.isUsageShowing() == true) {
				icaApplication = null;
			}
		}

		return icaApplication;
	}

	/**
	 * Creates an instance without handling the usage and "guicmdline"
	 * switches, and prevents further RunCommandFrames from being shown.
	 *
	 * @param args The arguments you want to process
	 */
	public static IcaApplication createQuiet(String[] args)
	{
		// Both flags are set before construction so handleCommandLine returns false and
		// runCommandLineGui cannot open a frame.
		guiLaunched = true;
		interactive = false;
		return new IcaApplication(args);
	}

//
//  Constructors
//
	/**
	 * This is the constructor that does all of the work.  It is private
	 * so an IcaApplication cannot be created directly.  For external
	 * calls, use the launch() method and the createQuiet() method,
	 * when necessary.
	 *
	 * @param args The arguments you want to process
	 */
	private IcaApplication(String[] args)
	{
		settingsSource = this;

		// After the first instance the shared static settings already exist, so later instances
		// only fill their own commandLineSettings.
		if (firstRun == false) {
			if (args.length == 0)
				return;
			commandLineSettings = new LightweightProfile();
			parserListener = this;
			parseArguments(args, commandLineSettings);

			// getString is used with "" as default, so launchTarget is never null here and the
			// null test below never fires.
			launchTarget = settingsSource.getString("initialprogram", "");
			// A leading "#" on the initial program is dropped, so "#notepad" becomes "notepad".
			if (launchTarget.startsWith("#")) {
				launchTarget = launchTarget.substring(1);
			}
			if (launchTarget == null || "".equals(launchTarget)) {
				launchTarget = (initialServer != null) ? initialServer
					: settingsSource.getString("address", "");
			}

			// The argument list is passed so runCommandLineGui can build the frame's command line.
			handleCommandLine(commandLineSettings, args);
			return;
		}

		//
		//  This is the first time this instance has been created.
		//
		defaultSettings = new LightweightProfile();
		userSettings = new LightweightProfile();
		fileSettings = new ConfigFileSettings();

		//
		//  ICA files read while parsing the arguments report
		//  their contents to this object.
		//
		parserListener = this;

		//
		//  Parse the switches into the default settings.
		//
		parseArguments(args, this.defaultSettings);

		//
		//  Parse the switches into the file settings.
		//
		parseArguments(args, this.fileSettings);

		//
		//  Handle the usage and "guicmdline" switches.
		//
		if (handleCommandLine(this, args))
			return;


		// If loading fails, firstRun stays true, so the next instance runs the full setup again.
		try {
			this.fileSettings.load();
		}
		catch (ClientException ce) {
			//
			//  The settings could not be loaded.  Display an
			//  error dialog.
			//
			String message = ce.getReason() + " "
				+ Strings.bundle.getString("ENG_BAD_FILE");
			this.errorDialog = createErrorDialog(message);
			this.errorDialog.setVisible(true);
			return;
		}

		// A server from the command line or from an ICA file wins over the "address" setting.
		if (initialServer != null) {
			launchTarget = initialServer;
		}
		else {
			launchTarget = getString("address", "");
		}

		firstRun = false;
	}

//
//  Private methods
//
	/**
	 * Shows the usage dialog or the command line frame if the
	 * matching switches are present.
	 *
	 * @param profile A settings object that holds the switches
	 * @param arguments A list of command line arguments, if any
	 * @return True if a switch was handled
	 */
	private boolean handleCommandLine(ProfileReader profile, String[] arguments)
	{
		// Quiet instances never show dialogs or frames for these switches.
		if (interactive == false) {
			return false;
		}

		if (profile.hasProperty("?")
			|| profile.hasProperty("help")
			|| profile.hasProperty("h")) {
			//
			//  Create a usage dialog and show it.
			//
			this.usageDialog = createUsageDialog();
			this.usageDialog.setVisible(true);
			return true;
		}
		// Display a graphical command line dialog.
		else if (profile.hasProperty("guicmdline")) {
			runCommandLineGui(arguments);
			commandLineHandled = true;
			// Marking the first run done means later instances only parse their own arguments.
			firstRun = false;
			return true;
		}

		return false;
	}


	/**
	 * This converts the arguments passed in to a form that can be
	 * received by a new RunCommandFrame instance.
	 *
	 * @param args The original argument list
	 */
	private void runCommandLineGui(String[] args)
	{
		// If a frame has already been created, exit now.
		if (guiLaunched)
			return;

		// Keep every argument except the "guicmdline" switch.
		Vector tokens = new Vector();

		String guicmdlineSwitch = "guicmdline";

		for (int i = 0; i < args.length; i++) {
			String arg = args[i].trim();
			// An argument is kept unless it is at least one character longer than "guicmdline"
			// and, after its first character, starts with it; so "-guicmdline" and "/GUICMDLINE:x"
			// are dropped and short tokens are kept.
			if (arg.length() < guicmdlineSwitch.length() + 1
				|| !arg.substring(1).trim().toLowerCase().startsWith(guicmdlineSwitch)) {
				tokens.addElement(args[i]);
			}
		}

		String[] cmdline;
		cmdline = new String[tokens.size()];
		tokens.copyInto(cmdline);

		guiLaunched = true;

		// Show the command line frame.
		new RunCommandFrame(cmdline).show();
	}

	
	/**
	 * This method returns true if a GUI command-line frame was created.
	 *
	 * @return True if the command line was handled
	 */
	private boolean isCommandLineHandled()
	{ return commandLineHandled; }

	
	/**
	 * Saves a reference to the command line arguments.
	 * @param args The command line arguments
	 */
	public void setArguments(String[] args)
	{ arguments = args; }

	
	/**
	 * This method returns an array containing the command line
	 * arguments, or null.
	 * @return Array of command line args or null;
	 */
	public String[] getArguments()
	{ return arguments; }

	
	/**
	 * This method returns true if the usage dialog is showing.
	 * @return True if the usage dialog is showing
	 */
	private boolean isUsageShowing()
	{
		if (usageDialog != null
			&& usageDialog.isShowing() == true) {
			return true;
		}

		return false;
	}


	/**
	 * This is a generic method to create and return a new error dialog.
	 * 
	 * @param message The text to be displayed
	 * @return The error dialog
	 */
	private final ApplicationDialog createErrorDialog(String message) {
		String title = Strings.bundle.getString("ENG_ERROR_TITLE");

		return new ApplicationDialog(this,
			ImageLoader.getDialogOwner(),
			true, title, message
			, 3
			, 1, 1);
	}

	
	/**
	 *  Load the contents of a .ICA file.  A missing file is ignored.
	 *
	 *  @param fileName The name of a file that will be read
	 */
	private static void loadIcaFile(String fileName) {
		try {
			InputStream in = new FileInputStream(fileName);
			icaParser = new IniReader(in);
			// The reader reports the sections and key/value pairs
			// to the parser listener.
			icaParser.parse(parserListener);
			// The reader is cleared so onKeyValue ignores calls from any other reader. If parse
			// throws, icaParser stays set; the stream is never closed.
			icaParser = null;
		}
		catch (FileNotFoundException fnfe) {
			// A missing file is ignored and no settings are changed.
			return;
		}
	}

	
	/**
	 * Sets the initial server and its lower-case lookup key.
	 *
	 * @param server The new server name to use
	 */
	private void setServer(String server)
	{
		this.initialServer = server;
		// The key is lower case so server-specific lookups do not depend on the case typed.
		this.serverKey = server.toLowerCase();
	}


	/**
	 * This is a generic method to create and return a new usage dialog.
	 * 
	 * @return The usage dialog
	 */
	private final ApplicationDialog createUsageDialog() {
		String title = Strings.bundle.getString("ENG_USAGE_TITLE");
		String usage = Strings.bundle.getString("ENG_USAGE_TEXT");

		return new ApplicationDialog(this,
			ImageLoader.getDialogOwner(),
			true, title, usage
			, 2
			, 1, 1);
	}

//
//  Interface Methods
//
	/**
	 * Defined for the Settings parser.
	 *
	 * @param parser The object that is sending the event
	 * @param section The section name containing the upcoming key/value
	 */
	public void onSection(IniReader parser, String section) {}


	/**
	 * Defined for the Settings parser.
	 *
	 * @param parser The object that is sending the event
	 * @param section The section name containing the key/value
	 * @param key The property name that is being read
	 * @param value The property value that is being read
	 */
	public void onKeyValue(IniReader parser, String section, String key, String value) {
		// Set up the local objects for handling icaParser output.
		String keyLevel = null;
		LightweightProfile profile = null;

		//
		//  Only values read from the current ICA file are stored.
		//
		if (parser == icaParser) {
			profile = userSettings;
			keyLevel = "user";

			//
			//  A key in the "ApplicationServers" section names
			//  the initial server.
			//
			if ("ApplicationServers".equalsIgnoreCase(section)) {
				// Each key in the section replaces the server, so the last one read wins.
				initialServer = key;
				serverKey = key.toLowerCase();
			}
			//
			//  The password is stored encoded and has to be decoded.
			//
			else if ("password".equalsIgnoreCase(key)) {
				// Only a key named password outside the ApplicationServers section is decoded
				// before storing.
				value = HexCodec.decodeXorHex(value);
			}
		}

		if (profile != null && keyLevel != null)
		{
			profile.setProperty(keyLevel, section, key, value, false);
		}
	}


	/**
	 * This is defined by the DialogListener interface.
	 *
	 * @param object The object (a dialog) that is signaling the event
	 * @param event The event code sent by the dialog
	 */
	public void dialogUpdate(Object object, int event) {
		//
		//  If the dialog is the error dialog, remove it.
		//
		if (object == this.errorDialog) {
			// The dialog is removed only for events with a bit of the 0x11 mask set; other event
			// codes leave it open.
			if ((event & 0x11) != 0) {
				this.errorDialog.dispose();
				this.errorDialog = null;
			}
		}
		//
		//  If the dialog is the usage dialog, remove it.
		//
		else if (object == this.usageDialog) {
			if ((event & 0x11) != 0) {
				this.usageDialog.dispose();
				this.usageDialog = null;
			}
		}
	}

//
//  Methods for launch target
//
	/**
	 * Get the launchTarget value.
	 * 
	 * @return Returns the launchTarget.
	 */
	public String getLaunchTarget() {
		return launchTarget;
	}


	/*
	 * Parses the arguments from command line and set as property to the
	 * profile
	 */
	private void parseArguments(String[] args, LightweightProfile cmd) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i].trim();
			if(arg.length() == 0)
			{continue;}
			
			// Arguments starting with '-' are options, names ending in ".ica" in any case are
			// files, and anything else becomes the server.
			if (arg.charAt(0) == OPTION_PREFIX) {				
				parseOption(arg, cmd);
			} else if (arg.toLowerCase().endsWith(".ica")) {
				loadIcaFile(arg);
			} else {
				setServer(arg);				
			}
		}
	}


	/**
	 * Parse the arguments in one option.
	 * @param arg one argument
	 * @param cmd profile that stores the arguments as property
	 */
	public void parseOption(String arg, LightweightProfile cmd)
	{
		if(arg == null)	{return;}
		
		arg = arg.trim();
		String key = null;
		String value = null;
		
	    //minimum option length is 2. "-e"
		if(arg.length() < 2) {return ;}
	    //the first character is option prefix '-'
	    arg = arg.substring(1).trim();
	    int iSeperator = arg.indexOf(OPTION_SEPARATOR);
	    // An option such as "-:x" with no name is ignored.
	    if(iSeperator == 0) { return; } //invalid option
	    else if(iSeperator == -1) { // no value, only has the key
	    	// Without a separator the key keeps its case; with one it is lower-cased, so "-Help"
	    	// is stored as "Help" but "-Help:1" as "help".
	    	key = arg;
	    	value = "";
	    } else { //has key and value, that is name:value
	    	key = arg.substring(0, iSeperator).trim().toLowerCase();
	    	if(iSeperator != arg.length() -1) {
	    		//has value as "value" in "name:value"
	    		value = arg.substring(iSeperator + 1).trim();
	    	}else{
	    		//has no value as the last character is ':'
	    		value = "";
	    	}
	    }
	    
	    //set the value
	    cmd.setProperty(key, value);				
	}


	public void clear()
	{
		fileSettings.clear();
	}


	public void setProperty(String key, String value)
    {
        fileSettings.setProperty(key, value);
    }


	public void setProperty(String keyLevel, String group,
        String key, String value, boolean preferCommonSetting)
    {
		fileSettings.setProperty(keyLevel, group, key, value, preferCommonSetting);
    }


	public void removeProperty(String key)
	{
		fileSettings.removeProperty(key);
	}


	public void removeProperty(String keyLevel, String group, String key,
        boolean preferCommonSetting)
    {
        fileSettings.removeProperty(keyLevel, group, key, preferCommonSetting);
    }


	public String getRawValue(String group, String key)
	{
		return fileSettings.getRawValue(group, key);
	}


	public void removeSection(String sectionName)
	{
		fileSettings.removeSection(sectionName);
	}


	public OutputStream openOutput(String fileName) 
	{ 
		return fileSettings.openOutput(fileName); 
	}


	public InputStream openInput(String fileName)
	{ 
		return fileSettings.openInput(fileName); 
	}


	/**
	 * Returns the distinct keys of all settings sources, or null
	 * if there are none.
	 */
	public String[] getKeys(String keyLevel, String group)
	{
		String[] defaultSourceKeys = defaultSettings.getKeys(keyLevel, group);
		String[] userSourceKeys = userSettings.getKeys(keyLevel, group);
		String[] fileSourceKeys = fileSettings.getKeys(keyLevel, group);

		// With commandLineSettings set, an empty Vector may follow, and null is still returned
		// below.
		if(defaultSourceKeys == null
			&& userSourceKeys == null 
			&& fileSourceKeys == null
			&& commandLineSettings == null) {
			return null;
		}
		
		Vector keys = new Vector();
		
		//first, add all keys from default profile. The order of the
		//keys should be the same as their appearance order in profile
		if(defaultSourceKeys != null) {
			for(int i = 0; i < defaultSourceKeys.length; ++i){
				String key = defaultSourceKeys[i];			
				if(!keys.contains(key))
				{keys.addElement(key);}
			}
		}
		
		//then, add those keys from command line that are not in the keys
		if(commandLineSettings != null) {
			String[] commandSourceKeys = commandLineSettings.getKeys(keyLevel, group);
			for(int i = 0; commandSourceKeys != null && i < commandSourceKeys.length; ++i){
				String key = commandSourceKeys[i];			
				if(!keys.contains(key))
				{keys.addElement(key);}
			}
		}
		
		//then, add those keys from the user profile
		if(userSourceKeys != null) {
			for(int i = 0; i < userSourceKeys.length; ++i){
				String key = userSourceKeys[i];			
				if(!keys.contains(key))
				{keys.addElement(key);}
			}
		}
		
		//then, add those keys from the file settings
		if(fileSourceKeys != null) {
			for(int i = 0; i < fileSourceKeys.length; ++i){
				String key = fileSourceKeys[i];			
				if(!keys.contains(key))
				{keys.addElement(key);}
			}
		}
		
		String[] keysDistinct;
		if(keys.size() == 0)
		{keysDistinct = null;}
		else {
			keysDistinct = new String[keys.size()];
			keys.copyInto(keysDistinct);
		}
		
		return keysDistinct;
	}


	public boolean hasProperty(String name)
	{
		// Command line and default settings are checked first; the server-specific user level is
		// consulted only when a server is known.
		boolean found = (commandLineSettings != null && commandLineSettings.hasProperty(name)) 
			|| defaultSettings.hasProperty(name);
		if(!found && serverKey != null){
			found = userSettings.hasProperty("user", serverKey, name)
				|| fileSettings.hasProperty("user", serverKey, name);
		}
		
		return found;
	}


	public boolean hasProperty(String keyLevel, String group, String key)
	{
		return (commandLineSettings != null && commandLineSettings.hasProperty(keyLevel, group, key))
			|| defaultSettings.hasProperty(keyLevel, group, key)
			|| userSettings.hasProperty(keyLevel, group, key)
			|| fileSettings.hasProperty(keyLevel, group, key);
	}


	public String getString(String name, String delimiter)
	{
		// The delimiter is the default value, and the reference test at the loop end relies on it
		// being the same object when nothing was found.
		String strValue = delimiter;
		if(commandLineSettings != null) {
			String newValue = commandLineSettings.getString(name, null);
			if(newValue != null)
			{strValue = newValue;}
		}
		
		ProfileReader[] source = new ProfileReader[] { defaultSettings,
		userSettings, fileSettings,};
		
		for(int i = 0; i < source.length; ++i){
			if(source[i] == null) { continue;}			
			// A server-specific value in the current source wins over that source's general
			// values.
			if(serverKey != null) {
				String newValue = source[i].getString("user." + serverKey
					+ "." + name, null);
				if(newValue != null) { strValue = newValue;}
			}
			// Any value already found, including one from the command line, is returned before the
			// next lookup; with the default unchanged the search goes on.
			if(strValue != delimiter) { return strValue;}
			
			// The "Common Default Information" section of the user level is tried before the plain
			// key.
			String newValue = source[i].getString("user"
				, "Common Default Information", name, null);
			if(newValue != null)
			{strValue = newValue;}
			else {
				newValue = source[i].getString(name, null);
				if(newValue != null)
				{strValue = newValue;}
			}
		}
			
		return strValue;
	}


	public String getString(String keyLevel, String section,
        String key, String delimiter)
    {
		String newValue;
		
		if(commandLineSettings != null)
		{
			newValue = commandLineSettings.getString(keyLevel, section, key, null);
			if(newValue != null)
			{return newValue;}
		}

		newValue = defaultSettings.getString(keyLevel, section, key, null);
		if(newValue != null) { return newValue;}

		newValue = userSettings.getString(keyLevel, section, key, null);
		if(newValue != null) { return newValue;}

		// The file settings are last and supply the delimiter when nothing is found.
		return fileSettings.getString(keyLevel, section, key, delimiter);
	}


	public long getLong(String key, int radix, long defaultValue)
	{
		long value = defaultValue;
		String strValue = getString(key, null);
		if(strValue != null)
		{ value = ImageLoader.parseLong(strValue, radix, defaultValue); }
		
		return value;
	}


	public long getLong(String keyLevel, String section,
        String key, int radix, long defaultValue)
    {
		long value = defaultValue;
		String strValue = getString(keyLevel, section, key, null);
		if(strValue != null)
		{ value = ImageLoader.parseLong(strValue, radix, defaultValue); }
		
		return value;}


	public int getInt(String key, int radix, int defaultValue)
	{
		// The long is cast to int, so values outside the int range wrap around.
		return (int)getLong(key, radix, defaultValue);
	}


	public int getInt(String keyLevel, String section,
        String key, int radix, int defaultValue)
    {
		return (int)getLong(keyLevel, section, key, radix, defaultValue);
	}


	public boolean getBoolean(String key, boolean defaultValue)
	{
		boolean value = defaultValue;
		String strValue = getString(key, null);
		if(strValue != null)
		{ value = ImageLoader.parseBoolean(strValue, defaultValue); }
		
		return value;
	}


	public boolean getBoolean(String keyLevel,
        String section, String key, boolean defaultValue)
    {
		boolean value = defaultValue;
		String strValue = getString(keyLevel, section, key, null);
		if(strValue != null)
		{ value = ImageLoader.parseBoolean(strValue, defaultValue); }
		
		return value;}
}
