/*
 * Decides whether a path typed into a directory chooser can be used: it passes only as an existing
 * writable directory, or as a missing directory that the user agrees to create and that mkdirs
 * then builds. Every other outcome except a declined creation shows a titled message dialog over
 * the stored parent component.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.Environment;
import com.pelvaro.client.Resources;
import com.pelvaro.client.Ui.settings.widgets.PathValidator;
import com.pelvaro.client.widgets.Dialogs;

import java.awt.Component;
import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import netscape.security.PrivilegeManager;

/** 
 * Implements a PathValidator for the properties panels to verify
 * all directory-chooser input.
 */
final class DirectoryChooserValidator implements PathValidator {
    private Component parentComponent;
    private ResourceBundle messages;

    /** 
     * Class Constructor
     * @param root the parent component for dialogs
     */
    public DirectoryChooserValidator(Component root) {
        parentComponent = root;
        // The bundle reference is taken once here and reused for every dialog title and text.
        messages = Resources.messages;
    }
    
    /** 
     * Verify the incoming path string, offering to create the directory
     * when it does not exist.
     * @param path the text to verify
     * @return true if this is a valid path
     */
    public boolean validate(String path) {
        File f = new File(path);
        boolean rc = false;
        // The privilege is requested before any File query, so the exists, isDirectory, canWrite
        // and mkdirs calls below run with it.
        if (Environment.usesNetscapeSecurity()) {
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }
        // Tests the path itself; an existing plain file gets the not-a-directory dialog.
        boolean parentExists = f.exists();
        if (parentExists) {
            if (f.isDirectory()) {
                boolean parentWritable = f.canWrite();
                if (parentWritable) {
                    rc = true;
                } else {
                    Dialogs.showMessage(parentComponent,
                                                               messages.getString("CONFIG_ICA_CLIENT"),
                                                               messages.getString("SP_NOT_WRITABLE"));
                }
            } else {
                // not a directory!
                String msg;
                // The path is the single format argument of the SP_NOT_DIRECTORY pattern.
                Object args[] = new Object[1];
                args[0] = path;
                msg = MessageFormat.format(messages.getString("SP_NOT_DIRECTORY"),             
                                                        args);
                Dialogs.showMessage(parentComponent,
                                                           messages.getString("CONFIG_ICA_CLIENT"),
                                                           msg);
            }
        } else {
            boolean create;
            String msg;
            Object args[] = new Object[1];
            args[0] = path;
            msg = MessageFormat.format(messages.getString("SP_CREATE_DIRECTORY"),             
                                                    args);
            // Declining leaves rc false and shows no further dialog.
            create = Dialogs.confirm(parentComponent,
                                                               messages.getString("CONFIG_ICA_CLIENT"),
                                                               msg);
            if (create) {
                try {
                    // mkdirs also builds any missing parents; a false result or a caught
                    // SecurityException both leave rc false, so the failure dialog below appears.
                    rc = f.mkdirs();
                } catch (SecurityException e) {
                    System.out.println("security exception: " + e);
                }
                if (!rc) {
                    Dialogs.showMessage(parentComponent,
                                                               messages.getString("CONFIG_ICA_CLIENT"),
                                                               messages.getString("SP_CREATE_FAILED"));
                }
            }
        }
        
        return rc;
    }
}
