/*
 * Merges configuration from three layers: options from the command line, values read from config
 * files named on the command line, and a profile file. The constructor parses the arguments,
 * loading any existing file path through an IniReader whose callbacks arrive in onValueRead, and
 * then loads the profile file. Lookups try the command-line layer first, then the config-file
 * layer, then the profile file, while writes, flush and stream calls go only to the profile file.
 * The layers and the reader being parsed are static, so constructing a new instance replaces them
 * for every instance.
 */
package com.pelvaro.client.Ui.application;

import com.pelvaro.client.LocaleResources;
import com.pelvaro.client.ProxyUtils;
import com.pelvaro.client.icaprofile.IniReader;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.LightweightICAProfile;
import com.pelvaro.client.icaprofile.Profile;
import com.pelvaro.client.icaprofile.ProfileData;
import com.pelvaro.client.icaprofile.ProfileException;
import com.pelvaro.client.icaprofile.ProfileHandler;
import com.pelvaro.client.util.PasswordCodec;
import com.pelvaro.client.widgets.Dialogs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Vector;

public final class CommandLineConfig implements ProfileHandler, Profile
{
  private static final char OPTION_PREFIX = '-';
  private static final char NAME_VALUE_SEPARATOR = ':';
  
  
  /**
   * Command-line layer, filled from options in the form -name:value; each constructor call
   * replaces it.
   */
  private static LightweightICAProfile cmdProfile;
  private static ProfileData fileProfile;
  /**
   * Config-file layer; onValueRead stores here each value from the reader held in currentFile.
   */
  private static LightweightICAProfile userProfile;
  /**
   * Non-null only while loadFile parses, so that onValueRead can tell that reader's callbacks
   * apart from any other reader's.
   */
  private static IniReader currentFile;
  /**
   * Receives the parse callbacks of loadFile; the constructor points it at the newest instance.
   */
  private static ProfileHandler fileListener;
  
  /**
   * The server name, as given on the command line or as the key of the
   * ApplicationServers section of a config file.
   */
  private String applicationServers;
  
  /** this is lower case copy of ApplicationServers for efficiency */
  private String applicationServersLower;
  
  /**
   * Both factories build a fresh instance, which resets the shared static layers.
   */
  public static CommandLineConfig create (String[] args) 
  {
    return new CommandLineConfig(args);
  }
  
  public static CommandLineConfig createNew (String[] args)
  {
    return new CommandLineConfig(args);
  }
  
  private CommandLineConfig(String[] args)
  {
    cmdProfile = new LightweightICAProfile();
    userProfile = new LightweightICAProfile();
    fileProfile = new ProfileData();
    // Must be set before parsing, because a config file named in args is loaded at once and its
    // callbacks go to fileListener.
    fileListener = this;
    parseArgsInto(args, cmdProfile);
    // The second pass puts the options into the profile file layer as well; any config file in
    // args is read again and the server name is set again.
    parseArgsInto(args, fileProfile);
    try
    {
      fileProfile.load();
    } catch (ProfileException pe)
    {
      // A load failure does not abort construction: the error dialog names the file from the
      // exception, and the layers keep whatever they already hold.
      Object[] args2 = new Object[1];
      args2[0] = pe.getFileName();
      Dialogs.showError(null,
                          LocaleResources.engineStrings.getString("ENG_ERROR_TITLE"),
                          MessageFormat.format(LocaleResources.engineStrings.getString("ENG_BAD_FILE"),
                                               args2));
    }
  }
  
  private static void loadFile(String fName)
  {
    // A missing or unreadable file is skipped without notice.
    try
    {
      FileInputStream fis = new FileInputStream(fName);
      BufferedInputStream bis = new BufferedInputStream(fis);
      // The mark lets detectEncoding read ahead up to 2047 bytes and then rewind, so the parser
      // sees the file from its first byte.
      bis.mark(2047);
      String encoding = IniReader.detectEncoding(bis);
      bis.reset();
      // currentFile must hold this reader during parse, or onValueRead drops its values.
      currentFile = new IniReader(bis, encoding);
      currentFile.parse(fileListener);
      currentFile = null;
    } catch (FileNotFoundException e)
    {
      /* ignored */
    } catch (IOException e)
    {
      /* ignored */
    }
  }
  
  /**
   * Keeps the lower-case copy in step with the name, since hasValue and resolveString read only
   * that copy.
   */
  private void setServerName(String name)
  {
    applicationServers = name;
    applicationServersLower = name.toLowerCase();
  }

  public void onFileOpened (IniReader iniReader, String fileName)
  {
    // do not do anything now
  }

  public void onValueRead(IniReader iniReader, String section, String key, String value)
  {
    LightweightICAProfile dest;
    String            subSection;
    
    subSection = null;
    dest = null;
    // Callbacks from any other reader leave dest null and are dropped.
    if (iniReader == currentFile) 
    {
      dest = userProfile; 
      subSection = "user"; 
      
      // the ApplicationServers section names the server as its key
      if ("ApplicationServers".equalsIgnoreCase(section))
      {
        applicationServers = key;
        applicationServersLower = key.toLowerCase ();
      } 
      else if ("password".equalsIgnoreCase(key))
      {
        // Passwords are stored in the config-file layer in decoded form.
        value = PasswordCodec.decode(value);
      }
    }
    // Every kept value, including the ApplicationServers entry, is filed under host user with the
    // ini section as its section.
    if (dest != null && subSection != null)
      dest.setUserValue(subSection, section, key, value, false);
  }
  
  private void parseArgsInto(String[] args, LightweightICAProfile target)
  {
    for (int i = 0; i < args.length; i++)
    {
      String arg = args[i].trim();
      if (arg.length() == 0)
        continue;
      // Blank arguments are skipped. An argument starting with '-' is an option, one naming an
      // existing file is loaded into the config-file layer whatever target is, and anything else
      // becomes the server name, so the last such argument wins.
      if (arg.charAt(0) == OPTION_PREFIX)
      {
        parseOption(arg, target);
      } else if (new File(arg).exists()){
        // need to do this now in case a config file was specified
        loadFile(arg);
      }
      else {
        setServerName (arg); 
      }
    }
  }
  
  /**
   * Turns '-Width : 800' into key width and value 800: the first character is dropped, the rest is
   * split at its first colon, and both parts are trimmed, with the key lower-cased. '-Foo' with no
   * colon gives key Foo unchanged and an empty value. Null, a single character and a name starting
   * with a colon are ignored.
   */
  public void parseOption(String option, LightweightICAProfile target)
  {
    if (option == null)
      return;
    option = option.trim();
    if (option.length() < 2)
      return;
    // split at the first ':' character
    String name = option.substring(1);
    name = name.trim();
    int sep = name.indexOf(NAME_VALUE_SEPARATOR);
    if (sep == 0)
      return;
    String key;
    String value;
    if (sep == -1)
    {
      key = name;
      value = "";
    } else
    {
      key = name.substring(0, sep);
      key = key.trim();
      key = key.toLowerCase();
      if (sep != name.length() - 1)
      {
        value = name.substring(sep + 1);
        value = value.trim();
      } else
      {
        value = "";
      }
    }
    target.setValue(key, value);
  }

  
  /**
   * Since writes reach only the profile file, resolveValue keeps returning the command-line or
   * config-file value for a key those layers also set.
   */
  public void flush ()
  {
    fileProfile.flush ();
  }
  
  public void setValue (String section, String value)
  {
    fileProfile.setValue (section, value);
  }
  
  public void setUserValue (String host, String section, String key, String value, boolean setIfExists) 
  {
    fileProfile.setUserValue (host, section, key, value, setIfExists);
  }
  
  
  public void removeValue (String section) 
  {
    fileProfile.removeValue (section);
  }
  
  public void setFlag (String host, String section, String key, boolean value) 
  {
    fileProfile.setFlag (host, section,key, value);
  }

  public String getValue (String host,String key) 
  {
    return fileProfile.getValue(host,key);
  }
  
  public void remove (String host) 
  {
    fileProfile.remove(host);
  }

    
  public OutputStream openOutput (String extn)
  {
      return fileProfile.openOutput(extn);      
  }
  
  public InputStream openInput(String extn)
  {
      return fileProfile.openInput(extn);      
  }
  
  public String[] getValues (String host, String key)
  {
    // Merges all three layers in layer order and drops repeats found by equals: for example,
    // command line {a, b} and profile file {b, c} give {a, b, c}. The result is null when every
    // layer returns null or every array is empty.
    String[] options1 =  cmdProfile.getValues (host, key);
    String[] options2 = userProfile.getValues (host, key);
    String[] options3 = fileProfile.getValues (host, key);

    String[] options; 
    String    val;
    if (options1==null && options2==null && options3==null )
    {
      options = null; 
    }
    else
    {
      Vector vec = new Vector ();
      int i;
      if (options1 !=null)
      {
        for (i=0; i<options1.length; i++)
        {
          val = options1[i];
          if (!vec.contains (val))
            vec.addElement (val);
        }
      }

      if (options2 !=null)
      {
        for (i=0; i<options2.length; i++)
        {
          val = options2[i];
          if (!vec.contains (val))
            vec.addElement (val);
        }
      }

      if (options3 !=null)
      {
      for (i=0; i<options3.length; i++)
        {
        val = options3[i];
        if (!vec.contains(val))
          vec.addElement (val);
        }
      }

      if (vec.size ()==0)
      {
        options=null; 
      }
      else
      {
        options = new String[vec.size ()];
        vec.copyInto (options);
      }
    }
    return options;
  }

  
  public boolean hasValue(String key)
  {
    // A command-line hit needs only the key. The other layers are checked only once a server name
    // is known, under host user and a section named by the lower-case server name.
    boolean hasValue = cmdProfile.hasValue (key);
    if (!hasValue && applicationServersLower!=null)
    {
      hasValue = userProfile.hasValueIn ("user", applicationServersLower, key) || 
        fileProfile.hasValueIn ("user", applicationServersLower, key) ; 
    }
    return hasValue;
  }
  
  public boolean hasValueIn (String  host,String section, String key)
  {
    return cmdProfile.hasValueIn (host, section, key) || 
      userProfile.hasValueIn (host, section, key) || 
      fileProfile.hasValueIn (host, section, key);
  }
  
  /**
   * @result the most specific value available to the key if it exists 
   * in the config. Otherwise return the defaultString. 
   */
  public String resolveString(String key, String defaultString)
  {

    String foundString = null;
    String outString = defaultString;
    IcaProfile[] profiles = { cmdProfile, userProfile, fileProfile };

    // For each layer in turn, a server-specific entry returns at once. A generic entry, from
    // [Common Default Information] or the plain key, is kept and the loop moves on. The next layer
    // is then checked only for a server-specific entry before the kept value is returned. Example:
    // the command line gives ClientDrive=C and a config file has user.myhost.ClientDrive=D; the
    // first pass keeps C, and the second pass finds D and returns it.
    for (int i = 0; i < profiles.length; ++i)
    {

      if (profiles[i] == null)
        continue;

      if (applicationServersLower != null)
      {
        // (1) Server Specific Session-wide Entry
        // "user.myhost.ClientDrive"
        String subsection = "user." + applicationServersLower + "." + key;
        foundString = profiles[i].resolveString(subsection, null);
        if (foundString != null)
          outString = foundString;
      }
      if (outString != defaultString)
        return outString;

      // (2) Server-Generic Session-wide Entry
      // [Common Default Information]
      // ClientDrive
      foundString = profiles[i].resolveValue("user", "Common Default Information", key,
          null);
      if (foundString != null)
      {
        outString = foundString;
        continue;
      }

      // (3) Server Generic, Application Specific Entry
      // [user]
      // ClientDrive
      foundString = profiles[i].resolveString(key, null);
      if (foundString != null)
      {
        outString = foundString;
        continue;
      }
    }
    return outString;
  }
  
  /**
	  * @result the first value found for the entry, looking at the command
	  * line, the user file and the profile file in turn. The profile file
	  * supplies the defaultString if no value exists.
	  */
	 public String resolveValue(String subSection, String subSubSection, String key, String defaultString)
	 {
	   // defaultString goes only to the last layer, so a null from an earlier layer always means a
	   // miss there.
	   String foundString = cmdProfile.resolveValue(subSection, subSubSection, key, null);
	   String outString;
	   if (foundString != null)
	   {
	     outString = foundString;
	   } else
	   {
	     foundString = userProfile.resolveValue(subSection, subSubSection, key, null);
	     if (foundString != null)
	       outString = foundString;
	     else
	       outString = fileProfile.resolveValue(subSection, subSubSection, key, defaultString);
	   }
	   return outString;
	 }
  
  public long resolveLong(String key, int base, long defaultValue)
  {

    long outValue = defaultValue;
    // A null default means an absent key gives defaultValue without parsing. A present but
    // unparsable value is left to ProxyUtils.parseLong, which gets the same fallback.
    String valueString = resolveString(key, null);
    if (valueString != null)
      outValue = ProxyUtils.parseLong(valueString, base, defaultValue);
    return outValue;

  }
  
  public long resolveLongIn(String subSection, String subSubSection, String key, int base, long defaultValue)
  {

    long outValue = defaultValue;
    String valueString = resolveValue(subSection, subSubSection, key, null);
    if (valueString != null)
      outValue = ProxyUtils.parseLong(valueString, base, defaultValue);
    return outValue;

  }
  public int resolveInt(String key, int base, int defaultValue)
  {
    // The narrowing cast keeps only the low 32 bits of the resolved long.
    return (int) resolveLong(key, base, defaultValue);
  }
  
  public int resolveIntIn(String subSection, String subSubSection, String key, int base, int defaultValue)
  {
    return (int) resolveLongIn(subSection, subSubSection, key, base, defaultValue);
  }
  
  public boolean resolveBoolean(String key, boolean defaultValue)
  {
    boolean outFlag = defaultValue;
    String valueString = resolveString(key, null);
    if (valueString != null) 
      outFlag = ProxyUtils.parseBoolean (valueString, defaultValue);
    return outFlag;
  }
  
  public boolean resolveBooleanIn(String subSection, String subSubSection, String key, boolean defaultValue)
  {
    boolean outFlag = defaultValue;
    String valueString = resolveValue(subSection, subSubSection, key, null);
    if (valueString != null) 
      outFlag = ProxyUtils.parseBoolean (valueString, defaultValue);
    return outFlag;
  }
  
  public Boolean resolveBoxedBoolean(String key)
  {
    // Stays null when no layer has the key, so callers can tell a missing entry from an explicit
    // false.
    Boolean outFlag = null;
    String valueString = resolveString(key, null);
    if (valueString != null) 
      outFlag = ProxyUtils.parseBooleanObject (valueString);
    return outFlag;
  }
  
  public Boolean resolveBoxedBooleanIn(String subSection, String subSubSection, String key)
  {
    Boolean outFlag = null;
    String valueString = resolveValue(subSection, subSubSection, key,null);
    if (valueString != null) 
      outFlag = ProxyUtils.parseBooleanObject (valueString);
    return outFlag;
  }

}
