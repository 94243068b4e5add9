/*
 * Builds a session with no window whose only configured virtual driver is the farm channel, finds
 * the PNVirtualDriver among the session's modules, points it at the owning farm and starts
 * connecting. The constructor does all of this, so a loader is connecting as soon as it exists.
 * Creation and connect failures are not thrown; they go to the farm as event code 8. shutdown
 * marks the session closed and unregisters the tracker entry, while close unregisters and drops
 * the session reference.
 */
package com.pelvaro.client.connections;

import com.pelvaro.client.icaprofile.DelegatingProfile;
import com.pelvaro.client.icaprofile.IcaProfileReader;

import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.DisplayPanel;
import com.pelvaro.client.Ui.MessageFormatter;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.capability.CapabilitySet;
import com.pelvaro.client.module.ModuleBase;
import com.pelvaro.client.module.vd.ProgramNeighborhood.PNVirtualDriver;
import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionStackBuilder;
import com.pelvaro.client.session.SessionStartException;
import com.pelvaro.client.util.LocalizedException;
import com.pelvaro.client.widgets.ComponentDialogs;

import java.util.Date;

public final class PNDriverLoader {
	
	/**
	 * The driver found in the session's module list; it stays null when the session could not be
	 * built.
	 */
	private PNVirtualDriver driver;
	private Session moduleLoader;
	private ProgramNeighborhoodFarm owner;
	
	public PNDriverLoader(IcaProfileReader properties, ProgramNeighborhoodFarm owner) {
		this.owner = owner;
		loadDriver(properties);
	}
	
	private PNVirtualDriver loadDriver(IcaProfileReader properties) {
		
		// Registered before the session is built; shutdown and close are the only places that
		// unregister it, both with 0.
		ThreadTracker.register(this);
		
		try {
			// createModuleLoader reports its own failures to the farm and returns null, so the
			// null check below covers both that case and the swallowed InstantiationException.
			moduleLoader = createModuleLoader(this, properties);
		} catch (InstantiationException e) {
		}
		
		if(moduleLoader != null) {
			ModuleBase[] drivers = moduleLoader.getModules();
			int i;
			// Linear scan that stops at the first PNVirtualDriver; i is declared outside the loop
			// so the match can be read after it.
			for (i = 0; i < drivers.length; i++) {
				if (drivers[i] instanceof PNVirtualDriver) {
					break;
				}
			}
			driver = (PNVirtualDriver) drivers[i];
		
			// Logon type and listener are set before connect, so every state callback raised while
			// connecting reaches the farm.
			driver.setLogonType(1);
			driver.setPNVDListener(owner);
			try {
				// A connect failure becomes event 8, which the farm treats as an error: it shows a
				// dialog, sets aborted and drops its loader.
				moduleLoader.connect(false);
			} catch (Exception e) {
				owner.onEvent(8, e.getMessage());
			}
		}
		return driver;
	}
	
	public void shutdown() {
		if(moduleLoader != null)
			moduleLoader.markClosed();
		ThreadTracker.unregister(this, 0);
	}
	
	public final Session createModuleLoader(PNDriverLoader moduleHost,
			IcaProfileReader connectionProperties) throws InstantiationException {

		Session moduleLoader = null;

		String modulePackage = "com.pelvaro.client.module.";	// NOI18N

		try {
			// a session with no window and the farm channel as its only virtual driver
			DelegatingProfile profile = new DelegatingProfile(connectionProperties);
			// The profile overrides the VirtualDriver list in the "ICA 3.0" section to just "PN"
			// and names the Java class for that driver, so the built stack carries only this
			// channel.
			profile.setStringInSection("global", "ICA 3.0", "VirtualDriver", "PN", false);
			profile.setStringInSection("global", "PN", "DriverNameJava",
					modulePackage + "vd.ProgramNeighborhood.PNVirtualDriver", false);	// NOI18N
			DisplayPanel panel = new DisplayPanel(profile);
			DisplayCanvas canvas = DisplayCanvas.create(profile);
			// The connection address comes from the caller's properties and defaults to the empty
			// string.
			moduleLoader = SessionStackBuilder.createSessionStack(profile, new ConnectionContext(connectionProperties.getString("Address", ""), canvas,
					new ComponentDialogs(panel), panel, canvas, null), null);

		} catch (LocalizedException e) {
			// Both failure types are reported as event 8; moduleLoader is still null, so the
			// method returns null.
			owner.onEvent(8, e.getMessage());
		} catch (SessionStartException e) {
			owner.onEvent(8, e.getMessage());
		}
		return moduleLoader;
	}

	public PNVirtualDriver getDriver() {
		return driver;
	}
	
	public void close() {
		ThreadTracker.unregister(this, 0);
		moduleLoader = null;
	}

	public String getModuleName() {
		return "";
	}

	public ModuleBase[] getSubModules() {
		return null;
	}

	public String getInstanceName() {
		return null;
	}

	public boolean isLoaded() {
		return false;
	}

	public int getSortOrder() {
		return 0;
	}

	public int getFlags() {
		return 0;
	}

	public String getDescription() {
		return "";
	}

	public int getUsageCount() {
		return 0;
	}

	public String getPath() {
		return "";
	}

	public int getModuleClass() {
		return 0;
	}

	public int getVersionL() {
		return 0;
	}

	public int getVersionH() {
		return 0;
	}

	public String getHostModuleName() {
		return "";
	}

	public Date getModuleDate() {
		return new Date();
	}

	public int getModuleSize() {
		return 0;
	}

	public int getEncodingType() {
		return 0;
	}

	public void setEncodingType(int encodingType) {
	}

	public PacketStream getChannel() {
		return null;
	}

	public MessageFormatter getFormatter() {
		return null;
	}

	public CapabilitySet getCapabilitySet() {
		return null;
	}

	public void setCapabilitySet(CapabilitySet capabilityList) {
	}

	public boolean isAllowed() {
		return false;
	}
}
