/*
 * Hosts remote sessions inside the connection center. initialize() prepares the client environment
 * and creates the applet object, which also serves as the profile, then resolves the locale and
 * calls activate(). The first manager to activate becomes the static instance and shows the
 * connection panel; any later manager only shows a progress panel. launchSession() always goes
 * through the static instance: launch() tries to reconnect a matching existing session and
 * otherwise builds, registers and connects a new one. onSessionClosed() prunes finished sessions
 * and may close the center once none are left and no launch is pending.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.client.session.SessionEventListener;
import com.pelvaro.client.util.ProfileInitializer;
import com.pelvaro.client.widgets.StatusListener;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * Used for instantiating and launching sessions in connection center.
 */
public class ConnectionCenterManager implements com.pelvaro.client.Ui.CenterController, com.pelvaro.client.SessionLauncher, SessionEventListener {
	// Set up the active flag
	private static boolean active = false;
	/**
	 * The primary manager, set by the first activate() and cleared by shutdown(); every
	 * launchSession() call is routed to it.
	 */
	private static ConnectionCenterManager instance;

	private StatusListener statusListener;
	private com.pelvaro.client.icaprofile.l profile;
	private String appletId;
	private boolean autoClose;
	/**
	 * Number of launch() calls in progress, changed only under this monitor; while it is nonzero,
	 * onSessionClosed() will not auto-close the center.
	 */
	private volatile int pendingLaunches = 0;
	/**
	 * Connections registered by launch(), guarded by this object's monitor; launch() and
	 * shutdown() iterate over copies so removals cannot disturb them.
	 */
	Vector sessions = new Vector();

	ConnectionPanel panel;
	ConnectionCenter center;
	
	/**
	 * Lazily cached by minimizeWindow() the first time it is needed.
	 */
	static Class componentClass = null;

	private final static int MAX_RETRIES = 3;
	/**
	 * Pause in milliseconds between reconnect attempts that report result 11.
	 */
	private final static int RETRY_DELAY_MS = 20;

	public void initialize(ConnectionCenter cc) {
		this.center = cc;

		// Set up the ICA client environment
		com.pelvaro.client.ClientEnvironment.initialize();
		// Sets the default locale first so Resources can be used before a profile exists.
		com.pelvaro.client.Resources.setLocale(Locale.getDefault());

		// Create the applet so we can get the profile.
		com.pelvaro.client.Ui.applet.AppletClient applet = createApplet();
		appletId = applet.getAppletId();
		// The applet object doubles as the profile that later steps read.
		profile = applet;
		// The locale is resolved from the profile and the center, then applied to the center and
		// to Resources, and its resources are loaded.
		Locale loc1 = com.pelvaro.client.Resources.resolveLocale(profile, center);
		center.setLocale(loc1);
		com.pelvaro.client.Resources.setLocale(loc1);
		com.pelvaro.client.Resources.loadLocale(loc1);

		//synchronize active variable and instance variable
		activate(this);
	}

//********************************************
// Application Controll functions
//********************************************

	public synchronized boolean hasActiveSession() {
		// Returns true when the first registered session reports isActive(); an empty vector gives
		// false.
		Enumeration e = sessions.elements();
		com.pelvaro.client.session.Connection c;

		if (e.hasMoreElements()) {
			c = (com.pelvaro.client.session.Connection) e.nextElement();

			if (c.isActive())
				return true;
		}

		return false;
	}

	public synchronized boolean hasLiveSession() {
		Enumeration e = sessions.elements();
		com.pelvaro.client.session.Connection c;

		if (e.hasMoreElements()) {
			c = (com.pelvaro.client.session.Connection) e.nextElement();

			int state = c.getState();

			// A state other than 0 or 4 counts as live; onSessionClosed() treats those same two
			// states as removable.
			if (state != 0 && state != 4)
				return true;
		}

		return false;
	}

	public void launchSession() {
		try {
			// A secondary manager passes its own applet id, profile and progress panel, while the
			// new connection is stored in the primary's sessions. If no primary exists, the
			// resulting exception is only printed.
			instance.launch(appletId, profile, statusListener);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void onStop() {
	}

	public synchronized void shutdown() {
		// Only let the 'active' client try to shutdown the applet
		if (this != instance) {
			return;
		}

		// Shutdown sessions; enumerate a copy since sessions are removed on the way.
		Enumeration e = ((Vector) sessions.clone()).elements();
		com.pelvaro.client.session.Connection c;

		while (e.hasMoreElements()) {
			c = (com.pelvaro.client.session.Connection) e.nextElement();
			c.close();
			sessions.removeElement(c);
		}

		active = false;
		// Clearing instance lets the next manager that activates become the primary.
		instance = null;
		// clear out the appletviewport's listener.
		com.pelvaro.client.Ui.ViewportListeners.uninstall(center);
	}

	/**
	 * Static and synchronized, so managers activating concurrently cannot both become the primary.
	 */
	private static synchronized void activate(ConnectionCenterManager client) {
		if (instance == null) {
			// First instance: show the connection panel.
			instance = client;
			instance.setupAppletPanel();
			active = true;

			// setup appletviewport's listener
			com.pelvaro.client.Ui.ViewportListeners.install(instance.center);
			// Profile-wide initialization runs only for the primary manager's profile.
			ProfileInitializer.initialize(instance.profile);
			com.pelvaro.client.util.ProfileOptions.initialize(instance.profile);
		} else {
			//another instance is already active, only show the status panel
			client.setupStatusPanel();
			active = false;
		}
	}

	private void minimizeWindow() {
		Class c = null;
		Object instance = null;
		Method mtd = null;

		ConnectionCenter c2 = this.center;

		// Only on a legacy JVM, this calls minimizeWindow(Component) on the center by reflection;
		// if lookup or invocation fails, the step is silently skipped.
		if (com.pelvaro.client.ClientEnvironment.isLegacyJvm()) {
			try {
				c = Class.forName("com.pelvaro.client.Ui.conncenter.v");
				instance = c.newInstance();
				mtd = c.getMethod("minimizeWindow", new Class[] { componentClass==null ? componentClass=loadClass("java.awt.Component") : componentClass });
			} catch (ClassNotFoundException ex)   { }
			  catch (NoSuchMethodException ex)    { }
			  catch (InstantiationException ex)   { }
			  catch (IllegalAccessException ex) { }

			try {
				if (mtd!=null)
					mtd.invoke(instance, new Object[] { c2 });
			} catch (InvocationTargetException ex)	{ }
			  catch (IllegalAccessException ex) { }
		}
	}

	//Reuses a matching session if it can be reconnected, else starts a new one.
	public void launch(String appletId, com.pelvaro.client.icaprofile.l profile, StatusListener statusListener) {
		try {
			com.pelvaro.client.session.Connection connection = null;
			com.pelvaro.client.Ui.application.ApplicationInfo appInfo;
			SessionMatcher matcher = new SessionMatcher();

			//see if there is a sessionWindow to be reused
			boolean connected = false;
			
			Vector sessionsClone;
			
			// Counting the launch and taking the snapshot under the same lock means
			// onSessionClosed() sees the launch as pending before any session is examined.
			synchronized (this) {
				pendingLaunches++;
				sessionsClone = (Vector) sessions.clone();
			}
			
			try {
				Enumeration e = sessionsClone.elements();
				// Stops at the first matching session that reconnects successfully.
				while (!connected && e.hasMoreElements())
				{
					connection = (com.pelvaro.client.session.Connection) e.nextElement();
	
					if (matcher.matches(connection, profile))
						connected = tryConnect(connection, profile, statusListener);
				}

				if (connected) {
					// For a ProgressPanel listener, onCancel() closes the center unless the
					// environment is restricted.
					if (statusListener != null)
						statusListener.onCancel();
				} else {
					if (statusListener != null)
						statusListener.clearStatus();

					try {
						connection = new com.pelvaro.client.session.Connection();
						connection.setProfile(profile);
						connection.setAppletId(appletId);
						connection.setConnectionSettings(com.pelvaro.client.session.ConnectionSettings.fromProfile(profile));

						// This creates the application object for the session.
						appInfo = com.pelvaro.client.Ui.application.ApplicationInfo.create(connection, profile);

						// Lets the session open documents through this manager's center.
						DocumentShowHandler documentShowHandler = new DocumentShowHandler(this);
						String HostName = com.pelvaro.client.icaprofile.ProfileUtil.getHostName(profile);

						com.pelvaro.client.widgets.WindowHost wf = new com.pelvaro.client.widgets.WindowHost(appInfo);
						com.pelvaro.client.session.WindowContext windowContext = new com.pelvaro.client.session.WindowContext(HostName, appInfo.getTitle(), wf, appInfo.getIcon(), appInfo.getTitle(), documentShowHandler);
						windowContext.setStatusListener(statusListener);
						connection.setWindowContext(windowContext);

						// The manager receives close events, and the panel adds tree and button
						// listeners for the new session.
						connection.addListener(this);
						panel.attachListeners(connection);

						synchronized (this) {
							// Registered before connect(), so a close event raised during
							// connecting finds it in sessions.
							sessions.addElement(connection);
						}
						
						connection.connect();

						// Minimizes only when a primary manager exists, since active is static.
						if (active)
							minimizeWindow();
					} catch (com.pelvaro.client.util.LaunchException ex) {
						ex.printStackTrace();
						boolean listed;
						synchronized (this) {
							// Closes the connection only if it was still listed; if the failure
							// happened before registration, or onSessionClosed() already removed
							// it, nothing is closed.
							listed = sessions.removeElement(connection);
						}
						if (listed) {
							connection.removeListener(this);
							connection.close();
						}
					}
				}
			} finally {
				synchronized (this) {
					// Runs on every path, so an exception cannot leave auto-close blocked.
					pendingLaunches--;
				}
			}
		} catch (Throwable t) {
			// Rethrows the original throwable, checked or not, without declaring it.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Called by the connection to notify that it has been closed/changed state.
	 */
	public synchronized void onSessionClosed(com.pelvaro.client.session.SessionEvent session) {
		// Only events of type 0 cause pruning.
		if (session.getType() == 0) {
			// remove it from the vector if it's now closable.
			Enumeration e = sessions.elements();
			com.pelvaro.client.session.Connection c;

			// Removes at most one session per event: the first whose state is 0 or 4.
			while (e.hasMoreElements()) {
				c = (com.pelvaro.client.session.Connection) e.nextElement();
				int state = c.getState();

				if (state == 0 || state == 4) {
					sessions.removeElement(c);
					c.removeListener(this);
					break;
				}
			}

			// Auto-close is posted to the UI thread only when no launch is in flight, CCAutoClose
			// is enabled and no session remains.
			if (pendingLaunches == 0 && autoClose && sessions.isEmpty()) {
				com.pelvaro.client.util.UiThread.invokeLater(new AutoCloseTask(this));
			}
		}
	}

	private boolean tryConnect(com.pelvaro.client.session.Connection connection, com.pelvaro.client.icaprofile.l profile, StatusListener listener) {
		// Retry the reconnect up to MAX_RETRIES times while it reports result code 11.
		boolean connected = false;
		// reconnect() signals completion through this object; the wait loop needs its monitor and
		// rechecks isDone() after each wakeup.
		ReconnectWaiter lock = new ReconnectWaiter(this, null);
		int progressPct = 0;
		String description = "";
		// The initial program and user name from the profile are passed to every reconnect
		// attempt.
		String app = ((com.pelvaro.client.icaprofile.ProfileReader) profile).getString("InitialProgram", null);
		String userName = com.pelvaro.client.icaprofile.ProfileUtil.getUserName(profile);
		if (listener != null)
			listener.showMessage(progressPct, description);

		// Try to reconnect the session
		synchronized (lock) {
			try {

				// Example: results 11, 11, 0 show progress 33 and then 66 (100/3 is 33 in integer
				// division), and the third attempt connects, so 100 is shown.
				for (int i = 0; i < MAX_RETRIES; i++) {

					connection.reconnect(app, userName, lock);

					while (!lock.isDone())

						lock.wait();

					int result = lock.getResult();
					// Only result 0 counts as connected; any result other than 11 stops retrying.
					connected = (result == 0);

					if (result == 11) {
						progressPct += 100 / 3;
						if (listener != null)
							listener.showMessage(progressPct, description);
						com.pelvaro.client.ClientUtil.sleep(RETRY_DELAY_MS);
					} else {
						break;
					}

				}

			} catch (com.pelvaro.client.session.SessionStateException ip_ex) {
			} catch (com.pelvaro.client.session.SessionException nc) {
				// A SessionException is printed, and the method returns false unless an earlier
				// attempt had already connected; state exceptions and interrupts are ignored the
				// same way.
				nc.printStackTrace();
			} catch (InterruptedException ie) {
			}
		}

		if (connected && listener != null) {
			listener.showMessage(100, description);
		}

		return connected;
	}

	private com.pelvaro.client.Ui.applet.AppletClient createApplet() {
		com.pelvaro.client.Ui.applet.AppletClient applet = null;

		// Create a new instance of the ICA client.
		try {
			applet = new com.pelvaro.client.Ui.applet.AppletClient(center);
		} catch (Throwable t) {
			// On failure the exception is printed and null is returned.
			t.printStackTrace();
		}

		return applet;
	}

	/**
	 * Reads CCAutoClose (default true) and places a ConnectionPanel in the center, using a host
	 * built from the center's frame for the properties window.
	 */
	private void setupAppletPanel() {
		// Close the connection center when the last session is gone.
		autoClose = ((com.pelvaro.client.icaprofile.ProfileReader) profile).getBoolean("CCAutoClose", true);

		//set up Center part -- sessiontree
		com.pelvaro.client.widgets.WindowHost wf = new com.pelvaro.client.widgets.WindowHost(com.pelvaro.client.ClientUtil.findFrame(center));

		center.getContentPane().setLayout(new BorderLayout());
		panel = new ConnectionPanel(wf, profile);
		center.getContentPane().add("Center", panel);
	}

	private void setupStatusPanel() {
		center.getContentPane().setLayout(new BorderLayout());
		// The progress panel becomes the status listener that launchSession() hands to the
		// primary.
		ProgressPanel pnl = new ProgressPanel(this.center);
		statusListener = pnl;
		center.getContentPane().add("Center", pnl);
	}
	
	/**
	 * Turns a missing class into NoClassDefFoundError, so the caller gets an unchecked error.
	 */
	static Class loadClass(String className) {
		Class clazz;
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException ee) {
			throw new NoClassDefFoundError(ee.getMessage());
		}
		return clazz;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the throwable is thrown as is; the RuntimeException return
		// type only lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}
