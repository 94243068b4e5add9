package com.pelvaro.client.widgets;

import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.Platform;

import java.awt.Button;
import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

/**
 * This class is a factory for creating and showing common message dialog
 * configurations.
 */
public class MessageDialogs
{
    private MessageDialogs()
    {
        // preventing constructor
    }


    /**
     * Returns a dialog to display the specified message with the specified
     * icon.
     */
    public static MessageDialog2 createDialog(Component parent,
                                             String title,
                                             String message,
                                             int symbol)
    {
        // When the platform flag is set, a dialog class is loaded by name through reflection. Any
        // load or lookup failure falls through to MessageDialog.create.
        if (Platform.hasDialogCtorFlag())
        {
            try
            {
                Class dialogs = Class
                    .forName("com.pelvaro.client.widgets.j");
                // Looks up the method signature (Component, String, String, int). The cached Class
                // fields are filled on first use.
                Method getDialog = dialogs
                    .getMethod("createMessageDialog",
                        componentClass == null ? (componentClass = loadClass("java.awt.Component")) : componentClass,
                        stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
                        stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
                        int.class);

                return (MessageDialog2) (getDialog.invoke(null,
                    new Object[] { parent, title, message,
                            new Integer(symbol) }));
            }
            catch (ClassNotFoundException x)
            {
                // fall back to the default dialog
            }
            catch (NoSuchMethodException x)
            {
                // fall back to the default dialog
            }
            catch (IllegalAccessException x)
            {
                // fall back to the default dialog
            }
            catch (IllegalArgumentException x)
            {
                // fall back to the default dialog
            }
            catch (InvocationTargetException x)
            {
                // Only a failure thrown inside the created dialog is printed, and the default
                // dialog is then still shown.
                System.err.println(x);
                x.printStackTrace();
                // fall back to the default dialog
            }
            catch (ClassFormatError x)
            {
                // fall back to the default dialog
            }
        }
        return MessageDialog.create(parent, title, message, symbol);
    }

    static Class componentClass;
    static Class stringClass;
    
    /**
     * Converts a missing class into an Error, so callers need no checked exception.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException x)
        {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    /**
     * Create and show a dialog with the specified configuration.
     */
    public static void showDialog(Component parent,
                                  String title,
                                  String message,
                                  int symbol)
    {
        MessageDialog2 dialog = createDialog(parent, title, message, symbol);

        dialog.show();
    }

    public static void showInformation(Component parent,
                                       String title,
                                       String message)
    {
        // The symbol codes 1, 2 and 3 are passed straight to the dialog factory.
        showDialog(parent, title, message, 2);
    }

    public static void showWarning(Component parent, String title, String message)
    {
        showDialog(parent, title, message, 3);
    }

    /**
     * Displays a dialog with a cancel button, instead of (for example) OK and
     * CANCEL buttons to confirm cancelation of the operation reported on in the
     * dialog.
     */
    public static boolean confirmCancel(Component parent,
                                       String title,
                                       String message)
    {
        // The added button uses CANCEL_COMMAND, so pressing it makes getResult report cancellation
        // through the dialog's own listener.
        MessageDialog2 dialog = createDialog(parent, title, message, 1);
        Button cancelButton = new Button(LocaleStrings.engineStrings
            .getString("CANCEL"));

        cancelButton.setActionCommand(MessageDialog2.CANCEL_COMMAND);
        cancelButton.addActionListener(dialog);
        cancelButton.addKeyListener(dialog);
        dialog.getPanel().add(cancelButton);
        // getResult is read after show(), which is expected to block until the dialog is
        // dismissed.
        dialog.show();
        return dialog.getResult();
    }

    /**
     * Displays a dialog with "Yes" and "No" buttons, rather than "OK" and
     * "Cancel".
     */
    public static boolean confirmYesNo(Component parent,
                                       String title,
                                       String message)
    {
        // show the dialog with a "No" button

        MessageDialog2 dialog = createDialog(parent, title, message, 1);
        ResourceBundle bundle = LocaleStrings.engineStrings;

        // set the text of the dialog's OK button to "Yes"

        dialog.getYesButton().setLabel(bundle.getString("YES"));

        // add a "No" button to the dialog's button panel

        Button noButton = new Button(bundle.getString("NO"));

        noButton.setActionCommand(MessageDialog2.CANCEL_COMMAND);
        noButton.addActionListener(dialog);
        noButton.addKeyListener(dialog);
        dialog.getPanel().add(noButton);
        dialog.show();
        return dialog.getResult();
    }

}
