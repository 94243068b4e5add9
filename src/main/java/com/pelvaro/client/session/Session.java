package com.pelvaro.client.session;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.ChannelStream;
import com.pelvaro.client.Ui.LoggingStream;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.module.Chainable;
import com.pelvaro.client.module.ChainedReducer;
import com.pelvaro.client.module.DataSink;
import com.pelvaro.client.module.InboundSink;
import com.pelvaro.client.module.DataSource;
import com.pelvaro.client.module.FatalModuleException;
import com.pelvaro.client.module.KeyboardListener;
import com.pelvaro.client.module.ModuleBase;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.ModuleFeature;
import com.pelvaro.client.module.ModuleWithMessage;
import com.pelvaro.client.module.ProcessingModule;
import com.pelvaro.client.module.ResourceModule;
import com.pelvaro.client.module.protocoldriver.ProtocolDriver;
import com.pelvaro.client.module.pd.encrypt.EncryptionSelector;
import com.pelvaro.client.module.td.ReconnectListener;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.vd.DisplayQuery;
import com.pelvaro.client.module.vd.LogoutRequester;
import com.pelvaro.client.module.vd.ProxyLookup;
import com.pelvaro.client.module.vd.RenderTargetConsumer;
import com.pelvaro.client.module.vd.ResizeListener;
import com.pelvaro.client.module.vd.StateListenerConsumer;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.winstation.BandwidthController;
import com.pelvaro.client.module.winstation.MemoryBuffer;
import com.pelvaro.client.module.winstation.PacketDecoder;
import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.module.winstation.WinstationDriver;
import com.pelvaro.client.util.LocalizedException;
import com.pelvaro.client.util.ScreenBounds;
import com.pelvaro.client.widgets.DialogWidget;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observer;
import java.util.Vector;

/**
 * Contains the state of a running ICA session. The drivers named in the session's ICA profile are loaded (subject to their
 * "CanLoad" classes) and linked together to construct a Session.
 */
public final class Session implements ConfigurableItem, ChannelEvent, ActionListener, ChannelMessage,
		SeamlessEventListener {
	/**
	 * A distinct String instance, not the literal, so the identity test in initDrivers matches
	 * only the marker returned by encryptDriverClass. A blank value read from the profile never
	 * matches it.
	 */
	private static final String EMPTY = new String();

	/**
	 * Profile key holding the java class name of a driver.
	 */
	private static final String DRIVER_NAME_KEY = "DriverNameJava";

	/**
	 * Raw value key <code>CTXSRVR</code>.
	 */
	private static final String SERVER_KEY = "CTXSRVR";

	/**
	 * Raw value key <code>CTXUSRN</code>.
	 */
	private static final String USER_KEY = "CTXUSRN";

	/**
	 * Raw value key <code>CTXDOMN</code>.
	 */
	private static final String DOMAIN_KEY = "CTXDOMN";

	/**
	 * Amount by which to grow the virtualDrivers array when needed.
	 */
	private static final int VIRTUAL_DRIVER_GROWTH = 10;

	/**
	 * Virtual driver stream names which are not permitted for use by SDK virtual drivers.
	 */
	private static final String[] ILLEGAL_STREAM_NAMES = {
			"CTXCAM ",
			"CTXCDM ",
			"CTXCLIP",
			"CTXCTL ",
			"CTXCPM ",
			"CTXTW  ",
			"CTXTWI\0",
			"CTXZLC ",
			"CTXZLFK",
			"CTXSBR\0" };

	// ================ Instance Variables ================ //

	/**
	 * WinstationDriver linked into this session's data flow.
	 */
	private WinstationDriver winstationDriver;

	/**
	 * TransportDriver linked into this session's data flow.
	 */
	private TransportDriver transportDriver;

	/**
	 * Protocol drivers linked between the transport driver and the winstation driver.
	 */
	private ProtocolDriver[] protocolDrivers;

	/**
	 * Virtual drivers loaded as dictated by the session's ICA profile.
	 */
	private VirtualDriver[] virtualDrivers;

	/**
	 * Host module, listed last in the {@link #getModules()} array.
	 */
	private ResourceModule hostModule;

	/**
	 * Number of implementations of {@link ProtocolDriver} interface stored in {@link #protocolDrivers} array.
	 */
	private int protocolDriverCount;

	/**
	 * Number of implementations of {@link VirtualDriver} interface stored in {@link #virtualDrivers} array.
	 */
	private int virtualDriverCount;

	/**
	 * Listeners registered through {@link #addListener}.
	 */
	private SessionListenerList sessionListeners = new SessionListenerList();

	/**
	 * Display state listeners; they may reject a connection state change.
	 */
	private DisplayStateDispatcher eventListeners = new DisplayStateDispatcher();

	/**
	 * Session state listeners.
	 */
	private StateListenerList stateListeners = new StateListenerList();

	/**
	 * Receives the status notifications forwarded by this session.
	 */
	private ChannelMessage statusDelegate;

	private ChangeNotifier observable = new ChangeNotifier();

	/**
	 * Current connection state code.
	 */
	private int connectionState = 0;

	/**
	 * Set once this session has been marked closed by {@link #markClosed}.
	 */
	private volatile boolean closed = false;

	/**
	 * Whether the profile asks for TWI mode and the platform supports it.
	 */
	private boolean twiMode;

	/**
	 * Auto-size setting taken from the profile.
	 */
	private boolean seamlessMode;

	/**
	 * Set by {@link #requestExit()}.
	 */
	private boolean exitRequested = false;

	/**
	 * Work area size, used as the display size in TWI mode.
	 */
	private Dimension twiSize = null;

	/**
	 * Set by {@link #flagDisconnect()}.
	 */
	private boolean disconnectFlag = false;

	/**
	 * If true, a progress indicator is active that needs to be hidden before starting the actual session display.
	 */
	private volatile boolean progressActive = true;

	/**
	 * Currently attached HID controller, or <code>null</code>.
	 */
	private HidController hidDispatcher;

	/**
	 * Bandwidth controller wired between the protocol chain and the winstation driver.
	 */
	private BandwidthController driverBridge;
	
	// SDK class info
	private static boolean sdkChecked;
	private static boolean sdkAvailable;
	private static Class virtualChannelClass;
	private static Constructor sdkConstructor;
	private static Method canLoadMethod;

	/**
	 * Profile which was used to load the session.
	 */
	private final IcaProfileReader profile;

	/**
	 * Application launchers, ordered by descending result value.
	 */
	private Vector appLaunchers = new Vector();

	/**
	 * Used to request a logout.
	 */
	private LogoutRequester logoutRequester;

	/**
	 * Resize callback extracted from the linking virtual driver, or <code>null</code> if no resize callback/virtual driver was provided.
	 */
	private ResizeListener resizeHandler;

	/**
	 * UI surfaces handed to the render target consumers.
	 */
	private RenderTargetBroadcaster uiListeners = new RenderTargetBroadcaster(this);

	/**
	 * Used to get the display mode of this Session from a referenced VirtualDriver.
	 */
	private DisplayQuery displayQuery;

	private Hashtable rawValues = new Hashtable();

	/**
	 * Seamless event listeners of the session manager, and whether seamless events are handled.
	 */
	private SeamlessEventListener seamlessListeners;
	private boolean seamlessEnabled = true;

	/**
	 * Color depth, in bits per pixel, asked for by the session manager; 0 when none was asked.
	 */
	private int colorDepth;

	/**
	 * The session's event log, opened when any Log key of [WFClient] is on, else null; and whether
	 * it is told of connects and of errors, and given the blocks sent and received.
	 */
	private ChannelStream log;
	private boolean logErrors;
	private boolean logConnect;
	private boolean logTransmit;
	private boolean logReceive;

	// ================ ================ ================ //

	// ================ Construction and initialization ================ //

	/**
	 * Assemble the in-memory session representation.
	 * 
	 * @param transportName
	 *            ICA name of the transport driver.
	 * @param winstationName
	 *            ICA name of the winstation driver.
	 * @param protocolNames
	 *            ICA names of the protocol drivers.
	 * @param virtualSpecs
	 *            Virtual drivers to be linked with the winstation driver.
	 * @param resourceModule
	 *            The host module.
	 * @param profileReader
	 * @param context
	 * @param reconnectListener
	 * 
	 * @throws com.pelvaro.client.util.LocalizedException
	 *             If a required driver cannot be created.
	 * @throws SessionClosedException
	 *             Thrown if session initialization is aborted before completion.
	 */
	Session(String transportName, String winstationName, String[] protocolNames,
			VirtualDriverSpec[] virtualSpecs, ResourceModule resourceModule,
			IcaProfileReader profileReader, ConnectionContext context,
			ReconnectListener reconnectListener) throws LocalizedException, SessionClosedException {
		// Assigned first because the driver factories and endProgress read sessionContext.
		this.sessionContext = context;

		driverBridge = new BandwidthController();

		DialogWidget progress = context.getWidget();
		if (progress != null) {
			progress.addCancelListener(this);
			progress.setCancelEnabled(false);
			progress.display();
			progress.showMessage(1, LocaleManager.engineStrings.getString("ENG_PROGRESS_BUILDING"));
		}
		// SDK classes are resolved only if the winstation driver section (default "ICA 3.0") lists
		// SDKVirtualDrivers. These fields are static, so one earlier session that resolved them
		// enables SDK drivers for later ones.
		String vdKey = "SDKVirtualDrivers";
		String icaDriver = profileReader.getString("WinStationDriver", "ICA 3.0");

		String vDrivers = profileReader.getStringWithDefault("global", icaDriver, vdKey, null);

		if (vDrivers != null) {
			loadSdkClass();
		}

		String workflow = "user";
		String group = "wfclient";

		logErrors = profileReader.getBooleanInSection(workflow, group, "LogErrors", false);
		logConnect = profileReader.getBooleanInSection(workflow, group, "LogConnect", false);
		logTransmit = profileReader.getBooleanInSection(workflow, group, "LogTransmit", false);
		logReceive = profileReader.getBooleanInSection(workflow, group, "LogReceive", false);

		// The log is opened only if some logging is on, so log stays null otherwise and every log
		// use checks for null. initDrivers joins it to the drivers.
		if (logErrors || logConnect || logTransmit || logReceive ||
				profileReader.getBooleanInSection(workflow, group, "LogKeyboard", false)) {
			log = LoggingStream.openLog(profileReader, IcaProfileHelper.getWindowTitle(profileReader),
					Locale.getDefault());
		}

		// Both failure paths hide the progress dialog before rethrowing, so a failed build leaves
		// no dialog on screen.
		try {
			initDrivers(transportName, winstationName, protocolNames, virtualSpecs, profileReader,
					reconnectListener);
			// Assigned only after initDrivers succeeds.
			this.hostModule = resourceModule;
		} catch (LocalizedException ex) {
			endProgress();
			throw ex;
		} catch (SessionClosedException ex) {
			endProgress();
			throw ex;
		}

		// The initial state is set before this session registers itself as a listener.
		setConnectionState(this.sessionContext.uiHandler.getInitialState());
		addListener(this);

		addUiListener(this.sessionContext.uiHandler.getGraphicsUi());

		twiMode = profileReader.getBoolean("TWIMode", false) &&
				PlatformInfo.hasTwiSupport();
		seamlessMode = IcaProfileHelper.isAutoSize(profileReader);

		this.profile = profileReader;

		// The work area is sampled once here, and getDisplaySize returns it for the whole TWI
		// session.
		if (twiMode) {
			Rectangle screenRect = ScreenBounds.getWorkArea();
			twiSize = new Dimension(screenRect.width, screenRect.height);
		}
	}

	void requestExit() {
		exitRequested = true;
	}

	private void loadSdkClass() {
		// Resolve the SDK classes once; if they are missing, SDK virtual drivers stay disabled.
		if (!sdkChecked) {
			try {
				virtualChannelClass = Class.forName("com.pelvaro.client.sdk.VirtualChannel");

				Class sdkClass = Class.forName("com.pelvaro.client.sdkimpl.ChannelDriver");
				sdkConstructor = sdkClass.getConstructor(virtualChannelClass);

				// objectClass and profileReaderClass are cached in static fields after the first
				// lookup.
				canLoadMethod = sdkClass.getMethod("testCanLoad", objectClass == null ? objectClass =
						loadClass("java.lang.Object") : objectClass, profileReaderClass == null ? profileReaderClass = loadClass("com.pelvaro.client.icaprofile.IcaProfileReader")
						: profileReaderClass);
				sdkAvailable = true;
			} catch (NoSuchMethodException e) {
			} catch (ClassNotFoundException e) {
			} catch (NoSuchMethodError e) {
			} catch (ClassFormatError e) {
			} finally {
				sdkChecked = true;
			}
		}
	}

	/**
	 * Hides the progress indicator, if it is visible.
	 */
	private void endProgress() {
		if (progressActive) {
			DialogWidget progress = this.sessionContext.getWidget();
			if (progress != null) {
				progress.hide();
			}
			this.progressActive = false;
		}
	}

	public void onStateChange(StatusNotice csn) {
		// Type 0 hides the progress dialog before the notice is forwarded.
		if (csn.getType() == 0) {
			endProgress();
		}

		if (this.statusDelegate != null) {
			this.statusDelegate.onStateChange(csn);
		}
	}

	/**
	 * Instantiate and link the driver modules.
	 * 
	 * @param transportName
	 * @param winstationName
	 * @param protocolNames
	 * @param virtualSpecs
	 * @param profileReader
	 * @param reconnectListener
	 * @throws LocalizedException
	 * @throws SessionClosedException
	 */
	private void initDrivers(String transportName, String winstationName, String[] protocolNames,
			VirtualDriverSpec[] virtualSpecs, IcaProfileReader profileReader,
			ReconnectListener reconnectListener) throws LocalizedException, SessionClosedException {
		String driverName;
		int i = 0;
		int j = 0;

		// closed is checked between steps so a markClosed call, for example from the progress
		// dialog's action, aborts the build with SessionClosedException.
		if (closed) {
			throw new SessionClosedException();
		}

		driverName = resolveDriverName(winstationName, profileReader);

		try {
			// The winstation driver is created first because every virtual driver is handed to it
			// during creation.
			winstationDriver = createWinstation(driverName, profileReader, reconnectListener);
		} catch (DriverLoadException ex) {
			throw new SessionFatalException(
					"Couldn't create the WinstationDriver (" + driverName + ")", ex,
					"EXC_FATAL_STACK");
		}

		if (closed) {
			throw new SessionClosedException();
		}

		driverName = resolveDriverName(transportName, profileReader);

		try {
			transportDriver = createTransport(driverName, profileReader, reconnectListener);
		} catch (DriverLoadException ex) {
			throw new SessionFatalException("Couldn't create the TransportDriver (" + driverName
					+ ")", ex, "EXC_FATAL_STACK");
		}

		if (closed) {
			throw new SessionClosedException();
		}

		// Sized to all names; slots skipped for encryption or by CanLoad stay null at the end.
		protocolDriverCount = protocolNames.length;
		protocolDrivers = new ProtocolDriver[protocolDriverCount];

		for (i = 0, j = 0; i < protocolNames.length; ++i, ++j) {
			driverName = resolveDriverName(protocolNames[i], profileReader);
			// Identity comparison on purpose: EMPTY marks an encryption driver that is switched
			// off. It drops one slot from protocolDriverCount. Example: names {"Encrypt",
			// "RFrame"} at level 0 give count 1, with RFrame in slot 0 and slot 1 left null.
			if (driverName == EMPTY) {
				// Keep j steady for wrapup at the end of the loop
				--protocolDriverCount;
				--j;
			} else {
				try {
					protocolDrivers[j] = createProtocol(driverName, profileReader);
					if (protocolDrivers[j] == null) {
						--protocolDriverCount;
						--j;
					}
				} catch (DriverLoadException ex) {
					String key = "EXC_FATAL_STACK";
					// This one driver gets its own error key, so the message can name the missing
					// library.
					if (driverName.equals("com.pelvaro.client.module.pd.encrypt.SecureICA.SecureICAProtocolDriver")) {
						key = "EXC_SICA_LIBRARY_NOT_AVAILABLE";
					}

					throw new SessionFatalException(
							"Couldn't create a necessary ProtocolDriver (" + driverName + ")", ex,
							key);

				}
			}

			if (closed) {
				throw new SessionClosedException();
			}
		}

		// Virtual drivers that are not required are skipped when they fail to load, and any that
		// CanLoad declines is left out.
		int k = 0;
		virtualDriverCount = virtualSpecs.length;
		virtualDrivers = new VirtualDriver[virtualDriverCount];

		// k trails i by one for each skipped optional driver. The array keeps virtualSpecs.length
		// slots with nulls at the end, and only the first virtualDriverCount entries are filled.
		// Loops over virtualDrivers.length must therefore check for null.
		for (i = 0, k = 0; i < virtualSpecs.length; ++i, ++k) {
			driverName = resolveDriverName(virtualSpecs[i].driverName, profileReader);

			try {
				virtualDrivers[k] = createVirtualDriver(driverName, profileReader, winstationDriver);
				if (virtualDrivers[k] == null) {
					k--;
					virtualDriverCount--;
				}
			} catch (DriverLoadException ex) {
				if (virtualSpecs[i].required) {
					throw new SessionFatalException(
							"Couldn't create a necessary VirtualDriver (" + driverName + ")",
							ex, "EXC_FATAL_STACK");
				} else {
					k--;
					virtualDriverCount--;
				}
			}

			if (closed) {
				throw new SessionClosedException();
			}
		}

		// Any dependency that fails to load ends linkVirtualDrivers at that point. Pairs not yet
		// visited get no onPeer call, but the session is still built.
		try {
			linkVirtualDrivers(profileReader);
		} catch (DriverLoadException ex) {
			// a dependency that fails to load is ignored
		}

		// Inbound direction: transport, then each protocol driver in profile order via setNext,
		// then the bandwidth chain into the winstation driver. With no protocol drivers the
		// transport feeds the chain directly.
		Chainable modTail = transportDriver;

		for (i = 0; i < protocolDriverCount; ++i) {
			linkModule(modTail, protocolDrivers[i]);
			modTail = protocolDrivers[i];
		}

		wireWinstation(modTail, winstationDriver, driverBridge);

		// With LogReceive on, the data the protocol drivers hand on passes the log on its way to
		// the winstation driver.
		if (log != null && logReceive) {
			log.setDataConsumer(driverBridge);
			modTail.setNext(log);
		}

		// Outbound direction runs the opposite way: the winstation sink is the last protocol
		// driver, and the first protocol driver writes to the transport.
		DataSink sinkTail = transportDriver;

		for (i = 0; i < protocolDriverCount; ++i) {
			linkDriver(protocolDrivers[i], sinkTail);
			sinkTail = protocolDrivers[i];
		}

		// With LogTransmit on, the winstation driver writes through the log.
		if (log != null && logTransmit) {
			log.setWriteStream(sinkTail);
			sinkTail = log;
		}

		bindTransport(sinkTail, winstationDriver, driverBridge);

		winstationDriver.setTransport(transportDriver);

		this.attachVirtualDrivers();

		if (closed) {
			throw new SessionClosedException();
		}
	}

	private String resolveDriverName(String icaName, IcaProfileReader profileReader) {
		// Converts an ICA driver name into a fully qualified java class name,
		// either from the profile or from the built-in defaults.
		String name = icaName.trim();
		String key = DRIVER_NAME_KEY;
		String driverName = profileReader.getStringWithDefault("global",
				name, key, null);

		// A DriverNameJava entry in the section named after the trimmed ICA name takes precedence
		// over the built-in defaults. An unknown name with no entry yields null.
		if (driverName == null) {
			driverName = defaultDriverClass(name, profileReader);
		}

		return driverName;
	}

	/**
	 * Get the default driver class name associated with an ICA profile name.
	 * 
	 * @param icaName
	 *            ICA profile name.
	 * @param profileReader
	 * @return fully qualified java class name, or null if no matching driver class can be found
	 */
	private String defaultDriverClass(String icaName, IcaProfileReader profileReader) {
		String driverName = null;
		final String NC = "com.pelvaro.client.module.";

		if ("ICA 3.0".equals(icaName)) {
			driverName = NC + "wd.ica30.ICA30WinstationDriver";
		} else if ("TCP/IP".equals(icaName)) {
			driverName = NC + "td.tcp.TCPTransportDriver";
		} else if ("RFrame".equals(icaName)) {
			driverName = NC + "pd.rframe.RFrameProtocolDriver";
		} else if ("Audio".equals(icaName)) {
			driverName = NC + "vd.audio.AudioVirtualDriver";
		} else if ("CDM".equals(icaName)) {
			driverName = NC + "vd.cdm.CDMVirtualDriver";
		} else if ("Clipboard".equals(icaName)) {
			driverName = NC + "vd.clipboard.ClipboardVirtualDriver";
		} else if ("COM".equals(icaName)) {
			driverName = NC + "vd.ccm.ComVirtualDriver";
		} else if ("ClientPrinter".equals(icaName)) {
			driverName = NC + "vd.printer.PrinterVirtualDriver";
		} else if ("Thinwire3.0".equals(icaName)) {
			driverName = NC + "vd.thinwire.ThinwireVirtualDriver";
		} else if ("TWI".equals(icaName)) {
			driverName = NC + "vd.twi.TWIVirtualDriver";
		} else if ("ZLC".equals(icaName)) {
			driverName = NC + "vd.zl.ZLVirtualDriver";
		} else if ("ZLFont".equals(icaName)) {
			driverName = NC + "vd.zlfont.ZLFontVirtualDriver";
		} else if ("Encrypt".equals(icaName)) {
			driverName = encryptDriverClass(profileReader);
		} else if ("CTL".equals(icaName)) {
			driverName = NC + "vd.cvc.CTLVirtualDriver";
		} else if ("SpeedBrowse".equals(icaName)) {
			driverName = NC + "vd.speedbrowse.SpeedBrowseVirtualDriver";
		}

		return driverName;
	}

	private String encryptDriverClass(IcaProfileReader profileReader) {
		int level = EncryptionSelector.getEncryptionLevel(profileReader);
		String driverName = EMPTY;

		// Level 0 returns the EMPTY marker, so no encryption protocol driver is loaded.
		if (level != 0) {
			driverName = "com.pelvaro.client.module." + EncryptionSelector.getDriverClassName(profileReader);
		}

		return driverName;
	}

	private static final void linkModule(Chainable ingress, InboundSink access) {
		ingress.setNext(access);
	}

	/**
	 * Link a data provider to a data consumer.
	 */
	private static final void linkDriver(DataSource supplier, DataSink consumer) {
		supplier.setSink(consumer);
	}

	private static final void wireWinstation(Chainable source, WinstationDriver consumer,
			BandwidthController controller) {

		// Inbound order after the protocol drivers: controller, reducer, decoder, capture buffer.
		// The controller hands packets to the same decoder that sits in the chain.
		final MemoryBuffer captureBuf = new MemoryBuffer();
		final PacketDecoder decodeAdapter = new PacketDecoder(consumer);
		final ChainedReducer reduceChain = new ChainedReducer();

		controller.setPacketHandler(decodeAdapter);

		source.setNext(controller);
		controller.setNext(reduceChain);

		consumer.attachBandwidthController(controller);

		reduceChain.setNext(decodeAdapter);
		decodeAdapter.setNext(captureBuf);

		consumer.setCapability(captureBuf);
		consumer.setCallbackHandler(reduceChain);
	}

	private static final void bindTransport(DataSink desc, WinstationDriver subject,
			BandwidthController controller) {
		subject.setSink(desc);
	}

	private WinstationDriver createWinstation(String name, IcaProfileReader profileReader,
			ReconnectListener reconnectListener) throws DriverLoadException, ModuleException,
			SessionFailure {

		WinstationDriver winstationDriver;
		ProcessingModule module = this.instantiateDriver(name, profileReader);

		try {
			winstationDriver = (WinstationDriver) module;
			winstationDriver.setSessionListener(this);
			winstationDriver.setSession(this.sessionContext);
			winstationDriver.setTransportHandler(reconnectListener);
		} catch (ClassCastException ex) {
			throw new DriverLoadException(ex);
		}

		return winstationDriver;
	}

	private TransportDriver createTransport(String name, IcaProfileReader profileReader,
			ReconnectListener reconnectListener) throws DriverLoadException, ModuleException,
			SessionFailure {

		TransportDriver transportDriver;
		ProcessingModule module = this.instantiateDriver(name, profileReader);

		try {
			transportDriver = (TransportDriver) module;
			transportDriver.setIpConnection(sessionContext.getIpConnection());
			transportDriver.setCallbacks(reconnectListener);
			transportDriver.setListenerRegistry(this.sessionListeners);
		} catch (ClassCastException ex) {
			throw new DriverLoadException(ex);
		}

		return transportDriver;
	}

	private ProtocolDriver createProtocol(String name, IcaProfileReader profileReader)
			throws DriverLoadException, ModuleException, SessionFailure {

		ProtocolDriver protocolDriver;
		ProcessingModule module = this.instantiateDriver(name, profileReader);

		try {
			protocolDriver = (ProtocolDriver) module;
		} catch (ClassCastException ex) {
			throw new DriverLoadException(ex);
		}

		return protocolDriver;
	}

	private VirtualDriver createVirtualDriver(String name, IcaProfileReader profileReader,
			WinstationDriver winstationDriver) throws DriverLoadException, ModuleException,
			SessionFailure {

		VirtualDriver virtualDriver;
		ProcessingModule module = this.instantiateDriver(name, profileReader);
		if (module == null) {
			return null;
		}

		try {
			virtualDriver = (VirtualDriver) module;
			virtualDriver.setListenerRegistry(this.sessionListeners);
			virtualDriver.setHost(this);
			virtualDriver.setSession(this.sessionContext);
		} catch (ClassCastException ex) {
			throw new DriverLoadException(ex);
		} catch (RuntimeException ex) {
			throw new DriverLoadException(ex);
		}

		return virtualDriver;
	}

	private ProcessingModule instantiateDriver(String name, IcaProfileReader profileReader)
			throws DriverLoadException, ModuleException, SessionFailure {

		ProcessingModule driverInstance;
		final ProcessingModule module;
		Class driverClass;

		if (!canLoadDriver(name, profileReader)) {
			return null;
		}

		try {
			driverClass = Class.forName(name);
			driverInstance = newDriverInstance(driverClass);
		} catch (ClassNotFoundException ex) {
			throw new DriverLoadException(ex);
		} catch (ClassFormatError ex) {
			throw new DriverLoadException(ex);
		}

		module = driverInstance;

		try {
			driverInstance.process(profileReader);
		} catch (RuntimeException ex) {
			throw new FatalModuleException(ex, module);
		}

		return driverInstance;
	}

	static Class objectClass;
	static Class profileReaderClass;

	private static boolean canLoadDriver(String name, IcaProfileReader profileReader)
			throws DriverLoadException, SessionFailure {

		// CanLoad is looked up in the driver's own package. Example: ...td.tcp.TCPTransportDriver
		// is checked through ...td.tcp.CanLoad. A package without such a class fails with
		// DriverLoadException.
		int dot = name == null ? -1 : name.lastIndexOf(".");
		String packageName = dot < 0 ? null : name.substring(0, dot);
		if (packageName == null || packageName.length() == 0) {
			throw new DriverLoadException(name);
		}

		String canLoadClassName = packageName + ".CanLoad";
		
		try {
			Object canLoad = Class.forName(canLoadClassName).newInstance();

			// Built-in CanLoad classes implement ModuleFeature. If acceptsProfile is false the
			// driver is skipped quietly (false). If it is accepted but unavailable, loading fails.
			if (canLoad instanceof ModuleFeature) {
				ModuleFeature moduleFeature = (ModuleFeature) canLoad;
				if (!moduleFeature.acceptsProfile(profileReader)) {
					return false;
				}

				if (!moduleFeature.isAvailable()) {
					// Throw a more specific error for error display messages if it is available.
					if (moduleFeature instanceof ModuleWithMessage) {
						String errorTitle = ((ModuleWithMessage)moduleFeature).getMessage();
						if (errorTitle != null) {
							throw new SessionFailure(errorTitle);
						}
					}
					throw new DriverLoadException(name);
				}
			} else {
				// Any other CanLoad object goes through the SDK's testCanLoad. A null result skips
				// the driver, and false fails it. SDK classes must have been resolved first.
				if (!sdkAvailable) {
					throw new DriverLoadException(name);
				}
				
				Boolean canLoadDriver = (Boolean) canLoadMethod.invoke(null, new Object[] {
						canLoad, profileReader });
				
				if (canLoadDriver == null) {
					return false;
				}
				
				if (!canLoadDriver.booleanValue()) {
					throw new DriverLoadException(name);
				}
			}
		} catch (ClassFormatError ex) {
			throw new DriverLoadException(ex);
		} catch (SessionFailure ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DriverLoadException(ex);
		} catch (NoClassDefFoundError ex) {
			throw new DriverLoadException(ex);
		}

		return true;
	}
	
	private ProcessingModule newDriverInstance(Class driverClass) throws DriverLoadException {
		try {
			Object instance = driverClass.newInstance();
			
			// SDK channels are wrapped in an SDK driver instance, and that wrapper, not the
			// channel object, is what the session keeps.
			if (sdkAvailable && virtualChannelClass.isInstance(instance)) {
				// Found an SDK Virtual Channel. Start up an SDK Channel Driver instance.
				VirtualDriver d = (VirtualDriver)sdkConstructor.newInstance(new Object[] { instance });
				
				// Ensure it is not one of the illegal channels.
				String driverName = d.getDriverName();
				// Names are compared with equals, so the padding spaces and NUL characters in
				// ILLEGAL_STREAM_NAMES must match exactly.
				for (int i = 0; i < ILLEGAL_STREAM_NAMES.length; i++) {
					if (driverName.equals(ILLEGAL_STREAM_NAMES[i])) {
						// SDK virtual Driver is trying to masquarade as a built-in driver.
						throw new DriverLoadException("SDK virtual driver attempting to use illegal stream name ("
								+ driverName + ")");
					}
				}
				
				return d;
			} else {
				return (ProcessingModule) instance;
			}
		} catch (ClassCastException ex) {
			throw new DriverLoadException(ex);
		} catch (IllegalArgumentException ex) {
			throw new DriverLoadException(ex);
		} catch (IllegalAccessException ex) {
			throw new DriverLoadException(ex);
		} catch (InstantiationException ex) {
			throw new DriverLoadException(ex);
		} catch (InvocationTargetException ex) {
			throw new DriverLoadException(ex);
		}
	}

	/**
	 * Perform cross-linkage of virtual drivers. Drivers can declare which other drivers they can use when available via their
	 * {@link VirtualDriver#getDependencies()} method. Missing dependencies are loaded and appended to the virtual driver array.
	 * 
	 * @param profileReader
	 *            profile used to load missing dependencies.
	 */
	private void linkVirtualDrivers(IcaProfileReader profileReader) throws DriverLoadException,
			ModuleException, SessionFailure {
		VirtualDriver vd0;
		VirtualDriver vd1;
		String name;
		String vdName;
		int i = 0;
		int j = 0;
		int k = 0;

		// Keyed by class name, so a dependency that is already loaded is shared rather than loaded
		// twice.
		Hashtable dcs = new Hashtable(virtualDriverCount);

		for (k = 0; k < virtualDriverCount; ++k) {
			vd0 = virtualDrivers[k];
			name = vd0.getClass().getName();
			dcs.put(name, vd0);
		}

		// The bound is read on every pass, so drivers appended below are visited too and their own
		// dependencies are resolved.
		for (i = 0; i < virtualDriverCount; ++i) {
			vd0 = virtualDrivers[i];
			String[] vdNames = vd0.getDependencies();

			for (j = 0; j < vdNames.length; ++j) {
				vdName = vdNames[j];
				vd1 = (VirtualDriver) dcs.get(vdName);

				if (vd1 == null) {
					// Dependency names are used directly as class names; resolveDriverName is not
					// applied to them. A failure here throws out of the whole method.
					vd1 = createVirtualDriver(vdName, profileReader, winstationDriver);
					if (vd1 == null) {
						throw new DriverLoadException(vdName);
					}

					// Grows by VIRTUAL_DRIVER_GROWTH only when no null slot is left. Example:
					// length 3 with count 3 grows to 13.
					if (virtualDrivers.length <= virtualDriverCount) {
						VirtualDriver[] replace =
								new VirtualDriver[virtualDriverCount + VIRTUAL_DRIVER_GROWTH];

						System.arraycopy(virtualDrivers, 0, replace, 0, virtualDriverCount);

						virtualDrivers = replace;
					}

					virtualDrivers[virtualDriverCount] = vd1;
					++virtualDriverCount;
					dcs.put(vd1.getClass().getName(), vd1);
				}
				vd0.onPeer(vd1);
			}
		}
	}

	// ================ ================ ================ //

	// ================ Access to internal components ================ //

	public ModuleBase[] getModules() {
		// Layout: [0] winstation, [1] transport, then the protocol drivers, the virtual drivers,
		// and the host module last. Example: 2 protocol and 3 virtual drivers give 8 slots, with
		// the host at index 7.
		ModuleBase[] modules =
				new ModuleBase[2 + protocolDriverCount + virtualDriverCount + 1];

		modules[0] = winstationDriver;
		modules[1] = transportDriver;
		System.arraycopy(protocolDrivers, 0, modules, (0 + 2), protocolDriverCount);
		System.arraycopy(virtualDrivers, 0, modules, protocolDriverCount + 2, virtualDriverCount);
		modules[2 + protocolDriverCount + virtualDriverCount] = hostModule;

		return (modules);
	}

	public void disconnectProtocols() {
		for (int i = 0; i < protocolDriverCount; ++i) {
			protocolDrivers[i].restoreDefault();
		}
	}

	public void activateProtocols() {
		for (int i = 0; i < protocolDriverCount; ++i) {
			protocolDrivers[i].setEnabled(true);
		}
	}

	// ================ ================ ================ //

	// ================ Session control ================ //

	/**
	 * Commence data transfer.
	 * 
	 * @throws SessionClosedException
	 */
	synchronized public void connect(boolean showProgress) throws SessionClosedException {
		DialogWidget progress = this.sessionContext.getWidget();

		if (closed) {
			throw new SessionClosedException();
		}

		this.transportDriver.setProgressMonitor(progress);

		if (progress != null) {
			if (showProgress) {
				progress.setCancelEnabled(true);
			}
			progress.showMessage(5, LocaleManager.engineStrings.getString("ENG_PROGRESS_STARTING"));
		}

		// Only the first virtualDriverCount slots are started. The transport starts last, after
		// every loaded virtual driver.
		for (int i = 0; i < virtualDriverCount; ++i) {
			virtualDrivers[i].start();
		}

		// The protocol drivers work from the first byte the transport hands on.
		activateProtocols();
		this.transportDriver.start();

		ThreadTracker.register(this);
	}

	/**
	 * Unregisters this session from the thread tracker.
	 */
	public void notifyReady() {
		ThreadTracker.unregister(this, 0);
	}

	public void shutdownVirtualDrivers() {
		int i;
		// Walks the full array length because trailing slots may be null. Each driver is first
		// given 500 ms to end on its own.
		for (i = 0; i < virtualDrivers.length; i++) {
			if (virtualDrivers[i] != null) {
				try {
					virtualDrivers[i].join(500);
				} catch (InterruptedException e) {
				}
				if (!virtualDrivers[i].isRunning()) {
					// Stopped drivers are removed from the array, but virtualDriverCount is not
					// changed.
					virtualDrivers[i] = null;
				}
			}
		}

		// Interrupt drivers that are still running, then wait for them again.
		for (i = 0; i < virtualDrivers.length; i++) {
			if (virtualDrivers[i] != null) {
				// Second pass: drivers still running are interrupted and given another 500 ms. The
				// worst case is about one second per driver.
				virtualDrivers[i].interruptThread();
				try {
					virtualDrivers[i].join(500);
				} catch (InterruptedException e) {
				}
				if (!virtualDrivers[i].isRunning()) {
					virtualDrivers[i] = null;
				}
			}
		}

		// The winstation driver ends its session here, before the thread tracker may end the VM.
		if (logConnect && log != null) {
			log.logDisconnected();
		}
	}

	private ConnectionContext sessionContext;

	/**
	 * Report a non-fatal condition to the display handler.
	 * 
	 * @param x
	 *            Condition that occurred.
	 */
	public void reportError(Throwable x) {
		if (logErrors && log != null) {
			log.logNonFatalError(x.getMessage());
		}
		this.sessionContext.displayHandler.logError(x, false);
	}

	/**
	 * Report a fatal condition to the display handler.
	 */
	public void reportFatal(Throwable x) {
		if (logErrors && log != null) {
			log.logFatalError(x.getMessage());
		}
		this.sessionContext.displayHandler.logError(x, true);
	}

	// ================ ================ ================ //

	// ================ Observer/listener management ================ //

	/**
	 * Add a session listener to the session.
	 */
	void addListener(ChannelEvent handler) {
		this.sessionListeners.addListener(handler);
	}

	/**
	 * Remove a session listener from the session.
	 */
	void removeListener(ChannelEvent handler) {
		this.sessionListeners.removeListener(handler);
	}

	/**
	 * Adds a state listener to the session.
	 */
	public void addStateListener(SessionStateListener listener) {
		this.stateListeners.addListener(listener);
	}

	/**
	 * Remove a state listener from the session.
	 */
	void removeStateListener(SessionStateListener listener) {
		this.stateListeners.removeListener(listener);
	}

	/**
	 * Notifies this Session instance that the session has been terminated.
	 */
	public synchronized void markClosed() {
		// Synchronized like connect, so connect started after this sees closed and throws.
		// logError(null) is sent to the winstation driver only while the transport is running.
		closed = true;
		if (this.transportDriver != null && this.transportDriver.isRunning()) {
			this.winstationDriver.logError(null);
		}
	}

	// ================ ================ ================ //

	// ================ HID controller management ================ //

	/**
	 * Attach a new HID controller to the session and hand it to the drivers.
	 * 
	 * @param hidController
	 *            HID controller to be registered.
	 * @throws IllegalStateException
	 *             If there is already a HID controller attached to the session.
	 */
	void attachHid(HidController hidController) {
		// Only one HID controller at a time; detachHid must run before another can be attached.
		if (this.hidDispatcher != null) {
			throw new IllegalStateException("HIDDispatcher already exists");
		} else {
			this.hidDispatcher = hidController;
		}

		// The winstation driver's input filter ends the chain, so it is set first; the drivers'
		// filters go in front of it.
		this.winstationDriver.setHidDevice(hidController);

		VirtualDriver vd;
		// Full array length with null checks, because skipped or stopped drivers leave null slots.
		for (int i = 0; i < virtualDrivers.length; i++) {
			vd = virtualDrivers[i];
			if (vd != null) {
				vd.onInput(hidController);
			}
		}

		// Register the hotkey from the profile.
		final String[] hotkey = IcaProfileHelper.getHotkey(this.profile, 3);
		final String shift = hotkey[1];
		final String keyname = hotkey[0];

		hidController.getHotkeys().addHotkey(shift, keyname, new HotkeyListener(this));
	}

	void detachHid() {
		if (this.hidDispatcher == null) {
			return;
		} else {
			// The controller is released before the field is cleared; detaching again does
			// nothing.
			this.hidDispatcher.release();
			this.hidDispatcher = null;
		}
	}

	/**
	 * The log the winstation driver hands the keys it sends when LogKeyboard is on; null when no
	 * log is open.
	 */
	public KeyboardListener getKeyLogger() {
		return log;
	}

	/**
	 * Get the currently attached HID dispatcher controller, or <code>null</code> if none is present.
	 */
	public HidController getHidDispatcher() {
		return (this.hidDispatcher);
	}

	// ================ ================ ================ //

	// ================ Virtual channel management ================ //

	public WinstationDriver getWinstationDriver() {
		return winstationDriver;
	}

	/**
	 * Delegate to the winstation driver to open a channel.
	 * 
	 * @param name
	 *            Channel name.
	 * @param channelType
	 *            Channel type.
	 * @param bReliable
	 *            Reliability flag passed to the winstation driver.
	 */
	public PacketStream openChannel(String name, int channelType, boolean bReliable) {
		return this.winstationDriver.openChannel(name, channelType, bReliable);
	}

	// ================ ================ ================ //

	// ================ AppLaunching, logout and resize ================ //

	private void attachVirtualDrivers() {
		// Runs from inside initDrivers, before the constructor assigns hostModule. The last slot
		// is still null here, so the host module takes part in none of these checks.
		ModuleBase[] modules = getModules();
		ModuleBase module;

		for (int i = 0; i < modules.length; i++) {
			module = modules[i];
			if (module instanceof ProxyLookup) {
				this.insertAppLauncher((ProxyLookup) module);
			}
			
			// Tell the module about this session.
			if (module instanceof com.pelvaro.client.module.vd.ChannelListener) {
				this.attachListener((com.pelvaro.client.module.vd.ChannelListener) module);
			}
			if (module instanceof RenderTargetConsumer) {
				((RenderTargetConsumer) module).setRenderTarget(this.uiListeners);
			}
			// Only one module may implement DisplayQuery. A second one makes setDisplayQuery throw
			// IllegalStateException, which aborts session construction.
			if (module instanceof DisplayQuery) {
				this.setDisplayQuery((DisplayQuery) module);
			}
			// If several modules match, the last one in getModules order wins for logoutRequester
			// and resizeHandler.
			if (module instanceof LogoutRequester) {
				this.setLogoutRequester((LogoutRequester) module);
			}
			if (module instanceof ResizeListener) {
				this.setResizeHandler((ResizeListener) module);
			}
			if (module instanceof StateListenerConsumer) {
				((StateListenerConsumer) module).setStateListeners(this.stateListeners);
			}
		}
	}

	void attachListener(com.pelvaro.client.module.vd.ChannelListener listener) {
		listener.onAttach(this);
	}

	void setDelegate(ChannelMessage delegate) {
		this.statusDelegate = delegate;
	}

	void clearDelegate(ChannelMessage delegate) {
		// Clears only if the caller is the current delegate, so a stale caller cannot remove a
		// newer one.
		if (this.statusDelegate == delegate) {
			this.statusDelegate = null;
		}
	}

	private void insertAppLauncher(ProxyLookup launcher) {
		int i = 0;

		// Keeps the list in descending getResult order. Ties go after existing entries, so among
		// equal results the earlier module stays first.
		while (i < this.appLaunchers.size() &&
				((ProxyLookup) this.appLaunchers.elementAt(i)).getResult() >= launcher.getResult()) {
			i++;
		}
		this.appLaunchers.insertElementAt(launcher, i);
	}

	public void launchApp(String app, String params, SessionStateHandler handler)
			throws AppLauncherException {
		if (this.appLaunchers.size() > 0) {
			// Launchers are tried in order until one resolve returns true. If none does, the call
			// returns without an error.
			for (int i = 0; i < this.appLaunchers.size(); i++) {
				if (((ProxyLookup) this.appLaunchers.elementAt(i)).resolve(app, params, handler)) {
					break;
				}
			}
		} else {
			throw new AppLauncherException("No AppLauncher available");
		}
	}

	private void setLogoutRequester(LogoutRequester requester) {
		logoutRequester = requester;
	}

	private void setResizeHandler(ResizeListener handler) {
		resizeHandler = handler;
	}

	public void logout() throws AppLauncherException {
		if (logoutRequester != null) {
			logoutRequester.requestLogout();
		} else {
			throw new AppLauncherException("No LogoutRequester available");
		}
	}

	// ================ ================ ================ //

	/**
	 * Checks whether the transport driver reports the connection as encrypted.
	 * 
	 * @return <code>true</code> if session connection is secure.
	 */
	public boolean isConnected() {
		return (transportDriver.isEncrypted());
	}

	public int getSessionStatus() {
		return transportDriver.getChannelCount();
	}

	/**
	 * Add a UI surface that is handed to the virtual drivers as render target.
	 */
	public void addUiListener(com.pelvaro.client.session.ui.Surface target) {
		this.uiListeners.addElement(target);
	}

	public void removeUiListener(com.pelvaro.client.session.ui.Surface target) {
		this.uiListeners.removeElement(target);
	}

	private void setDisplayQuery(DisplayQuery agent) {
		if (this.displayQuery == null) {
			this.displayQuery = agent;
		} else {
			throw new IllegalStateException("Already have a DisplayQuery");
		}
	}

	public int getDisplayMode() {
		return this.displayQuery.getDisplayMode();
	}

	public boolean isTwiMode() {
		return twiMode;
	}

	public int getConnectionState() {
		return connectionState;
	}

	/**
	 * Update the connection state of the Session instance.
	 * 
	 * @param s
	 *            New Session state.
	 * @return <code>false</code> if a display state listener rejected the change
	 */
	public boolean setConnectionState(int newState) {
		if (newState != connectionState) {
			SessionEvent event = new SessionEvent(this, newState);

			// A true result from isDisplayAccepting rejects the change. The state stays as it was,
			// nothing is dispatched, and false is returned.
			if (this.eventListeners.isDisplayAccepting(event)) {
				return false;
			}

			connectionState = newState;
			this.eventListeners.dispatchDisplayState(event);

			// States 1 and 3 hide any progress dialog that is still showing.
			if (connectionState == 1 || connectionState == 3) {
				// clean up dialog
				endProgress();
			}
		}
		return true;
	}

	public void resizeDisplay(Dimension d) {
		if (this.resizeHandler != null) {
			this.resizeHandler.onResize(d);
		}
	}

	/**
	 * Move to the next connection state.
	 */
	public void updateConnectionState() {
		final int nextState;

		// Transitions: from 1 to 2 in TWI mode, otherwise to 3 when seamless or exit is requested,
		// otherwise no change. States 2 and 3 return to 1, and any other state goes to 0.
		switch (connectionState) {
		case 1:
			if (isTwiMode()) {
				nextState = 2;
			} else if (this.seamlessMode || this.exitRequested) {
				nextState = 3;
			} else {
				return;
			}
			break;
		case 2:
		case 3:
			nextState = 1;
			break;
		default:
			nextState = 0;
			break;
		}

		setConnectionState(nextState);
	}

	public void onConnectionChange(ConnectedNotice conn) {
		if (conn.getState() == 3) {
			if (logConnect && log != null) {
				log.logConnected();
			}
			final int s;
			if (isTwiMode()) {
				s = 2;
			} else if (this.seamlessMode) {
				s = 3;
			} else {
				s = 1;
			}
			// If the listeners reject state 3, the session falls back to 1. A rejected 2 or 1 is
			// left as it is.
			if (!setConnectionState(s)) {
				if (s == 3) {
					setConnectionState(1);
				}
			}
			// the session's manager is connected now
			onStateChange(new StatusNotice(this, 3));
		} else if (conn.getState() == 0) {
			// A closed connection ends this session for its manager, and its display goes back to
			// state 0, which closes the session's window.
			setConnectionState(0);
			onStateChange(new StatusNotice(this, 0));
		}
	}

	/**
	 * Add a display state listener to the session
	 * 
	 * @param l
	 */
	public void addEventListener(DisplayStateListener l) {
		this.eventListeners.addDisplayStateListener(l);
	}

	/**
	 * Remove a display state listener from the session
	 * 
	 * @param l
	 */
	public void removeEventListener(DisplayStateListener l) {
		this.eventListeners.removeDisplayStateListener(l);
	}

	/**
	 * Get the preferred size of the session.
	 * 
	 * @return preferred size of session.
	 */
	public Dimension getPreferredSize() {
		return sessionContext.uiHandler.getPreferredSize();
	}

	/**
	 * Get the max size of the session.
	 * 
	 * @return max size of session.
	 */
	public Dimension getMaxSize() {
		return sessionContext.uiHandler.getMaxSize();
	}

	/**
	 * Get the display size of the session. In twi mode the size of the work area is returned.
	 */
	public Dimension getDisplaySize() {
		if (isTwiMode()) {
			return twiSize;
		} else {
			return sessionContext.uiHandler.getBaseSize();
		}
	}

	void addObserver(Observer o) {
		this.observable.addObserver(o);
	}

	void removeObserver(Observer o) {
		this.observable.deleteObserver(o);
	}

	/**
	 * Store raw bytes without decoding into a string. Observers are notified when the server value changes.
	 * 
	 * @param key
	 *            the key to store the data under.
	 * @param bytes
	 *            the raw bytes to store.
	 */
	public void storeRawValue(String key, byte[] bytes) {
		this.rawValues.put(key, bytes);
		// Only a change to CTXSRVR notifies observers; other keys are stored silently.
		if (key.equals(SERVER_KEY)) {
			this.observable.fireChange();
		}
	}

	/**
	 * The CTXUSRN value, if it exists. Conversion uses the encoding reported by the winstation driver.
	 * 
	 * @return the string, or <code>null</code>.
	 */
	public String getUserName() {
		return readString(USER_KEY);
	}

	/**
	 * The CTXDOMN value, if it exists. Conversion uses the encoding reported by the winstation driver.
	 * 
	 * @return the string, or <code>null</code>.
	 */
	public String getDomainName() {
		return readString(DOMAIN_KEY);
	}

	/**
	 * The CTXSRVR value, if it exists. Conversion uses the encoding reported by the winstation driver.
	 * 
	 * @return the string, or <code>null</code>.
	 */
	public String getServerName() {
		return readString(SERVER_KEY);
	}

	private String readString(String key) {
		byte[] bytes = (byte[]) this.rawValues.get(key);
		if (bytes == null) {
			return null;
		}
		// The value ends at the first zero byte. Example: {'A','B',0,'C'} reads as "AB".
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0) {
				return decodeString(bytes, 0, i);
			}
		}
		return decodeString(bytes, 0, bytes.length);
	}

	/**
	 * Sets the internal disconnect flag.
	 */
	public void flagDisconnect() {
		disconnectFlag = true;
	}

	/**
	 * Gets the internal disconnect flag.
	 */
	public boolean isDisconnectFlagged() {
		return disconnectFlag;
	}

	private String decodeString(byte[] bytes, int offset, int len) {
		try {
			// The winstation driver's getEncodingName value is used as the charset name. If it is
			// not supported, the platform default charset is used instead.
			String encoding = this.winstationDriver.getEncodingName();
			return new String(bytes, offset, len, encoding);
		} catch (UnsupportedEncodingException ex) {
			/* Use the platform character set */
		}
		return new String(bytes, offset, len);
	}

	void setSeamlessListeners(SeamlessEventListener listeners) {
		this.seamlessListeners = listeners;
	}

	void setSeamlessEnabled(boolean enabled) {
		this.seamlessEnabled = enabled;
	}

	/**
	 * A seamless window's event goes to the session manager's seamless listeners while seamless
	 * events are handled. Type 0, a new window, ends the progress as onStateChange's type 0 does:
	 * a seamless session (state 2) shows no window of its own that would end it.
	 */
	public void dispatchEvent(SeamlessEvent event) {
		if (event.getType() == 0) {
			endProgress();
		}
		if (this.seamlessEnabled && this.seamlessListeners != null) {
			this.seamlessListeners.dispatchEvent(event);
		}
	}

	void setColorDepth(int depth) {
		this.colorDepth = depth;
	}

	void setFocusHeld(boolean held) {
		this.winstationDriver.setEnabled(held);
	}

	// ================ ================ ================ //
	
	/**
	 * Marks the session closed when an action is performed, e.g. from the progress dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		this.markClosed();
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
