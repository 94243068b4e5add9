/*
 * Checks a typed path before a settings dialog accepts it. An existing writable directory passes.
 * An existing file, or a directory that cannot be written, fails with a message dialog. A missing
 * path is created with mkdirs, but only after the user confirms. ensureDirectory returns one
 * boolean that tells the caller whether to go on.
 */
package com.pelvaro.client.Ui.settings;

import java.awt.Component;
import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import netscape.security.PrivilegeManager;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.ClientResources;
import com.pelvaro.client.Ui.settings.widgets.InputValidator;
import com.pelvaro.client.widgets.MessageDialogs;

final class DirectoryValidator
  implements InputValidator
{
  private Component parent;
  private ResourceBundle bundle;

  
  
  public DirectoryValidator(Component parent)
  {
    this.parent = parent;
    this.bundle = ClientResources.bundle;
  }

  
  
  // Accepts the path only if it is a writable directory; offers to create it when missing.
  public boolean ensureDirectory(String pathName)
  {
    File dir = new File(pathName);
    boolean isDir = false;

    // File access privilege is requested before the exists, canWrite and mkdirs calls below, so
    // those calls run with it.
    if (ClientFlags.usesNetscapeSecurity())
    {

      PrivilegeManager.enablePrivilege(
        "UniversalFileAccess");
    }

    if (dir.exists())
    {
      if (dir.isDirectory())
      {
        if (dir.canWrite())
        {
          isDir = true;
        }
        else
        {
          MessageDialogs.showMessage(parent,
              bundle.getString("CONFIG_ICA_CLIENT"),
              bundle.getString("SP_NOT_WRITABLE"));
        }
      }
      else
      {
        String fmt = bundle.getString("SP_NOT_DIRECTORY");
        // MessageFormat places pathName as argument 0 of the localized pattern.
        String message = MessageFormat.format(fmt, new Object[] { pathName });
        MessageDialogs.showMessage(parent,
          bundle.getString("CONFIG_ICA_CLIENT"), message);
      }
    }
    else 
    {
      String fmt = bundle.getString("SP_CREATE_DIRECTORY");
      String message = MessageFormat.format(fmt, new Object[] { pathName });

      if (MessageDialogs.confirm(parent,
        bundle.getString("CONFIG_ICA_CLIENT"), message))
      {
        try
        {
          // mkdirs also creates any missing parent directories. A false result leaves isDir false,
          // so the failure message below is shown.
          isDir = dir.mkdirs();
        }
        catch (SecurityException e)
        {
          // A refused creation is only logged; isDir stays false, so the failure dialog still
          // appears.
          System.out.println("security exception: " + e);
        }

        if (!isDir)
        {
          MessageDialogs.showMessage(parent, bundle.getString("CONFIG_ICA_CLIENT"),
              bundle.getString("SP_CREATE_FAILED"));
        }
      }
    }
    // False on every path except a writable existing directory or a successful creation; declining
    // creation also gives false.
    return isDir;
  }
}
