package com.pelvaro;

import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.AboutPanel;
import com.pelvaro.client.Ui.SessionManager;
import com.pelvaro.client.Ui.SplashScreen;
import com.pelvaro.client.Ui.applet.IcaApplet;
import com.pelvaro.client.Ui.application.IcaApplication;
import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.connections.ConnectionOptions;
import com.pelvaro.client.connections.FarmListener;
import com.pelvaro.client.connections.TreeView;
import com.pelvaro.client.pn.UI.AWT.ViewBuilder;
import com.pelvaro.client.help.HelpViewer;

import java.util.Locale;

import netscape.security.PrivilegeManager;

/**
* PN Java Applet.
* Runs the Java client as an applet inside of a browser, or as an
* application through main.
*
* @see com.pelvaro.client.Ui.applet.IcaApplet
*/
public final class pn extends IcaApplet implements Runnable 
{
	private final static String DBG_PRE    = "pn>                 ";

	private TreeView   controller;
	private ConfigNode trunk;
	private FarmListener gFarmManager;
    private Thread gThread;
	private boolean gIsFarmCreated = false;

	public void init() {
		ImageLoader.mode = ImageLoader.MODE_PN_APPLET;
		ImageLoader.lastMode = ImageLoader.MODE_BROWSER;
		initialize(this);
		setStatusPanel(new com.pelvaro.client.Ui.AboutPanel());
		setStatusText(LocaleManager.pnStrings.getString("PN_LOADING"));
		repaint();
		HelpViewer.setCodeBase(this);
	}

	private void initialize(IcaApplet applet) {
		displayArea = (new SessionManager(applet));
		// The privilege may not be available; carry on without it.
		try {
			PrivilegeManager.enablePrivilege("UniversalPropertyRead");
		} catch (RuntimeException ex) {
		}
		Locale l = displayArea.getLocale();
		LocaleManager.loadPnStrings(l);
		if (ImageLoader.lastMode != ImageLoader.MODE_BROWSER) {
			Locale.setDefault(l);
		}
		setLocale(l);
		ImageLoader.initImages(this);
		ImageLoader.initFonts(this);
		ImageLoader.initCursors(this);
		ImageLoader.initBitmaps(this);
		ImageLoader.initPalette(this);
		ImageLoader.initIcons(this);
	}

	private void initializePN() {
		gFarmManager = new FarmListener(profile, displayArea);
		gFarmManager.run();
		gIsFarmCreated = true;
		trunk = ConnectionOptions.create(profile, gFarmManager, this, displayArea);
	}

	public void run() {
		super.run();
		initializePN();
		new ViewBuilder(this).build(trunk);
		setStatusVisible(false);
		validate();
		doLayout(); // force layout
		repaint();
	}

	private void startUI(SplashScreen splash){
  		controller = new TreeView(trunk, gFarmManager);
		controller.display();
	}

	public static void main(String[] args) {
		ImageLoader.mode = ImageLoader.MODE_PN_APPLET;
		ImageLoader.lastMode = ImageLoader.MODE_APPLICATION;
		pn applet = new pn();
		applet.profile = IcaApplication.createQuiet(args);
		applet.initialize(null);
		SplashScreen splash = applet.startSplashScreen();
		TreeView.showSplash(splash);
		applet.initializePN();
		applet.startUI(splash);
	}

	private SplashScreen startSplashScreen() {
		SplashScreen splash1 = new SplashScreen(new AboutPanel());
		splash1.setVisible(true);
		return splash1;
	}

    public void setSessionManager(SessionManager newDisplayArea) {
        displayArea = newDisplayArea;
    }

    public SessionManager getSessionManager() {
        return (displayArea);
    }

	public FarmListener getFarmManager() { return gFarmManager; }

    public void setFarmManager(FarmListener fm) {
        gFarmManager = fm;
    }

	public void start() {
		if (gThread == null && !gIsFarmCreated) {
			gThread = new Thread(this);
			gThread.start();
		}
	}

	public void stop() {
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
	 	if (gFarmManager != null) try { gFarmManager.close(false);;} catch (Exception e) {  }
	    if (gThread != null) gThread.stop();
	}
}
