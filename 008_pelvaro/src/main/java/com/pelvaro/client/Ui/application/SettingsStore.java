package com.pelvaro.client.Ui.application;

import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.StringUtil;
import com.pelvaro.client.icaprofile.ConfigStore;
import com.pelvaro.client.icaprofile.IcaFileParser;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfile2;
import com.pelvaro.client.icaprofile.ParseListener;
import com.pelvaro.client.icaprofile.ProfileException;
import com.pelvaro.client.icaprofile.ProfileStore;
import com.pelvaro.client.util.PasswordCodec;
import com.pelvaro.client.widgets.MessageDialogs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * A very simple storage object for logical settings.
 * 
 * Each setting is a name with an associated value.
 * 
 * An instance of this class can be created from an array of strings,
 * such as the one input to a program's main() method.
 * 
 * Later, these settings are available by calling the lookupString()
 * method.
 * 
 * Command-line arguments are either unadorned arguments, which
 * are ICA file names or server names, or command-line switches
 * of the form
 *         -switch:value
 */
public final class SettingsStore 
        implements ParseListener, IcaProfile2
{
    /** This settings store is a simple strings-keyed storage container for settings.
     * One can be created from command-line arguments.
     */

    /////////////////////////////////////////////////////////////////
    // Constants

    private static final char OPTION_PREFIX   =    '-'; // prefix used to indicate an option name
  // (This implementation does not allow escaping
  //  of the VALUE_SEPARATOR character.)
    private static final char VALUE_SEPARATOR =    ':';
    
    
    // We store command line arguments, ICA file settings and settings read
    // from ICA files given on the command line in three separate stores.
	private static ProfileStore commandLineSettings;
	private static ConfigStore	fileSettings;
	private static ProfileStore userSettings;
	private static IcaFileParser currentFileProfile;
	private static ParseListener activeListener;

    private String appServer;			// The long server name, played with for case integrity
    private String appServerKey;		// The lowercase version of the above, used as a key into the settings
   

    ////////////////////////////////////////////////////////////////
    /**
     * Make a new store from the command line string array.
     */
    public static SettingsStore fromArgs(String[] args){
        return new SettingsStore(args);
    }

     /**
     * Make a new store from the command line string array.
     */
    public static SettingsStore fromArgsAlternate(String[] args)
    {
        return new SettingsStore(args);
    } 
    
    private SettingsStore (String[] args) {

 		// These stores are static, so creating another SettingsStore replaces the settings and the
 		// parse listener for every instance.
 		commandLineSettings = new ProfileStore();
 		userSettings = new ProfileStore();
 		fileSettings = new ConfigStore();
		activeListener = this;
		
		// The same arguments are parsed twice. Options go into both stores, and file names and
		// server names are handled on each pass.
		parseArguments(args, commandLineSettings);
		parseArguments(args, fileSettings);
		
		try {
			fileSettings.load();
		} catch (ProfileException eProfile) {
			Object[] vPeFill = {eProfile.getDetail()};
			String message = MessageFormat.format(LocaleStrings.engineStrings.getString("ENG_BAD_FILE"), vPeFill);
			
			MessageDialogs.showWarning(null, LocaleStrings.engineStrings.getString ("ENG_ERROR_TITLE"),
					message);
		}
    }



    /* 
     * Parses the specified ICA file; its values are stored in the
     * user settings through the active ParseListener.
    */
    private static void parseProfileFile(String filename) {
	    
		try {
			FileInputStream in = new FileInputStream (filename);
			BufferedInputStream bufIn = new BufferedInputStream(in);
			// The mark limit of 2047 bounds how far encoding detection may read before reset()
			// goes back to the start.
			bufIn.mark(2047);
			
			// Determine character encoding to use.
			String charset = IcaFileParser.detectEncoding(bufIn);
			bufIn.reset();
			
			// Read the data file.
           	currentFileProfile = new IcaFileParser(bufIn, charset);
			currentFileProfile.parse(activeListener);
			// This is not cleared if parse throws, so a later onFileValue call could still match
			// the old parser.
			currentFileProfile = null;
		}
		catch (FileNotFoundException ex) {}
		catch (IOException ex) {}
	
    }

	// Expects non-null input, sets up the internal separate lowercase version
    private void setAppServer(String arg)
	{
		appServer = arg;
		// appServerKey is the lowercase form and is used for lookups. Passing null here throws.
		appServerKey = arg.toLowerCase();
    }


    ///////////////////////////////////
    private static final String UI_SETTING_LETTER = "user";
    ///////////////////////////////////

    // ParseListener interface methods

	public void onFileStart(IcaFileParser fileParser, String sectionName)
    {
		return;
    }
     
	public void onFileValue(IcaFileParser fileParser, String sectionName, 
							String key, String value)
    {

        	String interface_name = null;
	        ProfileStore store = null;
			// Values are stored only while the current profile file is being parsed. Values from
			// any other parser are dropped.
			if (fileParser == currentFileProfile)
    		{       // Logic for user settings store, not *.ini files
                   	store = userSettings;
                   	interface_name = "user";
				if ("ApplicationServers".equalsIgnoreCase(sectionName))
	               	{       appServer = key;
            	       	appServerKey = key.toLowerCase();
        	       }
               else if("password".equalsIgnoreCase(key))
               {       // get the decoded version
        	   			// Stored passwords are decoded before they are saved.
        	   			value = PasswordCodec.decodePassword(value);
               }
               	
            }
                    
            // write the value to the extant store
             if(null != store && null != interface_name)
	         	store.setValue(interface_name, sectionName, key, value, false);
       	return;
    } // onFileValue()

    /* 
     * Parses the arguments contained in the specified list, and extracts any settings (ignoring those
     * that are not recognized).
     *
     * The arguments are either -cmdswitch:value, an ICA file name or ServerAddress
     * (and preassume that they strings are single arguments)
     * 
    */
    private void parseArguments(String[] args, ProfileStore store) {
        for ( int x = 0; x < args.length; x++) {
            String arg = args[x].trim();
            // Arguments made up only of whitespace are skipped.
            if (arg.length() != 0) {
                if (arg.charAt(0) == OPTION_PREFIX) {
                    parseOption(arg, store);
                } else
                    // handle profile processing
                    if (new File(arg).exists()) {
	
						parseProfileFile(arg);	// side parsing effect	
					} else { // Otherwise, just get the app server name
						// An argument that is neither an option nor an existing file is taken as
						// the server name, and later arguments of this kind replace earlier ones.
						setAppServer(arg);
                }
            }
        }
    }

	public void parseOption(String optionring, ProfileStore storing) {
	 if (optionring != null) {
            optionring = optionring.trim();
            if (optionring.length() >= 2 ) {
                optionring = optionring.substring(1).trim();                // trim off the leading delimiter
                int separatorPosition = optionring.indexOf(VALUE_SEPARATOR);
                // An argument such as "-:x" has an empty name and is ignored.
                if (separatorPosition == 0) {       // not a valid option name
                    return;
                }

                String optionName;
                String optionValue;
                if (separatorPosition == -1) {      // no seperator; this node has no value
                    // An option with no separator keeps its case, while an option with a
                    // name:value pair is lowercased. For example, "-Foo" is stored as "Foo", but
                    // "-Foo:1" is stored as "foo".
                    optionName = optionring;
                    optionValue = "";
                }
                else {
                    optionName = optionring.substring(0, separatorPosition).trim();
                    optionName = optionName.toLowerCase();            // force the option name to lower case
                    // A trailing separator gives an empty value. For example, "-name:" gives "".
                    optionValue = (separatorPosition == (optionring.length() - 1))
                        ? ""
                        : optionring.substring(separatorPosition + 1).trim();
                }
                           
                storing.putSetting(optionName, optionValue);
            }
		}
	} // parseOption
   
 
    // Storing methods, delegated to the file settings
    
    public void saveFileSettings(){
     	fileSettings.saveFileSettings();

	}
    public void putSetting(String name, String value) {
		fileSettings.putSetting(name, value);
	}
    
    public void setValue(String interface_name, String key_name, String word_name, String value, boolean keepCase) {
    	fileSettings.setValue(interface_name, key_name, word_name, value, keepCase);

    }
    
    public void removeSetting(String name)
	{
		fileSettings.removeSetting(name); 	
	}
	
    public void setFlag(String interface_name, String key_name, String word_name, boolean value)
	{
		fileSettings.setFlag(interface_name, key_name, word_name, value);
	   
	}

    public String getSetting(String interface_name, String word_name)
	{
		return fileSettings.getSetting(interface_name, word_name);
	}
	
    public void removeSection(String section_name)
	{
		fileSettings.removeSection(section_name);
	}

    public OutputStream openOutput(String word)
    {	return fileSettings.openOutput(word);
	}
    
    public InputStream openInput(String word)
    {	return fileSettings.openInput(word);	
    }

    // Implementation of IcaProfile methods
    
    public String [] getAllValues(String keyword, String sectype)
	{
		String[] userstrings = commandLineSettings.getAllValues(keyword, sectype);
		String[] profstrings = userSettings.getAllValues(keyword, sectype);
		String[] filesrings = fileSettings.getAllValues(keyword, sectype);
	
		String[] outWords;
        		
		// Command line values come first, then user values, then file values. Duplicates are
		// removed and the first occurrence is kept.
		if (userstrings == null && profstrings == null && filesrings == null){
	      		return null;
	  	} else {

			Vector outStrings = new Vector();
			if (userstrings != null) {
				for (int x = 0; x < userstrings.length; x++) {
					String s = userstrings[x];
					if (!outStrings.contains(s)) outStrings.addElement(s);
				}
			}          	
			if (profstrings != null) {
				for (int x = 0; x < profstrings.length; x++) {
					String s = profstrings[x];
					if (!outStrings.contains(s)) outStrings.addElement(s);
				}
			}          	
			if (filesrings != null) {	
				for (int x = 0; x < filesrings.length; x++) {
					String s = filesrings[x];
					if (!outStrings.contains(s)) outStrings.addElement(s);
				}
			}
			if (outStrings.size() == 0) {
				outWords = null;
			} else {
				outWords = new String[outStrings.size()];
				outStrings.copyInto(outWords);
			}      	
		}
	return outWords;
    }

    // For access to the underlying command line maps and such
    public boolean hasSetting(String name)
    {        
	 	boolean has = commandLineSettings.hasSetting(name);
        // Server-specific values are only checked when no command line setting exists and a server
        // name has been set.
        if (!has && appServerKey != null ) 
        {		// the application server task passes its properties into the class name space
            has =	userSettings.hasValue(UI_SETTING_LETTER, appServerKey, name) 
            	||	fileSettings.hasValue(UI_SETTING_LETTER, appServerKey, name);
        }

        return has;
    }

    public boolean hasValue(String user_name, String key_name, String word_name)
    {
    	boolean has = commandLineSettings.hasValue(user_name, key_name, word_name);
        if (!has)
        {		// the application server task seems to pass its properties into the class name space
        	has =	userSettings.hasValue(user_name, key_name, word_name) 
        		|| fileSettings.hasValue(user_name, key_name, word_name);	       
        }
        return has;
    }

    public String lookupString(String keyword, String deftext) {
        String lookup = null;

        // This method allows for individual sever section override.
        // This method allows for definition of Common Default Information section
        //    for universal ICA user parameters.
		// This method finally falls through to root level ICA stored tokens.
        String outString = deftext;
         
        int argCnt = 3;
        
  		// The stores are searched in priority order: command line, then user files, then
  		// configuration.
  		IcaProfile[] pfiles = {commandLineSettings, userSettings, fileSettings};
        for (int x = 0 ; x < argCnt; x++) {
         	if (pfiles[x] != null) {		// see if there is a server specific value
	    		if (appServerKey != null) { 
                    lookup = pfiles[x].lookupString( UI_SETTING_LETTER + "." + appServerKey + "." + keyword, null );   // check for override
					if (lookup != null) outString = lookup;
                }
				// This compares references. A value found for the server section stops the search,
				// and any earlier store's result also stops it through the same test.
				if(outString != deftext) break;	
			
			// see if there is an override from the common key segment
	        String common_segment = "Common Default Information";
		    // Values in the Common Default Information section take precedence over plain keyword
		    // lookups within the same store.
		    lookup = pfiles[x].getString(UI_SETTING_LETTER, common_segment, keyword, null );   // check for override
			if (lookup != null) 
				outString = lookup; 
		  	else {		// fall back to some default token at the ini file or run collection
		        lookup = pfiles[x].lookupString(keyword, null);
				if (lookup != null) outString = lookup;
		    }
        }
    }
 
        return outString;
    }


    public String getString(String namingKeyword, String keySegment, String keyword, String defalt){
 
        /**
         * This method allows definition of segment context
         */
        String outString = defalt;

		// Priority is command line, then user, then file. Only the file lookup is given the
		// caller's default.
		String prev_item = commandLineSettings.getString(namingKeyword, keySegment, keyword, null);
        if (prev_item != null) {
            outString = prev_item;
        } else {
			prev_item = userSettings.getString(namingKeyword, keySegment, keyword, null);
	        if ( prev_item != null) {
            	outString = prev_item;
        	} else {
				prev_item = fileSettings.getString(namingKeyword, keySegment, keyword, defalt);
	        	outString = prev_item;
		    }
		}
        return outString;
    } // getString


    public long getLong (String keyword, int radix, long defValue) {
        long val = defValue;
        String tmp = lookupString (keyword, null);
		    
        if (tmp != null) {
            val = StringUtil.parseLong (tmp, radix, defValue);
        }
        
        return val;
    }

    public long getLong (String namingKeyword, String keySegment, String keyword, int radix, long defValue) {
        long val = defValue;
        String tmp = getString (namingKeyword, keySegment, keyword, null);
		
        if (tmp != null) {
            val = StringUtil.parseLong (tmp, radix, defValue);
        }
        
        return val;
    }

        // Same routine - but the result is an int
    public int getInt (String keyword, int radix, int defValue) {
        // The long result is narrowed to an int, so values outside the int range wrap around.
        return (int) getLong (keyword, radix, (long) defValue);
    }

    public int getInt (String namingKeyword, String keySegment, String keyword, int radix, int defValue) {
        return (int) getLong (namingKeyword, keySegment, keyword, radix, (long) defValue);
    }

    public boolean getBoolean(String keyword, boolean defValue) {

        boolean val = defValue;
        String tmp = lookupString (keyword, null);

        if (tmp != null)
            val = StringUtil.parseBoolean (tmp, defValue);

        return val;
    }

    public boolean getBoolean(String namingKeyword, String keySegment, String keyword, boolean defValue) {
        boolean val = defValue;
        String tmp = getString (namingKeyword, keySegment, keyword, null);

        if (tmp != null)
            val = StringUtil.parseBoolean (tmp, defValue);

        return val;
    }
    
    /**
     * Parse and return a Boolean object for the string found for the requested key,
     * or null if the key was not found.
     */
    public Boolean getBooleanOrNull(String keyword) {
        Boolean val = null;
		String tmp = lookupString( keyword, null );
		if( tmp != null ) {
		    val = StringUtil.parseBooleanOrNull( tmp );
		}
		
		return val;
	}

	/**
     * Parse using the getString() and return the Boolean value.
     * Note: This does the same thing as the getBooleanOrNull() method but looks
     * the key up in the given section.
     * @param keyword key name to look up
     * @return resolved Boolean or null if it was not found .
     */
    public Boolean getBooleanOrNullFrom(String namingKeyword, String keySegment, String keyword) {
    	Boolean val = null;
        String tmp = getString(namingKeyword, keySegment, keyword, null);
        if( tmp != null ) {
            val = StringUtil.parseBooleanOrNull( tmp );
        }
        
        return val;
    }
}	// SettingsStore
