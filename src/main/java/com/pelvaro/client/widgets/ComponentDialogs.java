package com.pelvaro.client.widgets;

import java.awt.Component;

/**
 * Logger implementation that reports messages, warnings, confirmations and
 * errors through modal dialogs owned by a given component.
 */
public final class ComponentDialogs
implements com.pelvaro.client.Ui.Logger
{

    /** Parent for errors that show up. */
    private Component owner;

    /**
     * Dialog helper that is used to create error and message dialogs
     * @param owner Owner frame for popup dialogs created using this class.
     */
    public ComponentDialogs(Component owner) {
        this.owner = owner;
    }

    /**
     * Utility method shows a dialog displaying the given component.
     */
    public void showComponentMessage(String title, Component content) {
        // Message type 0 is passed through unchanged to the dialog factory.
        Dialogs.showComponentDialog(owner, title, content, 0);
    }

    /**
     * Utility method displays a message using a modal dialog.
     * @param title Title.
     * @param text Message.
     */
    public void logMessage(String title, String text) {
        // Messages are shown through showWarning, which uses dialog type 3.
        Dialogs.showWarning(owner, title, text);
    }

    /**
     * Utility method displays a warning using a modal dialog.
     * @param title Title.
     * @param text Message.
     */
    public void logWarning(String title, String text) {
        // Warnings are shown through showNotice, which uses dialog type 2.
        Dialogs.showNotice(owner, title, text);
    }

    /**
     * Utility method displays a modal Yes/No dialog.
     * @param title Title.
     * @param text Message.
     */
    public boolean confirm(String title, String text) {
        return Dialogs.showYesNoDialog(owner, title, text);
    }

    /**
     * Utility method for simple error logging through an error dialog.
     * @param exception error to be logged.
     */
    public void logException(Throwable exception) {
        // Plain exception logging is always reported as non-fatal.
        logError(exception, false);
    }

    /**
     * Reports an error on an exception through an error dialog.
     * @param throwable Exception to be reported.
     * @param isFatal Whether the error is fatal.
     */
    public void logError(Throwable throwable, boolean isFatal) {
        ErrorDialog.showErrorDialog(owner, throwable, isFatal);
    }

}
