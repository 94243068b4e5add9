/*
 * Reports fixed metadata for a module named "User Interface": kind KIND_0, priority 1, and no
 * capabilities, help text or children; it is always visible and enabled. Only the status field
 * changes: setState writes it, and getStatus and getFlags read it.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.capability.CapabilitySet;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserInterfaceModule implements ExtendedModule
{
    private static final String MODULE_FILE_NAME = "UIModule.class"; // File name
    private static final int STATE_RUNNING = 1;     // Running
    private static final int MODULE_KIND = ModuleInfo.KIND_0;
    private static final int FLAGS_IDLE = 3;
    private static final int FLAGS_RUNNING = 4;

    /**
     * Starts at 1, so getFlags reports 4 until setState stores another value.
     */
    private int state = STATE_RUNNING;

    private static final Date BUILD_DATE = new java.util.Date(); // Build date
    
    public UserInterfaceModule(com.pelvaro.client.icaprofile.IcaProfile profile)
    { }
    
    public int getKind(){return  MODULE_KIND;  }
    public int getPriority(){ return  1; }
    /**
     * Any state other than 1, for example 0, yields 3.
     */
    public int getFlags(){return (state == STATE_RUNNING ? 4 : 3); }
    public String getName() { return "User Interface"; }
    public String getFileName() { return MODULE_FILE_NAME; }
    public String getHelpText() { return  null; }
    /**
     * Parses the build date on every call; an empty or unparsable value falls back to BUILD_DATE,
     * the time this class was loaded.
     */
    public Date getTimestamp() 
    { 
      SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");
      String s = com.pelvaro.client.BuildInfo.getBuildDate();
      if (s.length() != 0)
      {
        try
        {
          return sdf.parse(s);
        }
        catch (java.text.ParseException ex)
        {
        }    
      }
      return BUILD_DATE;
    }
    /**
     * Always 0, whatever the state field that getStatus returns.
     */
    public int getState() { return 0; }
    public int getStatus() { return state; }
    public void setState(int aState) { this.state = aState; }
  
    public CapabilitySet getCapability() { return null; }
    public void setCapability(CapabilitySet aCapability) { }
    public ModuleInfo[] getChildren() { return null; }
    public String getFileUrl()
    { 
        // Returns only the path part of the URL, or null when there is no URL.
        URL theUrl = com.pelvaro.client.StringUtil.getUrl(); 
        return (theUrl != null ? theUrl.getFile() : null); 
    }
    public boolean isVisible() { return true; }
    public boolean isEnabled() { return true; }
}
