/*
 * Validates a directory path entered in settings. It accepts the path only when it names an
 * existing writable directory, or a missing directory that is created after the user agrees. Each
 * rejection is explained in a notice dialog owned by the given component, with text taken from the
 * engine and config resource bundles.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.settings.widgets.InputValidator;
import com.pelvaro.client.widgets.Dialogs;

import java.awt.Component;
import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

final class DirectoryValidator implements InputValidator {
    private Component owner;
    private ResourceBundle commonBundle;
    private ResourceBundle settingsBundle;
    
    public DirectoryValidator(Component owner) {
        this.owner = owner;
        commonBundle = LocaleManager.engineStrings;
        settingsBundle = LocaleManager.configStrings;
    }

    /**
     * Returns true only for an existing writable directory or a successful creation. For a missing
     * path the user is asked first, and declining returns false with no further notice.
     */
    public boolean isValid(String dir) {
        File f = new File(dir);
        boolean success = false;
        if (f.exists()) {
            if (f.isDirectory()) {
                if (f.canWrite())
                    success = true;
                else
                    Dialogs.showNotice(owner, 
                                    commonBundle.getString("ERROR"),
                                    settingsBundle.getString("SP_NOT_WRITABLE"));
            } else {
                // The path becomes the first format argument of the localized not-a-directory
                // message.
                Object[] args = new Object[1];
                args[0] = dir;
                String msg = MessageFormat.format(
                        settingsBundle.getString("SP_NOT_DIRECTORY"),                        
                        args);
                Dialogs.showNotice(owner, 
                                commonBundle.getString("ERROR"),
                                msg);
            }
        } else {
            Object[] args = new Object[1];
            args[0] = dir;

            String dialogTitle = commonBundle.getString("ERROR");
            String dialogMessage = MessageFormat.format(
                    settingsBundle.getString("SP_CREATE_DIRECTORY"),
                    args);
            
            if (Dialogs.showYesNoDialog(owner, dialogTitle, dialogMessage)) {
                try {
                    // mkdirs also creates missing parent directories. A false result or a
                    // SecurityException leaves success false, which brings up the failure notice
                    // below.
                    success = f.mkdirs();
                } catch (SecurityException e) {
                    System.out.println("security exception: " + e);
                }
                if (!success) {
                    Dialogs.showNotice(owner, 
                                    commonBundle.getString("ERROR"),
                                    settingsBundle.getString("SP_CREATE_FAILED"));
                }
            }
        }
        return success;
    }
};
