/*
 * Window where the user types extra command-line arguments for a session. Run appends the tokens
 * from the text area to the arguments given at construction and passes the combined array to
 * JICA.main. Close and the window's close box both dispose the frame and unregister it from
 * ThreadTracker, which it joined in the constructor. Help shows a usage notice.
 */
package com.pelvaro.client.Ui.application;

import com.pelvaro.JICA;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.widgets.PaddedFlowLayout;
import com.pelvaro.client.widgets.Dialogs;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

/**
 * Frame for entry of command-line arguments to run an application session.
 */
public class CommandFrame extends Frame implements ActionListener {

    private TextArea commandText;

    private Button runButton;

    private Button closeButton;

    private Button helpButton;

    private String[] args;

    CommandFrame() {

        // The no-argument form runs with only the typed arguments.
        this(new String[0]);
    }

    public CommandFrame(String[] args) {

        // Paired with the unregister call in closeWindow.
        ThreadTracker.register(this);
        this.args = args;

        setLayout(new BorderLayout());
        setBackground(SystemColor.control);

        setTitle(LocaleManager.engineStrings.getString("ENG_CITRIX_ICA_CLIENT"));

        Dimension ss = getToolkit().getScreenSize();

        runButton = new Button(LocaleManager.engineStrings.getString("RUN"));
        // actionPerformed dispatches on action commands rather than labels, so localized button
        // text does not affect it.
        runButton.setActionCommand("OK");
        runButton.addActionListener(this);

        closeButton = new Button(LocaleManager.engineStrings.getString("CLOSE"));
        closeButton.setActionCommand("CANCEL");
        closeButton.addActionListener(this);

        helpButton = new Button(LocaleManager.engineStrings.getString("HELP"));
        helpButton.setActionCommand("HELP");
        helpButton.addActionListener(this);

        // Tab in the text area moves focus to the Run button.
        commandText = new TabTextArea(runButton);
        add("North", new Label(LocaleManager.engineStrings.getString("ENG_ENTER_COMMAND_TITLE")));
        add("Center", commandText);

        Panel buttonPanel = new Panel();
        buttonPanel.setLayout(new PaddedFlowLayout(FlowLayout.RIGHT));

        buttonPanel.add(closeButton);
        buttonPanel.add(helpButton);
        buttonPanel.add(runButton);
        add("South", buttonPanel);

        // Half the screen width and a fixed 150 pixels high.
        setSize(ss.width / 2, 150);
        commandText.requestFocus();
        addWindowListener(new CloseListener());
    }

    public void actionPerformed(ActionEvent e) {
        if ("OK".equals(e.getActionCommand())) {
            runCommand();
        }
        else if ("CANCEL".equals(e.getActionCommand())) {
            closeWindow();
        }
        else if ("HELP".equals(e.getActionCommand())) {
            showUsage();
        }
    }

    private void runCommand() {
        final String commandString = commandText.getText();
        final CmdLineTokenizer st = new CmdLineTokenizer(commandString);
        // The array is sized from countTokens before any token is read, so the loop consumes
        // exactly that many; constructor arguments come first, so {"-a"} plus two typed tokens
        // gives three entries.
        final String[] allArgs = new String[args.length + st.countTokens()];
        System.arraycopy(args, 0, allArgs, 0, args.length);
        for (int i = args.length; i < allArgs.length; i++) {
            allArgs[i] = st.nextToken();
        }

        try {
            JICA.main(allArgs);

        }
        catch (IOException ex) {
            // An IOException from JICA.main is dropped, and the frame stays open for another try.
            return;
        }
    }

    private void showUsage() {
        Dialogs.showNotice(this, 
            LocaleManager.engineStrings.getString("ENG_USAGE_TITLE"), 
            LocaleManager.engineStrings.getString("ENG_USAGE_TEXT"));
    }

    private void closeWindow() {
        dispose();
        // Dispose first, then release the ThreadTracker registration taken in the constructor.
        ThreadTracker.unregister(this, 0);
    }

    private final class CloseListener extends WindowAdapter {

        /** {@inheritDoc} */
        public void windowClosing(WindowEvent e) {
            // The close box takes the same path as the Close button.
            CommandFrame.closeFrom(owner);
        }

        private final CommandFrame owner;

        CloseListener() {
            owner = CommandFrame.this;
        }
    }

    static void closeFrom(CommandFrame c) {
        c.closeWindow();
    }

}
