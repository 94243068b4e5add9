package com.pelvaro.client.widgets;

import com.pelvaro.client.ResourceLocator;
import com.pelvaro.client.util.PlatformInfo;

import java.awt.Button;
import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

/**
 * Utility methods for launching dialog.
 */
public class Dialogs {
    /**
     * Cached Class objects for the reflective lookup, filled on first use.
     */
    static Class componentClass;
    static Class stringClass;

    private Dialogs() {
    }

    /**
     * Create a modal dialog, but don't show it.
     */
    public static ButtonDialog createDialog(Component parent, String title, String message, int dialogType) {
        // On platforms where this check holds, the dialog is built through J2MsgDialog, looked up
        // by reflection so that this class does not depend on it at compile time.
        if (PlatformInfo.isDialogOwner()) {
            try {
                Class dialog = Class.forName("com.pelvaro.client.widgets.J2MsgDialog");
                Method createDialog = dialog.getMethod("createMessageDialog", new Class[] {
                        componentClass != null ? componentClass : (componentClass = loadClass("java.awt.Component")),
                        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
                        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), int.class });

                // The static factory is expected to return a ButtonDialog; if it does not, the
                // cast throws ClassCastException, which is not caught here.
                return (ButtonDialog) createDialog
                        .invoke(null, new Object[] { parent, title, message, new Integer(dialogType) });
            } catch (ClassNotFoundException e) {
                // Go on to MessageDialog...
            } catch (NoSuchMethodException e) {
                // Go on to MessageDialog...
            } catch (IllegalAccessException e) {
                // Go on to MessageDialog...
            } catch (IllegalArgumentException e) {
                // Go on to MessageDialog...
            } catch (InvocationTargetException e) {
                // An exception thrown inside the factory is printed, and the code then falls back
                // to MessageDialog.
                System.err.println(e);
                e.printStackTrace();
            }
        }

        return MessageDialog.create(parent, title, message, dialogType);
    }

    /**
     * Create a modal dialog and display it.
     */
    public static void showDialog(Component parent, String title, String message, int dialogType) {
        createDialog(parent, title, message, dialogType).show();
    }

    /**
     * Convenience method to show a warning dialog.
     * 
     * @param parent
     *            the parent component
     * @param title
     *            the message dialog's title
     * @param message
     *            the message to display
     */
    public static void showWarning(Component parent, String title, String message) {
        // Type 2 is the warning icon in MessageDialog.
        createDialog(parent, title, message, 2).show();
    }

    /**
     * Convenience method to show an error dialog.
     * 
     * @param parent
     *            the parent component
     * @param title
     *            the message dialog's title
     * @param message
     *            the message to display
     */
    public static void showError(Component parent, String title, String message) {
        // Type 3 is the error icon in MessageDialog.
        createDialog(parent, title, message, 3).show();
    }

    /**
     * Convenience method to ask a question with OK and Cancel buttons. Cancel
     * is treated as No.
     * 
     * @return <code>true</code> if the answer was yes, otherwise
     *         <code>false</code>
     */
    public static boolean confirmWithCancel(Component parent, String title, String message) {
        // Type 1 is the question icon. The extra button reuses the "CANCEL" command, which the
        // dialog treats as a No answer.
        ButtonDialog dialog = createDialog(parent, title, message, 1);
        Button cancelButton = new Button(ResourceLocator.engineStrings.getString("CANCEL"));
        cancelButton.setActionCommand("CANCEL");
        cancelButton.addActionListener(dialog);
        cancelButton.addKeyListener(dialog);
        dialog.getButtonBar().add(cancelButton);
        // The dialog is modal, so show blocks until it closes, and only then is the state read.
        dialog.show();

        return dialog.getYesNoState();
    }

    /**
     * Convenience method to ask a Yes/No question.
     * 
     * @return <code>true</code> if the answer was yes, otherwise
     *         <code>false</code>
     */
    public static boolean confirmYesNo(Component parent, String title, String message) {
        ButtonDialog dialog = createDialog(parent, title, message, 1);
        ResourceBundle resources = ResourceLocator.engineStrings;
        // Relabels OK as Yes; the added button labelled No sends "CANCEL".
        dialog.getOKButton().setLabel(resources.getString("YES"));
        Button cancelButton = new Button(resources.getString("NO"));
        cancelButton.setActionCommand("CANCEL");
        cancelButton.addActionListener(dialog);
        cancelButton.addKeyListener(dialog);
        dialog.getButtonBar().add(cancelButton);
        dialog.show();

        return dialog.getYesNoState();
    }

    static Class loadClass(String packagedName) {
        try {
            return Class.forName(packagedName);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an error, because Class.forName is used here only
            // for core classes.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
