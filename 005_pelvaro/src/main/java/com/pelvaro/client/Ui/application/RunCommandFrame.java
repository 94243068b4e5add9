package com.pelvaro.client.Ui.application;

import com.pelvaro.client.Ui.SessionManager;
import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.BuildInfo;
import com.pelvaro.client.Strings;
import com.pelvaro.client.WindowRegistry;
import com.pelvaro.client.widgets.ReflowFlowLayout;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A simple "Run..." frame.  The user types a command line into a text
 * area and the frame launches a session with the resulting arguments,
 * prefixed by the initial arguments given to the constructor.
 *
 * It is also shown when the client is started without any arguments.
 */
class RunCommandFrame extends Frame implements DialogListener, ActionListener
{
	//
	// The individual text fields and buttons for the dialog.
	//
	private TextArea commandField;
	private Button runButton, closeButton, helpButton;

	//
	// A string of arguments that will always be added to the command line.
	//
	private String[] initialArgs;

	//
	// The usageDialog is necessary to display the client command line syntax.
	//
	private ApplicationDialog usageDialog;

	/**
	 * Creates the frame without initial arguments.
	 */
	RunCommandFrame() {
		// The empty array keeps initialArgs non-null, so runCommand can read its length without a
		// null check.
		this(new String[0]);
	}

	
	/**
	 * Creates the frame.
	 * 
	 * @param args Arguments that are always placed before the typed command line
	 */
	RunCommandFrame(String[] args) {
		super();
		// Register this frame with the window registry.
		WindowRegistry.register(this);
		// Save the argument for later.
		initialArgs = args;

		setLayout(new BorderLayout());
		setBackground(Color.lightGray);
		setTitle(Strings.bundle.getString("ENG_CITRIX_ICA_CLIENT"));

		// The screen size is used to size the frame.
		Dimension size = getToolkit().getScreenSize();

		// Create the buttons.
		runButton = new Button(Strings.bundle.getString("RUN"));
		runButton.setActionCommand("OK");
		runButton.addActionListener(this);

		closeButton = new Button(Strings.bundle.getString("CLOSE"));
		closeButton.setActionCommand("CANCEL");
		closeButton.addActionListener(this);

		helpButton = new Button(Strings.bundle.getString("HELP"));
		helpButton.setActionCommand("HELP");
		helpButton.addActionListener(this);

		// Create the text field.
		commandField = new TabTextArea(runButton);
		add("North", new Label(Strings.bundle.getString("ENG_ENTER_COMMAND_TITLE")));
		add("Center", commandField);

		// Add the buttons to the bottom of the dialog.
		Container buttons = new Panel();
		// Buttons are added close, help, run, so the run button comes last in the row.
		buttons.setLayout(new ReflowFlowLayout(2));
		buttons.add(closeButton);
		buttons.add(helpButton);
		buttons.add(runButton);
		add("South", buttons);

		// Show the dialog.
		setSize(size.width / 2, 150);
		// Focus is requested on the text area so typing can start without a click.
		commandField.requestFocus();

		addWindowListener(new RunFrameCloseListener());
	}


	/**
	 * This method is defined in the ActionListener interface.  There is
	 * no ActionPerformed event for the text area.
	 * 
	 * @param e The button event
	 */
	public void actionPerformed(ActionEvent e) {
		// The action commands set on the three buttons in the constructor select the branch; any
		// other command is ignored.
		if ("OK".equals(e.getActionCommand()))
		{ runCommand(); }

		else if ("CANCEL".equals(e.getActionCommand()))
		{ closeWindow(); }

		else if ("HELP".equals(e.getActionCommand()))
		{ showUsage(); }
	}

// Static/final methods.

	/**
	 * This method converts the text inside the command edit box to an
	 * array of arguments and launches the SessionManager with them.
	 */
	private void runCommand() {
		String commandText = commandField.getText();

		CommandLineTokenizer arguments = new CommandLineTokenizer(commandText);

		// The combined array holds the initial arguments first, then every typed token; with two
		// initial arguments and three tokens it has five slots.
		String[] args = new String[initialArgs.length + arguments.countTokens()];

		int i;
		for (i = 0; i < initialArgs.length; i++)
		{ args[i] = initialArgs[i]; }

		// The index i carries over from the copy loop, so tokens fill the slots right after the
		// initial arguments.
		while (i < args.length)
		{ args[i++] = arguments.nextToken(); }

		// Launch the ICA session right away.
		SessionManager.getInstance().launch(args, false, true);
	}

	
	/**
	 * This code launches the usage dialog that explains the human-readable
	 * command line syntax.
	 */
	private void showUsage() {
		// The usage dialog is created once and reused until closeWindow or dialogUpdate drops it.
		if (usageDialog == null) {
			usageDialog = createUsageDialog();
			// This prevents the dialog from being resized.
			usageDialog.setResizable(false);
			// Closing the dialog by its icon only hides it, so the same instance is shown again on
			// the next help request.
			usageDialog.addWindowListener(new UsageCloseListener());
		}

		usageDialog.show();
	}

	/**
	 * This is a generic method to create and return a new usage dialog.
	 * 
	 * @return The usage dialog
	 */
	private final ApplicationDialog createUsageDialog()
	{
		String title = Strings.bundle.getString("ENG_USAGE_TITLE");
		String usage = Strings.bundle.getString("ENG_USAGE_TEXT");

		return new ApplicationDialog(this,
			ImageLoader.getDialogOwner(),
			true, title, usage
			, 2
			, 1, 1);
	}

	
	/**
	 * This is a generic method to create and return a new version dialog.
	 * 
	 * @return The version dialog
	 */
	private final ApplicationDialog createVersionDialog()
	{
		String title = "Version Info";
		String major = Integer.toHexString(BuildInfo.getVersionCode());
		// The version text joins the hex version code with fixed parts and the service version.
		String beta = "." + 1079;
		String service = "." + BuildInfo.getServiceVersion();
		String usage = major + " " + "4.11" + beta + service;


		return new ApplicationDialog(this,
			ImageLoader.getDialogOwner(),
			true, title, usage
			, 0
			, 1, 1);
	}


	/**
	 * Closes the usage dialog, if any, and this frame, and removes the
	 * frame from the window registry.
	 */
	private void closeWindow() {
		// If there is a usage dialog, dispose of it.
		if (usageDialog != null) {
			// The usage dialog is disposed before the frame so it does not stay open after its
			// owner is gone.
			usageDialog.dispose();
			usageDialog = null;
		}
		// Get rid of the frame.
		dispose();
		// Remove the window from the registry.
		WindowRegistry.unregister(this, 0);
	}

	
// Standard interfaces.

	/**
	 * This is defined by the DialogListener interface.
	 * 
	 * @param dialog The object (dialog) that is signaling the event
	 * @param event The event code sent by the dialog
	 */
	public void dialogUpdate(Object dialog, int event)
	{
		// All we have to do is close the usage dialog.
		if (dialog == usageDialog) {
			// Clearing the field makes the next help request build a fresh dialog.
			usageDialog.dispose();
			usageDialog = null;
		}
	}

// Inner classes.

	/**
	 * Closes the run frame when its close icon is clicked.
	 */
	private final class RunFrameCloseListener extends WindowAdapter
	{
		//
		// The frame that will be closed.
		//
		private final RunCommandFrame runFrame = RunCommandFrame.this;

		public void windowClosing(WindowEvent event) {
			runFrame.closeWindow();
		}
	}

	
	/**
	 * Hides the usage dialog when its close icon is clicked.
	 */
	private final class UsageCloseListener extends WindowAdapter
	{
		//
		// The frame that owns the usage dialog.
		//
		private final RunCommandFrame runFrame = RunCommandFrame.this;

		public void windowClosing(WindowEvent event) {
			// Reached only after showUsage has created the dialog, so usageDialog is set here.
			runFrame.usageDialog.setVisible(false);
		}
	}
}
