package com.pelvaro.client.connections;

import com.pelvaro.client.icaprofile.IcaProfileReader;

import com.pelvaro.client.ModuleHost;
import com.pelvaro.client.ProtocolException;
import com.pelvaro.client.Ui.ChannelStream;
import com.pelvaro.client.Ui.IcaCanvas;
import com.pelvaro.client.Ui.MessageFormatter;
import com.pelvaro.client.Ui.SessionInterface;
import com.pelvaro.client.WindowRegistry;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.module.ModuleComponent;
import com.pelvaro.client.module.vd.ProgramNeighborhood.PNVirtualDriver;

import java.util.Date;

public final class PNDriverLoader implements SessionInterface {
	
	private PNVirtualDriver driver;
	private ModuleHost moduleLoader;
	private ProgramNeighborhoodFarm owner;
	
	public PNDriverLoader(IcaProfileReader properties, ProgramNeighborhoodFarm owner) {
		this.owner = owner;
		loadDriver(properties);
	}
	
	private PNVirtualDriver loadDriver(IcaProfileReader properties) {
		
		WindowRegistry.register(this);
		
		try {
			moduleLoader = createModuleLoader(this, properties);
		} catch (InstantiationException e) {
		}
		
		if(moduleLoader != null) {
			moduleLoader.setOwner(owner);
			ModuleComponent[] drivers = moduleLoader.getModules();
			int i;
			for (i = 0; i < drivers.length; i++) {
				if (drivers[i] instanceof PNVirtualDriver) {
					break;
				}
			}
			driver = (PNVirtualDriver) drivers[i];
		
			driver.setLogonType(1);
			driver.setPNVDListener(owner);
			moduleLoader.run();
		}
		return driver;
	}
	
	public void shutdown() {
		if(moduleLoader != null)
			moduleLoader.stop();
		WindowRegistry.unregister(this, 0);
	}
	
	public final ModuleHost createModuleLoader(SessionInterface moduleHost,
			IcaProfileReader connectionProperties) throws InstantiationException {

		ModuleHost moduleLoader = null;

		String modulePackage = "com.pelvaro.client.module.";	// NOI18N

		try {
			String wds = modulePackage + "wd.ica30.ICA30WinstationDriver"; 					// NOI18N
			String tds = modulePackage + "td.tcp.TCPTransportDriver";						// NOI18N

			moduleLoader = new ModuleHost(moduleHost, wds, tds, connectionProperties, 
					new IcaCanvas(0, 0));
			
			moduleLoader.addProtocolDriver(modulePackage + "pd.rframe.RFrameProtocolDriver", connectionProperties);	// NOI18N
			moduleLoader.addProtocolDriver(modulePackage
					+ "pd.encrypt.EncryptProtocolDriver", connectionProperties);									// NOI18N

			moduleLoader.addVirtualDriver(modulePackage + "vd.ProgramNeighborhood.PNVirtualDriver", connectionProperties);			// NOI18N

		} catch (ProtocolException e) {
			String message = ImageLoader.getInstance().format(e.getCode(), e.getArgument());
			owner.onEvent(8, message);
		}
		return moduleLoader;
	}

	public PNVirtualDriver getDriver() {
		return driver;
	}
	
	public void close() {
		WindowRegistry.unregister(this, 0);
		moduleLoader = null;
	}

	public String getModuleName() {
		return "";
	}

	public ModuleComponent[] getSubModules() {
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

	public ChannelStream getChannel() {
		return null;
	}

	public MessageFormatter getFormatter() {
		return null;
	}

	public CapabilityList getCapabilityList() {
		return null;
	}

	public void setCapabilityList(CapabilityList capabilityList) {
	}

	public boolean isAllowed() {
		return false;
	}
}
