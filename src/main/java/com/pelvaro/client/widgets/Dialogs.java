package com.pelvaro.client.widgets;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;

import java.awt.Button;
import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

/**
 * Common pop-up dialogs.
 * <p>
 * These dialogs display either a text message or an arbitrary AWT Component,
 * optionally with additional Cancel or Yes/No buttons.
 *
 * @see PopupDialog
 */
public class Dialogs {
	/**
	 * Cached java.awt.Component class for the reflective lookup.
	 */
	static Class componentClass;
	/**
	 * Cached java.lang.String class for the reflective lookup.
	 */
	static Class stringClass;

    /** Prevent instances. */
    private Dialogs() {
    }

    /**
     * Creates a dialog which displays the given text in a 
     * message form to be laid out by subsequent button calls.
     */
    public static PopupDialog createDialogWithText(
        Component owner,
        String title,
        String message,        
        int messageType)
    {
        return createDialogWithComponent(
            owner, title, new MultiParagraphCanvas(message), messageType);
    }

    /**
     * Creates a dialog which displays a visual component
     * to be laid out by subsequent button calls.  
     */
    public static PopupDialog createDialogWithComponent(
        Component owner,
        String title,
        Component canvas,
        int messageType)
    {
        // When dialog owners are supported, the dialog is built reflectively. On any failure
        // below, control falls through to MessageDialog.
        if (PlatformInfo.hasDialogOwnerSupport()) {
            // create the dialog through reflection, falling back on failure
            try {
                // The parameter classes are looked up once and cached in static fields. A lookup
                // failure surfaces as NoClassDefFoundError from loadClass, which none of the
                // catches below handle.
                Method m = Class.forName("com.pelvaro.client.widgets.MessageDialog2")
                    .getMethod(
	                    "create", 
	                    new Class[] {
	                    	(componentClass != null) ? componentClass : (componentClass = loadClass("java.awt.Component")),
	                    	(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
	                    	componentClass,
	                        int.class });

                return (PopupDialog) m.invoke(
                    null, // static method
                    new Object[] {
                        owner, title, canvas, new Integer(messageType)});
            }
            catch (ClassNotFoundException ignored)  { }
            catch (NoSuchMethodException ignored)   { }
            catch (IllegalAccessException ignored)  { }
            catch (IllegalArgumentException ignored){ }
            catch (InvocationTargetException failure) {
                // Only a failure inside the invoked method is printed. The other reflective
                // failures fall through silently.
                System.err.println(failure);
                failure.printStackTrace();
            }
            catch (ClassFormatError e) { }
        }
        // This is the fallback path, and the only path when owner support is absent.
        return MessageDialog.create(owner, title, canvas, messageType);
    }

    /**
     * Creates and displays a dialog which displaysthe given message.  
     */
    public static void showDialog(
        Component owner,
        String title,
        String message,
        int messageType)
    {
        createDialogWithText(owner, title, message, messageType).show();
    }

    /**
     * Shows a dialog displaying the given component.
     */
    public static void showComponentDialog(
        Component owner,
        String title,
        Component message,
        int messageType)
    {
        createDialogWithComponent(owner, title, message, messageType).show();
    }

    /**
     * Utility method displays a notice message using a modal dialog.
     * @param owner Parent component for the dialog.
     * @param title Title displayed on the dialog.
     * @param message Message.
     */
    public static void showNotice(Component owner, String title,
        String message)
    {
        // Notices use dialog type 2.
        showDialog(owner, title, message, 2);
    }

    /**
     * Utility method displays a warning message using a modal dialog.
     * @param owner Parent component for the dialog.
     * @param title Title displayed on the dialog.
     * @param message Message.
     */
    public static void showWarning(Component owner, String title,
        String message)
    {
        // Warnings use dialog type 3.
        showDialog(owner, title, message, 3);
    }

    /**
     * Creates and shows a dialog with a cancel button.
     * @param owner Parent component for the dialog.
     * @param title Title displayed on the dialog.
     * @param message Message.
     * @return Boolean True if the dialog is still active, False if the Cancel 
     * button was pressed.
     */
    public static boolean showCancelDialog(Component owner, String title,
        String message)
    {
        PopupDialog dialog = Dialogs.createDialogWithText(
            owner, title, message, 1);

        // The button sends the CANCEL command to the dialog, which listens for both its clicks and
        // its key presses.
        Button cancelButton = new Button(
            LocaleManager.engineStrings.getString("CANCEL"));
        cancelButton.setActionCommand("CANCEL");
        cancelButton.addActionListener(dialog);
        cancelButton.addKeyListener(dialog);
        dialog.getContainer().add(cancelButton);        

        dialog.show();

        // The result is read after show returns. False means the Cancel action made the dialog
        // inactive.
        return dialog.isActive();
    }

    /**
     * Utility method displays a modal dialog with "Yes" and "No" buttons.
     * @param owner Parent component for the dialog.
     * @param title Title displayed on the dialog.
     * @param message Message.
     * @returns Boolean True if the Yes button was pressed, False if the No
     * button was pressed or the dialog was closed.
     */
    public static boolean showYesNoDialog(Component owner, String title,
        String message)
    {
        PopupDialog dialog = Dialogs.createDialogWithText(
            owner, title, message, 1);

        ResourceBundle bundle = LocaleManager.engineStrings;
        // The dialog's own default button is relabelled Yes. The added No button sends CANCEL,
        // like the Cancel button.
        dialog.getButton().setLabel(bundle.getString("YES"));

        Button cancelButton = new Button(bundle.getString("NO"));
        cancelButton.setActionCommand("CANCEL");
        cancelButton.addActionListener(dialog);
        cancelButton.addKeyListener(dialog);
        dialog.getContainer().add(cancelButton);

        dialog.show();

        // for yes/no dialogs, the user must choose Yes to continue
        return dialog.isActive();
    }
    
    /**
     * Helper to load classes used with reflection
     * @param className class name
     */
    static Class loadClass(String className) {
    	// A missing class is rethrown as an Error, so callers don't have to declare a checked
    	// exception.
    	try {
    		return Class.forName(className);
    	} catch (ClassNotFoundException e) {
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }
}
