/*
 * Shows help pages in one shared Frame: showHelp creates the instance on first use, stores the
 * locale and opens a topic. Topic names are appended to a base URL that is built once. That base
 * is "help/<lang>/pn/" under the applet code base, or the same folder under the install.root
 * system property. If neither yields a URL, an unavailable dialog appears and later calls go
 * straight to it. A HelpNavigator fills the frame, and its refresh callback keeps Back and Forward
 * enabled only when the history allows.
 */
package com.pelvaro.client.help;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.application.ApplicationDialog;
import com.pelvaro.client.Ui.application.DialogListener;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

public class HelpViewer extends Frame
	implements ActionListener, Refreshable, DialogListener
{
	private Panel contentPanel;
	private Button backButton, forwardButton, topicsButton;

	private HelpNavigator navigator;

	private static ResourceBundle bundle;
	private static String viewerTitle, backLabel, forwardLabel, topicsLabel;

	private Locale locale;
	private static URL codeBase = null;
	/**
	 * Once false, it is never set back to true for this instance.
	 */
	private boolean urlResolvable = true;
	/**
	 * Cached after the first success, so a later locale change no longer affects which language
	 * folder is used.
	 */
	private URL baseUrl;

	private static HelpViewer instance = null;
	private static ApplicationDialog unavailableDialog = null;

	public HelpViewer()
	{
		// The labels are static and loaded once from LocaleManager.pnStrings. Later instances reuse them
		// without another bundle lookup.
		if (bundle == null)
		{
			bundle = LocaleManager.pnStrings;
			viewerTitle = bundle.getString("JAVA_CLIENT_HELP_VIEWER");
			backLabel =
				(new StringBuffer("< "))
					.append(bundle.getString("BACK"))
					.toString();
			forwardLabel =
				(new StringBuffer(String.valueOf(bundle.getString("FORWARD"))))
					.append(" >")
					.toString();
			topicsLabel = bundle.getString("HELP_TOPICS");
		}

		// Set before the navigator is built, because HelpNavigator saves this title as the base of
		// every later title.
		setTitle(viewerTitle);

		contentPanel = new Panel();
		contentPanel.setLayout(new BorderLayout());

		Panel ccp = new Panel();
		ccp.setLayout(new FlowLayout());
		Font font = new Font("SanSerif", Font.BOLD, 14);

		backButton = createButton(ccp, backLabel, font, false);
		forwardButton = createButton(ccp, forwardLabel, font, false);
		// Only Topics starts enabled; Back and Forward wait for history.
		topicsButton = createButton(ccp, topicsLabel, font, true);

		contentPanel.add("North", ccp);
		add("North", contentPanel);

		// The navigator adds its scroll pane at Center of this frame and reports back through
		// refresh after each page.
		navigator = new HelpNavigator(this);
		navigator.setListener(this);

		setIconImage(StringUtils.loadImage("com/pelvaro/client/help.gif"));
		addWindowListener(new CloseListener());
	}

	private Button createButton(Panel ccp, String label, Font font, boolean shown)
	{
		Button button = new Button(label);
		button.setFont(font);
		button.addActionListener(this);
		button.setEnabled(shown);
		ccp.add(button);
		return button;
	}

	/**
	 * Only the first applet's code base is kept.
	 */
	public static void setCodeBase(Applet applet)
	{
		if (codeBase == null)
			codeBase = applet.getCodeBase();
	}

	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		if (source == backButton)
		{
			navigator.goBack();

			if (navigator.canGoBack())
				backButton.setEnabled(true);
			else
				backButton.setEnabled(false);

			if (navigator.canGoForward())
				forwardButton.setEnabled(true);
			else
				forwardButton.setEnabled(false);
		}
		else if (source == forwardButton)
		{
			navigator.goForward();

			if (navigator.canGoBack())
				backButton.setEnabled(true);
			else
				backButton.setEnabled(false);

			if (navigator.canGoForward())
				forwardButton.setEnabled(true);
			else
				forwardButton.setEnabled(false);
		}
		else if (source == topicsButton)
			showTopic("toc.htm");
	}

	private String getHelpLanguage()
	{
		String language;

		if (locale != null)
			language = locale.getLanguage();
		else
			language = Locale.getDefault().getLanguage();

		// Any other language, e.g. "pt", falls back to "en".
		if("fr".equals(language) || "es".equals(language) || "de".equals(language) || "ja".equals(language))
			return language;
		else
			return "en";
	}

	public URL getBaseUrl()
	{
		URL url = null;

		String language = getHelpLanguage();
		if (language == null)
			return null;

		if (codeBase != null)
		{
			try
			{
				// With a code base ending in "/", language "fr" gives "<codeBase>help/fr/pn/".
				url = new URL(new StringBuffer(String.valueOf(codeBase)).append("help/").append(language).append("/pn/").toString());
			}
			catch (MalformedURLException exception)
			{
				System.out.println(exception.toString());
				return null;
			}
		}
		else
		{
			File file = null;

			try
			{
				String installRoot = System.getProperty("install.root");
				if (installRoot != null)
					file = new File(new StringBuffer(String.valueOf(installRoot)).append("/help/").append(language).append("/pn/").toString());

				// The folder must exist and be readable; the trailing '/' lets topic names be
				// appended straight to the URL text.
				if (file != null && file.canRead())
					url = new URL("file", null, file.toString() + "/");
				else
					return null;
			}
			catch (NullPointerException exception)
			{
				System.out.println(exception.toString());
				return null;
			}
			catch (MalformedURLException exception)
			{
				System.out.println(exception.toString());
				return null;
			}
		}

		return url;
	}

	public static void showHelp(String topic, Locale locale)
	{
		if (instance == null)
		{
			instance = new HelpViewer();
			instance.setSize(new Dimension(500, 700));
			instance.setBackground(SystemColor.control);
		}

		// A window that is showing is disposed first; showTopic then calls show again, which
		// brings it back.
		if (instance.isShowing())
			instance.dispose();

		instance.locale = locale;
		instance.showTopic(topic);
	}

	private void showUnavailableDialog()
	{
		// Built once and reused; a later request disposes it before showing it again.
		if (unavailableDialog == null)
			unavailableDialog =
				new ApplicationDialog(
					this,
					this,
					true,
					bundle.getString("HELP_UNAVAILABLE"),
					bundle.getString("HELP_UNAVAILABLE_DESCRIPTION"),
					3,
					1,
					1);
		else
			unavailableDialog.dispose();

		unavailableDialog.show();
	}

	public void dialogUpdate(Object source, int result)
	{
		// Any result from the unavailable dialog just hides it.
		if (source == unavailableDialog)
			unavailableDialog.setVisible(false);
	}

	private void showTopic(String topic)
	{
		if(!urlResolvable)
		{
			showUnavailableDialog();
			return;
		}

		if(null == baseUrl)
			baseUrl = getBaseUrl();
		if(null == baseUrl)
		{
			showUnavailableDialog();
			urlResolvable = false;
			return;
		}

		URL url = null;
		try
		{
			// The topic is appended as text, e.g. ".../help/en/pn/" plus "toc.htm"; the navigator
			// gets this absolute form, so resolving it does not depend on the page already shown.
			url = new URL((new StringBuffer(String.valueOf(baseUrl))).append(topic).toString());
		}
		catch(MalformedURLException ex)
		{
			System.out.println("bad URL");
			return;
		}
		show();
		navigator.navigate(url.toString(), null);
	}

	private String normalizeSeparators(String path)
	{
		char chars[] = new char[path.length()];
		path.getChars(0, path.length(), chars, 0);
		for (int i = 0; i < path.length(); i++)
			if (chars[i] == File.pathSeparatorChar)
				chars[i] = '/';
			else if (chars[i] == File.separatorChar)
				chars[i] = '/';

		return new String(chars);
	}

	/**
	 * Called by the navigator after every display, so the buttons match its history.
	 */
	public void refresh()
	{
		if (navigator.canGoBack())
			backButton.setEnabled(true);
		else
			backButton.setEnabled(false);

		if (navigator.canGoForward())
			forwardButton.setEnabled(true);
		else
			forwardButton.setEnabled(false);
	}

	/**
	 * Closing disposes the window but keeps the shared instance, so the next showHelp reuses it.
	 */
	private final class CloseListener extends WindowAdapter
	{
		private final HelpViewer viewer;

		public void windowClosing(WindowEvent event)
		{
			viewer.dispose();
		}

		CloseListener()
		{
			viewer = HelpViewer.this;
		}
	}
}
