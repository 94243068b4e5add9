/*
 * Keeps the application list published by a server farm, fetches it through a PNDriverLoader,
 * builds it into a folder tree of child nodes and serializes itself into a profile stream as a
 * cache. refreshApplications calls connect, which builds a loader and blocks on this object's
 * monitor until the driver's onStateChanged callback sets stateReported and calls notifyAll; it
 * then sends an update request and waits again for state 6. The fields state, stateReported,
 * loader and aborted are shared between those waiting loops and the callbacks onStateChanged and
 * onEvent. Credentials and the save-password choice are kept both in the properties table and in a
 * Credentials object. persist and save write the farm while keeping the password out of the stream
 * whenever saving it is not allowed.
 */
package com.pelvaro.client.connections;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileWriter;


import com.pelvaro.client.Credentials;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.SessionEventListener;
import com.pelvaro.client.Ui.SessionManager;
import com.pelvaro.client.Ui.application.ConfigStore;
import com.pelvaro.client.icaprofile.ProfileWrapper;
import com.pelvaro.client.module.vd.ProgramNeighborhood.ApplicationList;
import com.pelvaro.client.module.vd.ProgramNeighborhood.ScreenModeSetter;
import com.pelvaro.client.module.vd.ProgramNeighborhood.PNVirtualDriver;
import com.pelvaro.client.module.vd.ProgramNeighborhood.ServerEntry;
import com.pelvaro.client.pn.UI.AWT.MessageDialog;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class ProgramNeighborhoodFarm extends PropertyNode implements SessionEventListener, ScreenModeSetter, Serializable {

	/**
	 * Rebuilt by connect when null or when refreshNeeded is set; onEvent and states 4 and 10 set
	 * it to null.
	 */
	private transient PNDriverLoader loader;
	/**
	 * Transient, so a farm restored by load starts with false here, since deserialization leaves
	 * transient fields at their default values instead of running these initializers.
	 */
	private transient boolean refreshNeeded = true;
	/**
	 * Last state reported by the driver; connect resets it to 8 before each new loader.
	 */
	private transient int state = 8;
	/**
	 * Handshake flag for the wait loops; it is set under this object's monitor in onStateChanged.
	 */
	private transient boolean stateReported = false;
	/**
	 * Set by states 10 and 11 to suppress the "no applications" warning for the current refresh.
	 */
	private transient boolean noAppsWarningSuppressed = false;
	private transient boolean errorShown = false;
	private transient FarmListener listener;
	private transient SessionManager callback;
	private transient ConnectionOptions mirror;
	/**
	 * Set by error events and cleared by event bit 1; while it is set, connect discards the
	 * loader.
	 */
	private transient boolean aborted = false;

	/**
	 * Serialized cache of entries keyed by "folder\name"; a null value means nothing has been
	 * fetched yet.
	 */
	private ApplicationList applications;
	private boolean mirrored = false;

	/**
	 * Name of the profile stream that persist writes to; it is also stored in the profile under
	 * the farm's name.
	 */
	private String cacheKey;
	private transient boolean dirty = true;
	private Credentials credentials;
	private Boolean savePassword;
	private boolean passwordSavingDisabled = true;
	private boolean passwordSavingPolicy = false;
	private static String errorTitle;
	private boolean logonRequired = false;
	/**
	 * Compared by identity in clearSection, so only the default object itself counts as "missing",
	 * never an equal string read from the profile.
	 */
	private static final String NULL_MARKER = "\0";

	public ProgramNeighborhoodFarm() {
		this("", null, null);
	}

	public ProgramNeighborhoodFarm(String name, IcaProfileWriter profile, SessionManager callback) {
		this(name, null, profile, callback);
	}

	public ProgramNeighborhoodFarm(String name, ConfigNode parent, IcaProfileWriter profile, SessionManager callback) {
		
		super(name, TYPE_APPLICATION_SET);
		if (errorTitle == null)
			errorTitle = LocaleManager.pnStrings.getString("ENG_ERROR_TITLE");
		
		setParent(parent);
		setProfile(profile);
		if (this.profile != null)
			initDefaults();
		
		this.callback = callback;
	}

	public ConnectionOptions getMirror() {
		return mirror;
	}

	public void configureMirror(boolean mirrored, ConnectionOptions mirror) {
		this.mirrored = mirrored;
		this.mirror = mirror;
	}

	public void setListener(FarmListener listener) {
		this.listener = listener;
	}
	
	public boolean isMirrored() {
		return mirrored;
	}
	
	public boolean isNameAvailable(String name) {
		
		if (profile == null) return true;
		
		// True when the profile holds a value for this name under the base key, or when no values
		// exist for a section of that name.
		return profile.hasValue(sectionName, baseKey, name) ||
				profile.getValues(sectionName, name) == null;
	}
	
	public boolean hasNoApplications() {
		return (applications == null ? true : false);
	}

	public ApplicationList getApplications() {
		// Fetches again when nothing is cached, when the cache is empty, or when a credential
		// change has marked it stale.
		if (applications == null || applications.isEmpty() || refreshNeeded) {
			logonRequired = false;
			applications = refreshApplications(null);
		}
		return applications;
	}

	public ApplicationList refreshApplications() {
		logonRequired = false;
		return refreshApplications(null);		
	}

	public ApplicationList refreshApplications(ConfigNode requestor) {

		// Reset before connecting, because the callbacks raised during connect are what set them.
		noAppsWarningSuppressed = false;
		errorShown = false;
		if (connect() == false) {
			
			// State 10 set logonRequired: the session manager is asked to launch with this farm's
			// attributes, and the stored password is cleared.
			if (logonRequired) {
				callback.launch(getAttributeNames());
				setPassword(null);
				logonRequired = false;
				return null;
			}

			// The warning appears only for a whole-farm refresh, when no error dialog was shown,
			// nothing is cached and no state suppressed it.
			if (!errorShown && requestor == null &&
				(applications == null || applications.isEmpty()) &&
				!noAppsWarningSuppressed) {
				Object args[] = {getUsername(), getDomain()};
				String warning = MessageFormat.format(
									LocaleManager.pnStrings.getString("PN_NO_APPS_AVAILABLE"),	// NOI18N
									args);
				MessageDialog.showWarning(null, errorTitle, warning);
			}
			return null;
		}

		// connect can return true after an abort has set loader to null.
		if (loader == null) return null;
		
		Hashtable requestedServers = null;
		// A subset of servers is requested only for a mirrored farm refreshed from one of its
		// sub-nodes; otherwise null requests everything.
		if (requestor != null && mirrored) {
			requestedServers = filterApplications(requestor);
		}
		
		// The flag is cleared before sending, so the wait below ends only on a report that arrives
		// after this request.
		synchronized(this) {
			stateReported = false;
		}
		try {
			loader.getDriver().sendUpdateRequest(requestedServers);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// wait until the driver reports a state change
		try {
			// An interrupt ends the wait early; the state check that follows then decides the
			// result.
			synchronized(this) {
				while (!stateReported)
					wait();
			}
		} catch (InterruptedException e) {
			// ignore
		}

		// Only state 6 counts as a completed list; any other reported state returns null and
		// leaves the cache unchanged.
		if (state != 6)
			return null;
		
		ApplicationList applications = loader.getDriver().getApplicationList();
		
		if (loader != null) {
			refreshNeeded = false;
			credentials = loader.getDriver().getCredentials();
		}
				
		// Merge target: this farm, unless the farm is mirrored and a sub-node made the request.
		storeApplications(applications, requestedServers, (requestor == null || !mirrored ? this : requestor));
		loader.shutdown();

		// display message if there are no applications available
		if (requestor == null && (this.applications == null || this.applications.isEmpty()) &&
			!noAppsWarningSuppressed) {
			Object args[] = {getUsername(), getDomain()};
			String warning = MessageFormat.format(LocaleManager.pnStrings.getString("PN_NO_APPS_AVAILABLE"), args);	// NOI18N
			MessageDialog.showWarning(null, errorTitle, warning);
		}

		return this.applications;
	}

	private void mergeApplications(Hashtable newApps, boolean forceRemove, ConfigNode requestor) {

		// A null or empty fetch leaves the cache untouched and does not mark it dirty.
		if (newApps == null || newApps.isEmpty()) return;
		dirty = true;

		if (this.applications == null) {
			// On the first fetch the new table is adopted as is, so it must be an ApplicationList.
			this.applications = (ApplicationList) newApps;
			return;
		}

		String key;
		Enumeration keys = this.applications.keys();

		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();

			ServerEntry originalApp = (ServerEntry) this.applications.get(key);
			ServerEntry newApp = (ServerEntry) newApps.get(key);
			// Cached entries missing from the fetch are flagged for removal, except in a mirrored
			// partial refresh, where the fetch covers only some servers.
			if (newApp == null) {
				if (!mirrored || requestor == this) {
					// item is no longer listed by the farm: mark it as deleted
					// so it is removed from the tree
					originalApp.setFlagged(true);
				}
				continue;
			}

			// An entry replaces the cached one only when its id is higher: a cached id of 3
			// against a new id of 5 is replaced, against a new id of 3 it is kept.
			if (newApp.isFlagged() || forceRemove) {
				originalApp.setFlagged(true);
			} else {
				if (newApp.getId() > originalApp.getId()) {
					this.applications.put(key, newApp);
				}
			}

			// Removing each matched key from the caller's table leaves only the entries that are
			// new to the cache.
			newApps.remove(key);
		}

		Enumeration newEntries = newApps.elements();

		while (newEntries.hasMoreElements()) {
			ServerEntry entry = (ServerEntry) newEntries.nextElement();
			// Key format matches the cache: folder "Office\Tools" and name "Editor" give
			// "Office\Tools\Editor".
			key = entry.getServerSettings().getFolder() + "\\" + entry.getName();	// NOI18N
			this.applications.put(key, entry);
		}
	}

	private void storeApplications(ApplicationList applications, Hashtable filteredServers, ConfigNode requestor) {
		
		// A farm with no name takes the name the driver reports, saves it and replaces the cache
		// as a whole, skipping both the merge and the tree build.
		if (getName() == null || getName().equals("")) {
			dirty = true;
			setName(loader.getDriver().getFarmName());
			properties.put("PNName", getName());
			save();
			this.applications = applications;
			return;			
		}

		// A filtered refresh that returns nothing keeps the whole cache as it is.
		if (filteredServers != null && (applications == null || applications.isEmpty())) return;
		
		mergeApplications(applications, false, requestor);

		// The tree is built only while the farm is attached to a parent node.
		if (getParent() != null) {
			buildTree();
			removeRecursively(requestor);
		}
		persist();
	}

	void rebuildTree() {
		buildTree();
	}
	
	private void buildTree() {
		if (applications == null) return;
		
		String path;
		ConfigNode parent; 
		ConfigNode previousParent;

		Enumeration e = applications.elements();
		while (e.hasMoreElements()) {
			ServerEntry entry = (ServerEntry) e.nextElement();
			
			// An entry with no server settings or no folder is attached directly under the farm.
			path = (entry.getServerSettings() != null ?
					(entry.getServerSettings().getFolder() != null ? entry.getServerSettings().getFolder() : null) : null);
			parent = this;
			
			if (path != null) {
				// Each backslash-separated segment reuses an existing child or creates a
				// SubscribedItem; for "A\B" the farm gets child A, and A gets child B.
				StringTokenizer t = new StringTokenizer(path, "\\");	// NOI18N
				
				while (t.hasMoreElements()) {
					previousParent = parent;
					String name = t.nextToken();
					parent = previousParent.getChild(name);

					if (previousParent.hasChild(name)) continue;

					parent = new SubscribedItem(name, previousParent, getProfile(), this);
					previousParent.attachChild(parent);
				}
			}
			// Flagged entries are removed from their folder by name, while the folders along their
			// path are still created.
			if (entry.isFlagged()) {
				if (parent.hasChild(entry.getName())) {
					parent.removeChild(parent.getChild(entry.getName()));
				}
			} else
				parent.attachChild(entry);
		}
	}

	private boolean connect() {
		// After an error event the old loader is discarded, so a new one is built below.
		if (aborted) loader = null;
		
		// start a new driver when there is none or a refresh is needed
		if (loader == null || refreshNeeded) {
			// Reset before construction, since the PNDriverLoader constructor starts connecting
			// and callbacks can arrive during it.
			state = 8;
			stateReported = false;
			loader = new PNDriverLoader(getLoaderProfile(), this);
		} else return true;

		while (true) {
			// State 2 means connected. An abort still returns true, but with loader set to null,
			// which refreshApplications then checks.
			if (state == 2) {
				if (aborted) loader = null;
				return true;
			}
			try {
				synchronized(this) {
					// The wait is skipped when a report is already pending or an abort is set; the
					// flag is then consumed, so each report is acted on once.
					if (!aborted && !stateReported) wait();
					stateReported = false;
				}
			} catch (InterruptedException e) {
				// ignore
			}

			// States 3, 4, 7 and 10 end the attempt as a failure.
			if (state == 3 ||
				state == 4 ||
				state == 7 ||
				state == 10) break;
		}
		
		// fall back to the address as the farm name
		String farmName = getName();
		if (farmName == null || farmName.equals("")) {	// NOI18N
			farmName = (String) properties.get("Address");
			setName(farmName);
			listener.renameConnection("", farmName);	// NOI18N
		}

		if (aborted) loader = null;
		return false;
	}

	// Returns the cached applications that belong to the servers
	// below the given node
	private Hashtable filterApplications(ConfigNode requestor) {

		// The farm itself gets the whole cache.
		if (requestor == this) return applications;

		Hashtable requestedServers = new Hashtable();
		
		if (requestor instanceof ServerEntry) {
			// a single entry: the whole cached table is returned
			requestedServers.put(((ServerEntry)requestor).getServerSettings().getFolder() + "\\"  + requestor.getName(), requestor);	// NOI18N
			return applications;
		}
		
		if (requestor instanceof SubscribedItem) {
			// Matching is by substring anywhere in the key: the path "Office" selects
			// "Office\Editor" and also "Back Office\Mail".
			String prefix = ((SubscribedItem)requestor).getPath();
			String key;
			Enumeration e = applications.keys();
			while (e.hasMoreElements()) {
				key = (String)e.nextElement();
				if (key.indexOf(prefix) != -1)
					requestedServers.put(key, applications.get(key));
			}
			return requestedServers;
		}
		
		// Any other node type yields an empty table, which is still sent to the driver as a
		// non-null request.
		return requestedServers;		
	}

	private IcaProfileWriter getLoaderProfile() {
		// Application mode with a ConfigStore gets a fresh store built from this farm's
		// attributes, browser mode gets the wrapper restricted to them, and any other case uses
		// the shared profile.
		if ((profile instanceof ConfigStore) && (StringUtils.lastMode == StringUtils.MODE_APPLICATION))
			return ConfigStore.fromArgs(getAttributeNames());
		else if (StringUtils.lastMode == StringUtils.MODE_BROWSER)
			return ((ProfileWrapper)profile).restrictTo(getAttributeNames());
		else
			return profile;
	}

	public void setCallback(SessionManager callback) {
		this.callback = callback;
	}

	public SessionManager getCallback() {
		return this.callback;	
	}

	public void updateAddress() {

		String address = null;
		// Address is derived in order: PNName "farm1" gives "farm1*", else the node name plus '*'
		// (also copied into PNName), else the profile's Address.
		String serverURL = (String)properties.get("PNName");
		
		if (serverURL != null && serverURL.length() > 0) {
			address = serverURL + '*';	// NOI18N
		} else if (getName() != null && !getName().equals("")) {		// NOI18N
			address = getName() + '*';	// NOI18N
			properties.put("PNName", getName());
		} else {
			address = profile.getString("Address", null); 
		}
		
		// An empty or missing result leaves the stored Address unchanged.
		if (address != null && !address.equals(""))	// NOI18N
			properties.put("Address", address);
	}

	public void attachChild(ConfigNode node) {
		// The mirror is updated first, so both trees keep the same children.
		if (mirrored && mirror != null)
			mirror.attachChild(node);
		super.attachChild(node);
	}

	public void removeChild(ConfigNode node) {
		if (mirrored && mirror != null)
			mirror.removeChild(node);
		super.removeChild(node);
	}

	/**
	 * Synchronized with persist, which detaches and then restores the parent while holding this
	 * monitor.
	 */
	public synchronized ConfigNode getParent() {
		return super.getParent();
	}

	public synchronized void setParent(ConfigNode parent) {
		super.setParent(parent);
	}

	public void setName(String text) {
		// A rejected name is ignored silently; an accepted one marks the cache for rewriting.
		if (isValidNewName(text)) {
			super.setName(text);
			this.dirty = true;
		}
	}

	public void removeAllKeys() {
		// The cache section is dropped under the monitor before the superclass removes the keys
		// and the listener is told.
		synchronized (this) {
			if (cacheKey != null)
				profile.removeSection(cacheKey);
			cacheKey = null;
		}

		super.removeAllKeys();

		if (listener != null) {
			listener.removeConnection(this);
		}
	}

	public void onReset() {
		save();
		if (loader != null) loader.shutdown();
	}

	public synchronized void save() {

		// The cache is written first; then the password and Address are taken out of the
		// properties while the superclass saves, and put back in finally even when that save
		// throws.
		persist();

		String savedPassword = getPassword();
		setPassword(null);
		final String address = (String) properties.remove("Address");
		try { 
			super.save();
		} finally {
			if (address != null)
				properties.put("Address", address);
			if (savedPassword != null)
			setPassword(savedPassword);
		}
	}

	protected void initDefaults() {

		// The section and base key are assigned before the superclass defaults run.
		sectionName = "pn";
		baseKey = "Program Neighborhood";	// NOI18N
		super.initDefaults();

		putStringIfPresent("PNName", "");
		updateAddress();

		putBooleanDefault("UseAlternateAddress", false);
		// Unlike the default calls around it, these two values are overwritten on every
		// initialisation.
		properties.put("ProtocolMask", new Integer(1));
		properties.put("NoAutoDetectProtocol", new Boolean(true));
		putIntDefault("ConnectType", 1);

		putBooleanDefault("PersistentCacheEnabled", false);
		putIntDefault("DefaultVideoType", 0);
		putIntDefault("EncryptionlevelSession", 1);
		putBooleanDefault("NoDesktopInt", false);
		putBooleanDefault("PNCacheRefresh", false);

		// username, domain and password
		putStringIfPresent("Username", "");
		putStringIfPresent("Domain", "");
		
		putBooleanDefault("SavePNPassword", true);
		putBooleanDefault("NoSavePWordOption", false);
		this.passwordSavingDisabled = readBoolean("NoSavePWordOption", false);

		// check for a password saving policy
		this.passwordSavingPolicy = profile.getBooleanInSection("user", "WFClient", 	// NOI18N
				"NoSavePWordOption", false);
		if (passwordSavingPolicy == true)
			this.passwordSavingDisabled = true;
	}

	protected void onDefaultsLoaded() {

		// tcp browser addresses servers
		if (tcpBrowserAddresses != null) return;
		// Runs once, and only when at least the first TcpBrowserAddress key exists.
		if (profile.getString("TcpBrowserAddress", null) == null) return;

		String key;
		String value;
		tcpBrowserAddresses  = new String[15];

		for (int i = 0; i < 15; i++) {
			key = "TcpBrowserAddress";
			// Slot 0 reads "TcpBrowserAddress" and slot i reads the key suffixed with i+1, so i=1
			// reads "TcpBrowserAddress2" and i=14 reads "TcpBrowserAddress15".
			key += (i == 0 ? "" : String.valueOf(i + 1));
			value = profile.getString(key, "-----");
			// "-----" is only the default passed to the lookup, used to detect a missing key,
			// which is stored as null.
			tcpBrowserAddresses[i] = (value.equals("-----") ? null : value);
		}
	}

	public String getPNName() {
		return (String) properties.get("PNName");
	}

	public int getConnectType() {
		return (Integer) properties.get("ConnectType");
	}

	public String getUsername() {
		return (String) properties.get("Username");
	}

	public synchronized String getPassword() {
		return getCredentials().getPassword();
	}

	public String getDomain() {
		return (String) properties.get("Domain");
	}

	public boolean isSavePassword() {
		return getSavePassword();
	}

	public boolean isPasswordSavingDisabled() {
		return passwordSavingDisabled;
	}

    public void setUseAlternateAddress(boolean value) {
    	properties.put("UseAlternateAddress", new Boolean(value));	// NOI18N
    }

    public void setNoDesktopInt(boolean value) {
    	properties.put("NoDesktopInt", new Boolean(value));	// NOI18N
    }

    public void setPNCacheRefresh(boolean value) {
    	properties.put("PNCacheRefresh", new Boolean(value));	// NOI18N
    }

    public void setDefaultVideoType(int videoType) {
    	properties.put("DefaultVideoType", new Integer(videoType));	// NOI18N
    }

    public void setEncryptionLevelSession(int encryptionLevelSession) {
    	properties.put("EncryptionlevelSession", new Integer(encryptionLevelSession));	// NOI18N
    }

	public void setPNName(String serverURL) {
		properties.put("PNName", serverURL);
		updateAddress();
	}

	public void setConnectType(int connectType) {
		properties.put("ConnectType", new Integer(connectType));
	}

	public void setUsername(String name) {
		// Only an actual change marks the cache stale and updates the credentials as well.
		if (!name.equals((String) properties.get("Username"))) {
			refreshNeeded = true;
			properties.put("Username", name);
			if (credentials != null) {
				credentials.setUsername(name);
			}
		}
	}

	public void setDomain(String domain) {
		if (!domain.equals((String) properties.get("Domain"))) {
			refreshNeeded = true;
			properties.put("Domain", domain);
			if (credentials != null) {
				credentials.setDomain(domain);
			}
		}
	}

	public synchronized void setPassword(String password) {
		boolean changed;
		// Clearing sets the credential password to empty, removes the property and writes a true
		// "Password" flag under the farm's subkey.
		if (password == null) {
			changed = getCredentials().setPassword("");
			properties.remove("Password");
			profile.setBooleanInSection(sectionName, getSubKey(), "Password", true);
		} else {
			changed = getCredentials().setPassword(password);
			properties.put("Password", password);
		}
		// Only a change reported by Credentials forces a new fetch and a rewrite of the cache.
		if (changed) {
			refreshNeeded = true;
			this.dirty = true;
		}
	}

	public void setSavePassword(boolean savePassword) {
		// Ignored while saving is disabled; the cache is marked dirty only on the first setting or
		// on a change.
		if (passwordSavingDisabled)
			return;
		if (this.savePassword == null || this.savePassword.booleanValue() != savePassword)
			this.dirty = true;
		this.savePassword = (savePassword == true ? Boolean.TRUE : Boolean.FALSE);
		properties.put("SavePNPassword", this.savePassword); 
	}

	public boolean isPNCacheRefresh() {
		return ((Boolean) properties.get("PNCacheRefresh")).booleanValue();
	}
	
    public boolean isNoDesktopInt() {
		return ((Boolean) properties.get("NoDesktopInt")).booleanValue();
	}

    public boolean isNoAutoDetectProtocol() {
		return ((Boolean) properties.get("NoAutoDetectProtocol")).booleanValue();
	}
	
	public boolean isUseAlternateAddress() {
		return ((Boolean) properties.get("UseAlternateAddress")).booleanValue();
	}

	public int getProtocolMask() {
		return ((Integer) properties.get("ProtocolMask")).intValue();
	}
	
	public int getDefaultVideoType() {
		return ((Integer) properties.get("DefaultVideoType")).intValue();
	}

	public int getEncryptionLevelSession() {
		return ((Integer) properties.get("EncryptionlevelSession")).intValue();
	}
	
	public Credentials getCredentials() {
		// Built lazily from the driver's credentials when a driver exists, otherwise as an empty
		// Credentials.
		if (credentials == null) {
			if (loader != null) {
				PNVirtualDriver driver = loader.getDriver();
				if (driver != null) {
					credentials = driver.getCredentials();
			}
			}
			if (credentials == null)
				credentials = new Credentials(new byte[0], new byte[0], new byte[0]);
		}
		return credentials;
	}
	
	public Boolean getSavePassword() {
		// Disabled saving always yields FALSE; otherwise the driver's choice is used, and TRUE
		// when there is none.
		if (savePassword == null) {
			if (!passwordSavingDisabled) {
				if (loader != null) {
					PNVirtualDriver driver =  loader.getDriver();
					if (driver != null) {
						savePassword = driver.getSavePassword();
			}
		}
				if (savePassword == null)
					savePassword = Boolean.TRUE;
			} else {
				savePassword = Boolean.FALSE;
			}
		}
		return savePassword;
	}

	public void onEvent(int eventCode, Object description) {

		// Bits 8 or 4 mean an error: a dialog is shown and the loader dropped. Bit 1 is checked
		// last, so code 9 shows the error and then clears aborted in the same call.
		if ((eventCode & 8) != 0 ||
			(eventCode & 4) != 0) {
			errorShown = true;
			MessageDialog.showError(null, errorTitle, description.toString());
			aborted = true;
			loader = null;
		}
		// Bit 2 forces state 4 without waking the wait loops.
		if ((eventCode & 2) != 0) {
			state = 4;
			loader = null;
		}
		if ((eventCode & 1) != 0) {
			aborted = false;
		}
	}

	public void onStateChanged(int state) {
		this.state = state;
		switch (state) {
		case 4:
			loader = null;
			break;
		// A partial list is merged and persisted; the early return leaves the waiters asleep.
		case 5:
			mergeApplications(loader.getDriver().getApplicationList(), false, null);
			persist();
			return;
		// The driver's credentials are copied into the properties and saved; the early return
		// leaves the waiters asleep.
		case 9: {
			PNVirtualDriver driver = loader.getDriver();
			refreshNeeded = true;
			credentials = driver.getCredentials();
			setUsername(credentials.getUsername());
			setDomain(credentials.getDomain());
			setPassword(credentials.getPassword());
			setSavePassword(driver.getSavePassword());
			save();
			return;
		}
		// State 10 sets the logon flag, drops the loader and shares state 11's suppression of the
		// warning before waking connect, which then ends on 10.
		case 10:
			logonRequired = true;
			loader = null;
			// fall through
		case 11:
			noAppsWarningSuppressed = true;
			break;
		default:
			break;
		}

		// Every state that does not return early wakes all waiters.
		synchronized (this) {
			stateReported = true;
			notifyAll();
		}
	}

	static ProgramNeighborhoodFarm load(String name, IcaProfileWriter profile,
			FarmListener listener, SessionManager callback) {

		// The stream name is stored under the farm's name in the "pn" section's "Program
		// Neighborhood" key.
		String cacheName = profile.getStringWithDefault("pn", "Program Neighborhood", 	// NOI18n
								name, "");	// NOI18n
		
		try {
			InputStream input = profile.openInputStream(cacheName);

			// A missing stream returns null without removing anything.
			if (input == null) return null;
			
			ObjectInputStream oo = new ObjectInputStream(input);
			ProgramNeighborhoodFarm newFarm = (ProgramNeighborhoodFarm) oo.readObject();
			oo.close();

			// Transient fields come back at their default values, so the profile, listener,
			// callback and defaults are set again after reading.
			newFarm.setProfile(profile);
			newFarm.setListener(listener);
			newFarm.setCallback(callback);
			newFarm.initDefaults();

			// Restored credentials take the name and domain from the current properties; the
			// password is cleared when saving is disabled.
			if (newFarm.credentials != null) {
				newFarm.credentials.setUsername(newFarm.getUsername());
				newFarm.credentials.setDomain(newFarm.getDomain());
				if (newFarm.passwordSavingDisabled)
					newFarm.setPassword(null);
				else
					newFarm.setPassword(newFarm.credentials.getPassword());
			}
			return newFarm;
		} catch (Exception e) {}
		// Any read failure discards the cache section so the next load does not retry it.
		profile.removeSection(cacheName);

		return null;
	}
	
	protected void writeImage(ObjectOutputStream s) throws IOException {}

	protected Image readImage(ObjectInputStream s) throws IOException {
		return null;
	}

	protected void clearSection() {
	
		String name = getName();
		
		// the marker comes back only when the entry is missing
		if (profile.getStringWithDefault(sectionName, baseKey, name, NULL_MARKER) == NULL_MARKER) {
			// Writes an empty value so that the name exists under the base key.
			profile.setStringInSection(sectionName, baseKey, name, "", true);
		}
	}

	synchronized void persist() {

		// Nothing is written unless something changed since the last write.
		if (!dirty) return;
		
		if (cacheKey == null || cacheKey.equals("")) {
			// The cache key is resolved from the property stored under the farm's name, then the
			// raw base-key value; with neither, the method returns and the cache stays dirty.
			cacheKey = readString(getName(), null);
		}
		if (cacheKey == null || cacheKey.equals("")) {
			cacheKey = profile.getRawValue(sectionName, baseKey);
		}
		if (cacheKey == null || cacheKey.equals("")) return;

		ConfigNode parent = null;
		String protectedValue = null;

		OutputStream output = profile.openOutputStream(cacheKey);
		
		try {
			this.dirty = false;
			parent = getParent();
			// avoid saving the tree
			setParent(null);

			// The password is withheld when it was explicitly not to be saved or saving is
			// disabled, and restored in finally.
			if ( (savePassword != null && credentials != null && savePassword.booleanValue() == false) ||
				 passwordSavingDisabled ) {
				protectedValue = getPassword();
				setPassword(null);
			}
			ObjectOutputStream oo = new ObjectOutputStream(output);
			oo.writeObject(this);
			oo.flush();
			oo.close();
		} catch (Exception e) {
			// On failure the cache stays dirty and its section is removed with an empty key.
			dirty = true;
			try {
				profile.removeSection(cacheKey);
				cacheKey = "";
			} catch (Exception e1) {
				//ignore
			}
		} finally {
			setParent(parent);
			if ( (savePassword != null && credentials != null && savePassword.booleanValue() == false) ||
				 passwordSavingDisabled ) {
				setPassword(protectedValue);
			}
		}
		// The key is recorded under the farm's name even after a failure, when it is the empty
		// string.
		profile.setStringInSection(sectionName, baseKey, getName(), cacheKey, true);
	}
}
