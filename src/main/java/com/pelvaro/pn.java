/*
 * Runs the program neighborhood client either as a browser applet or, through main, as an
 * application. As an applet, init builds the session manager, loads engine and PN strings and
 * icons, and shows a loading panel. start then launches a thread whose run loads the applet
 * profile, runs the farm listener, builds the connection tree, shows it in a NeighborhoodView and
 * hides the panel. As an application, main reads the profile from the arguments, shows a splash
 * screen, builds the same tree and opens a TreeView with its find frame. gIsFarmCreated decides
 * whether start spawns a thread and whether stop tears down.
 */
package com.pelvaro;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.Ui.SessionManager;
import com.pelvaro.client.Ui.SplashScreen;
import com.pelvaro.client.Ui.applet.AppletICAProfile;
import com.pelvaro.client.Ui.application.ConfigStore;
import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.connections.ConnectionOptions;
import com.pelvaro.client.connections.FarmListener;
import com.pelvaro.client.connections.TreeView;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.pn.UI.AWT.NeighborhoodView;
import com.pelvaro.client.help.AboutPanel;
import com.pelvaro.client.help.HelpViewer;

import java.applet.Applet;
import java.awt.Component;
import java.util.Locale;

import netscape.security.PrivilegeManager;

/**
* PN Java Applet.
* Runs the Java client as an applet inside of a browser, or as an
* application through main.
*
* @see com.pelvaro.client.Ui.applet.IcaApplet
*/
public final class pn extends Applet implements Runnable 
{
	private final static String DBG_PRE    = "pn>                 ";

	private TreeView   controller;
	private ConfigNode trunk;
	private FarmListener gFarmManager;
    private Thread gThread;
	/**
	 * Set to true by initializePN right after the farm listener's run returns.
	 */
	private boolean gIsFarmCreated = false;
	private SessionManager sessionManager;
	private IcaProfileWriter profile;
	private Component statusPanel;

	public void init() {
		StringUtils.mode = StringUtils.MODE_PN_APPLET;
		StringUtils.lastMode = StringUtils.MODE_BROWSER;
		initialize(this);
		setStatusPanel(createAboutPanel());
		setStatusText(LocaleManager.pnStrings.getString("PN_LOADING"));
		repaint();
		HelpViewer.setCodeBase(this);
	}

	/**
	 * applet is null when called from main, so the session manager is then built without an
	 * applet.
	 */
	private void initialize(Applet applet) {
		sessionManager = (new SessionManager(applet));
		// The privilege may not be available; carry on without it.
		try {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
		} catch (RuntimeException ex) {
		}
		Locale l = sessionManager.getLocale();
		LocaleManager.loadEngineStrings(l);
		LocaleManager.loadPnStrings(l);
		// The JVM default locale is changed only outside the browser; inside a browser only this
		// applet's locale is set.
		if (StringUtils.lastMode != StringUtils.MODE_BROWSER) {
			Locale.setDefault(l);
		}
		setLocale(l);
		StringUtils.getBigIcon();
		StringUtils.getCustomFolderIcon(this);
		StringUtils.getConnectionIcon(this);
		StringUtils.getDefaultIcon();
		StringUtils.getFarmIcon(this);
		StringUtils.getDefaultFarmIcon(this);
	}

	private void initializePN() {
		gFarmManager = new FarmListener(profile, sessionManager);
		// run is called directly on the current thread rather than started as a new thread, and it
		// returns before the listener is passed to ConnectionOptions.create.
		gFarmManager.run();
		gIsFarmCreated = true;
		trunk = ConnectionOptions.create(profile, gFarmManager, this, sessionManager);
	}

	public void run() {
		// profile must be set before initializePN, which passes it to both the farm listener and
		// the connection tree.
		profile = new AppletICAProfile(this);
		initializePN();
		new NeighborhoodView(this).showNode(trunk);
		setStatusVisible(false);
		validate();
		doLayout(); // force layout
		repaint();
	}

	private void startUI(SplashScreen splash){
  		controller = new TreeView(trunk, gFarmManager);
		controller.showFindFrame();
	}

	public static void main(String[] args) {
		StringUtils.mode = StringUtils.MODE_PN_APPLET;
		StringUtils.lastMode = StringUtils.MODE_APPLICATION;
		PlatformInfo.detectPlatform();
		pn applet = new pn();
		// On this path the profile comes from the command-line arguments instead of from an
		// applet.
		applet.profile = ConfigStore.fromArgs(args);
		applet.initialize(null);
		SplashScreen splash = applet.startSplashScreen();
		// The splash screen is made the active TreeView frame before the tree is built.
		TreeView.setActiveFrame(splash);
		applet.initializePN();
		applet.startUI(splash);
	}

	private SplashScreen startSplashScreen() {
		SplashScreen splash1 = new SplashScreen(createAboutPanel());
		splash1.setVisible(true);
		return splash1;
	}

	private AboutPanel createAboutPanel() {
		return new AboutPanel(StringUtils.loadImage(this, "com/pelvaro/client/pnsplash.gif", 15938), LocaleManager.pnStrings);
	}

	private void setStatusPanel(Component st) {
		statusPanel = st;
		add(st);
	}

	public void setStatusText(String s) {
		showStatus(s);
	}

	private void setStatusVisible(boolean b) {
		statusPanel.setVisible(b);
	}

    public void setSessionManager(SessionManager newSessionManager) {
        sessionManager = newSessionManager;
    }

    public SessionManager getSessionManager() {
        return (sessionManager);
    }

	public FarmListener getFarmManager() { return gFarmManager; }

    public void setFarmManager(FarmListener fm) {
        gFarmManager = fm;
    }

	public void start() {
		// At most one worker thread is started, and none once the farm exists, so restarting the
		// applet after a finished load does not rebuild the tree.
		if (gThread == null && !gIsFarmCreated) {
			gThread = new Thread(this);
			gThread.start();
		}
	}

	public void stop() {
		// Teardown happens only while loading has not finished; any exception from close is
		// swallowed.
		if (!gIsFarmCreated) {
			if (gFarmManager != null) {
				try { gFarmManager.close(); } catch (Exception e) {}
				gFarmManager = null;
			}

			if (gThread != null) {
				gThread.stop();
				gThread = null;
			}
		}
	}

	public void destroy() {
	 	// Unlike stop, this closes the farm listener, passing false, and stops the thread whatever
	 	// gIsFarmCreated holds.
	 	if (gFarmManager != null) try { gFarmManager.close(false);;} catch (Exception e) {  }
	    if (gThread != null) gThread.stop();
	}
}
