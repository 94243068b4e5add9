/*
 * Resolves driver names to class names, loads each driver after its package's CanLoad check, and
 * links the drivers into one stack. Data flows from the transport through the protocol drivers to
 * the winstation driver, and the virtual drivers are created against the winstation. The
 * constructor builds the whole stack and shows progress on the session's connecting dialog; start2
 * must be called afterwards to start the virtual drivers and the transport. stop, fail and
 * reportError update observers and the session's dialogs. Observers receive integer flags: 1 on
 * start, 2 on stop and 8 on failure.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.ClientContext;
import com.pelvaro.client.ClientSettingKeys;
import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.Ui.ButtonStateListener;
import com.pelvaro.client.module.ErrorHandler;
import com.pelvaro.client.module.ErrorReporter;
import com.pelvaro.client.module.ExtendedModule;
import com.pelvaro.client.module.ModuleHandler;
import com.pelvaro.client.module.ModuleInfo;
import com.pelvaro.client.module.ModuleInterface;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.LoadableModule;
import com.pelvaro.client.module.TransportWriter;
import com.pelvaro.client.module.Configurable;
import com.pelvaro.client.module.DataSink;
import com.pelvaro.client.module.ModuleEvent;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.encrypt.EncryptionSettings;
import com.pelvaro.client.module.td.TdModuleListener;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.wd.InputHandler;
import com.pelvaro.client.module.wd.RingBuffer;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.module.wd.WinstationSink;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.util.ClientException;
import com.pelvaro.client.widgets.ProgressView;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds the driver stack of a session and controls the lifetime of its connection.
 */
public class SessionHandler implements ClientSettingKeys
{
    /**
     * Protocol names used when the transport is TCP/IP and no protocol list is given. "Encrypt"
     * drops out when encryption is off.
     */
    private static final String[] DEFAULT_PROTOCOL_NAMES = new String[] {
        "RFrame", "Encrypt"
    };
    /**
     * Virtual driver names used when the winstation is ICA 3.0 and no list is given. Any of these
     * that fails to load is skipped rather than treated as fatal.
     */
    private static final String[] DEFAULT_VIRTUAL_NAMES = new String[] {
        "Thinwire3.0", "Audio", "CDM", "ClientPrinter", "Clipboard", "COM", "TWI", "ZLC", "ZLFont"
    };
    // a distinct instance, compared by identity to mark a driver that is not needed
    private static final String EMPTY_NAME = new String();
    private static final String DRIVER_NAME_KEY = "DriverNameJava";
    private static final int GROWTH_CHUNK = 10;
    private WinstationDriver winstationDriver;
    private TransportDriver transportDriver;
    /**
     * Filled from index 0. Only the first protocolCount entries are live, and the array can be
     * longer when drivers were skipped.
     */
    private ProtocolDriver[] protocolDrivers;
    /**
     * Follows the same rule with virtualCount. loadDependentVirtuals may replace this array with a
     * larger one.
     */
    private VirtualDriver[] virtualDrivers;
    /**
     * Set only after initDrivers succeeds; getDrivers reports it last.
     */
    private ExtendedModule callback;
    private int protocolCount;
    private int virtualCount;
    /**
     * The owning session, which supplies the connecting dialog, the network settings and the error
     * display.
     */
    private Session handle;
    /**
     * Observers told about state changes, keyed by themselves.
     */
    private Hashtable observers;

    /**
     * An AbortListener is put on the connecting dialog before any driver is built, so cancelling
     * works while drivers load. The dialog shows step 1 during building. A ClientException from
     * driver setup closes the dialog and is rethrown, leaving callback unset.
     */
    SessionHandler(final String transportName, final String winstationName, final String[] protocolNames, final String[] virtualNames, final ExtendedModule callbackModule, final IcaProfile profile, final Session session, final TdModuleListener lister) throws ClientException {
        this.handle = session;
        final ProgressView progress = session.getConnectingDialog();
        if (progress != null) {
            progress.addCancelListener(new AbortListener(this, null));
            progress.display();
            progress.setProgress(1, LocaleStrings.engineStrings.getString("ENG_PROGRESS_BUILDING"));
        }
        try {
            this.initDrivers(transportName, winstationName, protocolNames, virtualNames, profile, lister);
            this.callback = callbackModule;
        }
        catch (ClientException ex) {
            this.closeProgress();
            throw ex;
        }
    }
    
    private void closeProgress()
    {
        final ProgressView progress = this.handle.getConnectingDialog();
        if (progress != null) {
            progress.close();
        }
    }
    
    /**
     * Order matters here. The winstation driver is built first because each virtual driver is
     * created against it, and all protocol drivers must exist before the chains are linked at the
     * end. Each creation failure becomes a SessionException keyed EXC_FATAL_STACK, except where
     * noted below.
     */
    private void initDrivers(final String transportName, final String winstationName, final String[] protocolNames, final String[] virtualNames, final IcaProfile profile, final TdModuleListener listener) throws ClientException
    {
        final String winstationClass = this.resolveDriverName(winstationName, profile);
        try {
            this.winstationDriver = this.createWinstation(winstationClass, profile, listener);
        }
        catch (final ObjectWrapperException ex2) {
            throw new SessionException("Couldn't create the WinstationDriver (" + winstationClass + ")", (Throwable)ex2, "EXC_FATAL_STACK");
        }
        final String transportClass = this.resolveDriverName(transportName, profile);
        try {
            this.transportDriver = this.createTransport(transportClass, profile, listener);
        }
        catch (final ObjectWrapperException ex) {
            throw new SessionException("Couldn't create the TransportDriver (" + transportClass + ")", (Throwable)ex, "EXC_FATAL_STACK");
        }
        String[] prots;
        // A missing protocol list is accepted only with TCP/IP, which then uses the defaults; any
        // other transport needs an explicit list.
        if (protocolNames == null && "TCP/IP".equalsIgnoreCase(transportName)) {
            prots = SessionHandler.DEFAULT_PROTOCOL_NAMES;
        }
        else {
            prots = protocolNames;
            if (prots == null) {
                throw new SessionException("Null list of protocol drivers with non-default transport driver", null, "EXC_FATAL_STACK");
            }
        }
        this.protocolCount = prots.length;
        this.protocolDrivers = new ProtocolDriver[this.protocolCount];
        // i walks the names and n is the next free slot. Skipping a driver decrements n and
        // protocolCount, and the ++n at the end of the loop cancels that, so the slot is reused.
        // Example: RFrame then Encrypt with encryption off gives protocolCount 1 and one filled
        // slot.
        int i = 0;
        int n = 0;
        for (int count = this.protocolCount; i < count; ++i) {
            final String protoClass = this.resolveDriverName(prots[i], profile);
            // This is an identity test against EMPTY_NAME, the marker for an encryption driver
            // that is not needed.
            if (protoClass == SessionHandler.EMPTY_NAME) {
                --n;
                --this.protocolCount;
            }
            else {
                try {
                    this.protocolDrivers[n] = this.createProtocol(protoClass, profile);
                    // A null driver means its CanLoad check declined it for this profile, so it is
                    // dropped rather than treated as a failure.
                    if (this.protocolDrivers[n] == null) {
                        --n;
                        --this.protocolCount;
                    }
                }
                catch (final ObjectWrapperException ex3) {
                    // A missing SecureICA driver gets its own message key instead of the generic
                    // fatal one.
                    String flag = "EXC_FATAL_STACK";
                    if (protoClass.equals("com.pelvaro.client.module.pd.encrypt.SecureICA.SecureICAProtocolDriver")) {
                        flag = "EXC_SICA_LIBRARY_NOT_AVAILABLE";
                    }
                    throw new SessionException("Couldn't create a necessary ProtocolDriver (" + protoClass + ")", (Throwable)ex3, flag);
                }
            }
            ++n;
        }
        String[] virts;
        boolean bundled;
        // As with protocols, a missing list is accepted only with the ICA 3.0 winstation. bundled
        // records that the default list is in use.
        if (virtualNames == null && "ICA 3.0".equalsIgnoreCase(winstationName)) {
            bundled = true;
            virts = SessionHandler.DEFAULT_VIRTUAL_NAMES;
        }
        else {
            bundled = false;
            virts = virtualNames;
            if (virts == null) {
                throw new SessionException("Null list of virtual drivers with non-default winstation driver", null, "EXC_FATAL_STACK");
            }
        }
        this.virtualCount = virts.length;
        this.virtualDrivers = new VirtualDriver[this.virtualCount];
        // j walks the names and k is the next free slot, with the same decrement-then-increment
        // slot reuse as in the protocol loop.
        int j = 0;
        int k = 0;
        int virtCount = this.virtualCount;
        while (j < virtCount) {
            final String virtClass = this.resolveDriverName(virts[j], profile);
            try {
                this.virtualDrivers[k] = this.createVirtual(virtClass, profile, this.winstationDriver);
                if (this.virtualDrivers[k] == null) {
                    --k;
                    --this.virtualCount;
                }
            }
            catch (final ObjectWrapperException ex5) {
                // With the default list, a failing driver is dropped. With an explicit list, the
                // failure is fatal.
                if (bundled) {
                    --k;
                    --this.virtualCount;
                }
                else {
                    throw new SessionException("Couldn't create a necessary VirtualDriver (" + virtClass + ")", (Throwable)ex5, "EXC_FATAL_STACK");
                }
            }
            ++j;
            ++k;
        }
        // A dependency that cannot be created stops dependency loading without failing the
        // session. Drivers added before that point stay in place.
        try {
            this.loadDependentVirtuals(profile);
        }
        catch (final ObjectWrapperException ex6) {}
        // Data path: the transport feeds the first protocol driver and each protocol driver feeds
        // the next. The last one, or the transport when none remain, feeds the winstation wiring.
        Configurable prev = this.transportDriver;
        for (int l = 0; l < this.protocolCount; ++l) {
            attachModule(prev, this.protocolDrivers[l]);
            prev = this.protocolDrivers[l];
        }
        wireWinstation(prev, this.winstationDriver);
        // The error path runs the other way. Each protocol driver is given the stage before it,
        // and the first one is given the transport.
        ErrorHandler eprevious = this.transportDriver;
        for (int m = 0; m < this.protocolCount; ++m) {
            attachStage(this.protocolDrivers[m], eprevious);
            eprevious = this.protocolDrivers[m];
        }
        // This runs before wireProtocol, so the reporter ends up as the winstation's error
        // handler and also remains a listener.
        this.winstationDriver.setErrorHandler(this.transportDriver);
        wireProtocol(eprevious, this.winstationDriver);
    }
    
    /**
     * A DriverNameJava entry in the profile's global section for the trimmed name overrides the
     * built-in table. The result may be null for an unknown name, or EMPTY_NAME for Encrypt with
     * encryption off. The name itself must not be null because it is trimmed.
     */
    private String resolveDriverName(final String name, final IcaProfile profile)
    {
        final String stripped = name.trim();
        String driverName = profile.getString("global", stripped, "DriverNameJava", null);
        if (driverName == null) {
            driverName = this.lookupDriverName(stripped, profile);
        }
        return driverName;
    }
    
    /**
     * Matches driver names exactly and case-sensitively to class names. Unknown names yield null.
     */
    private String lookupDriverName(final String name, final IcaProfile profile)
    {
        if ("ICA 3.0".equals(name)) {
            return "com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver";
        }
        if ("TCP/IP".equals(name)) {
            return "com.pelvaro.client.module.td.tcp.TCPTransportDriver";
        }
        if ("RFrame".equals(name)) {
            return "com.pelvaro.client.module.pd.rframe.RFrameProtocolDriver";
        }
        if ("Audio".equals(name)) {
            return "com.pelvaro.client.module.vd.audio.AudioVirtualDriver";
        }
        if ("CDM".equals(name)) {
            return "com.pelvaro.client.module.vd.cdm.CDMVirtualDriver";
        }
        if ("Clipboard".equals(name)) {
            return "com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver";
        }
        if ("COM".equals(name)) {
            return "com.pelvaro.client.module.vd.ccm.ComVirtualDriver";
        }
        if ("ClientPrinter".equals(name)) {
            return "com.pelvaro.client.module.vd.printer.PrinterVirtualDriver";
        }
        if ("Thinwire3.0".equals(name)) {
            return "com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver";
        }
        if ("TWI".equals(name)) {
            return "com.pelvaro.client.module.vd.twi.TWIVirtualDriver";
        }
        if ("ZLC".equals(name)) {
            return "com.pelvaro.client.module.vd.zl.ZLVirtualDriver";
        }
        if ("ZLFont".equals(name)) {
            return "com.pelvaro.client.module.vd.zlfont.ZLFontVirtualDriver";
        }
        if ("Encrypt".equals(name)) {
            return this.encryptDriverName(profile);
        }
        return null;
    }
    
    /**
     * Level 0 means no encryption, so the identity marker EMPTY_NAME is returned. Otherwise the
     * class name is the module package plus the suffix from the profile.
     */
    private String encryptDriverName(final IcaProfile profile)
    {
        if (EncryptionSettings.getEncryptionLevel(profile) != 0) {
            return "com.pelvaro.client.module." + EncryptionSettings.getDriverClassSuffix(profile);
        }
        return SessionHandler.EMPTY_NAME;
    }
    
    private static final void attachModule(final Configurable prev, final DataSink next)
    {
        prev.setSink(next);
    }
    
    private static final void attachStage(final ModuleInterface stage, final ErrorHandler next)
    {
        stage.setSink(next);
    }
    
    /**
     * Inserts a ModuleEvent between the last data stage and a WinstationSink for the driver. The
     * sink and the driver share one InputHandler, and the event is also registered as a driver
     * listener.
     */
    private static final void wireWinstation(final Configurable prev, final WinstationDriver driver)
    {
        final InputHandler inputHandler = new InputHandler();
        final WinstationSink winstationSink = new WinstationSink(driver);
        final ModuleEvent event = new ModuleEvent();
        prev.setSink(event);
        event.setSink(winstationSink);
        winstationSink.setInputHandler(inputHandler);
        driver.setInputHandler(inputHandler);
        driver.addListener(event);
    }
    
    /**
     * An ErrorReporter forwards errors to the given stage and becomes both the winstation's error
     * handler and one of its listeners.
     */
    private static final void wireProtocol(final ErrorHandler errorHandler, final WinstationDriver driver)
    {
        final ErrorReporter reporter = new ErrorReporter();
        reporter.setSink(errorHandler);
        driver.setErrorHandler((ErrorHandler)reporter);
        driver.addListener(reporter);
    }
    
    /**
     * A class that is not a WinstationDriver surfaces as an ObjectWrapperException wrapping the
     * ClassCastException. The driver is given this handler, the session and the supplied listener.
     */
    private WinstationDriver createWinstation(final String className, final IcaProfile profile, final TdModuleListener listener) throws ObjectWrapperException, ModuleException
    {
        final ModuleHandler loaded = this.loadDriver(className, profile);
        try {
            final WinstationDriver drv = (WinstationDriver)loaded;
            drv.setSessionHandler(this);
            drv.setSession(this.handle);
            drv.addListener(listener);
            return drv;
        }
        catch (final ClassCastException ex) {
            throw new ObjectWrapperException(ex);
        }
    }
    
    /**
     * The transport receives the session's proxy dialogs as its connection settings and the
     * listener as its profile provider.
     */
    private TransportDriver createTransport(final String className, final IcaProfile profile, final TdModuleListener listener) throws ObjectWrapperException, ModuleException
    {
        final ModuleHandler loaded = this.loadDriver(className, profile);
        try {
            final TransportDriver drv = (TransportDriver)loaded;
            drv.setConnectionSettings(this.handle.getNetworkInfo());
            drv.setProfileProvider(listener);
            return drv;
        }
        catch (final ClassCastException ex) {
            throw new ObjectWrapperException(ex);
        }
    }
    
    /**
     * A null result from loadDriver passes straight through; initDrivers then drops that driver.
     */
    private ProtocolDriver createProtocol(final String className, final IcaProfile profile) throws ObjectWrapperException, ModuleException
    {
        final ModuleHandler loaded = this.loadDriver(className, profile);
        try {
            return (ProtocolDriver)loaded;
        }
        catch (final ClassCastException ex) {
            throw new ObjectWrapperException(ex);
        }
    }
    
    /**
     * Returns null when CanLoad declines the driver. A wrong type, or a runtime failure while
     * attaching the driver to this stack or the session, is wrapped in an ObjectWrapperException.
     */
    private VirtualDriver createVirtual(final String className, final IcaProfile profile, final WinstationDriver driver) throws ObjectWrapperException, ModuleException
    {
        final ModuleHandler loaded = this.loadDriver(className, profile);
        if (loaded == null) {
            return null;
        }
        try {
            final VirtualDriver drv = (VirtualDriver)loaded;
            drv.attachStack(this);
            drv.setSession(this.handle);
            return drv;
        }
        catch (final ClassCastException ex) {
            throw new ObjectWrapperException(ex);
        }
        catch (final RuntimeException e) {
            throw new ObjectWrapperException(e);
        }
    }
    
    /**
     * Works in two phases. First, the CanLoad class in the driver's own package decides: a false
     * from canLoad returns null, meaning the driver is not wanted, while a false from isAvailable
     * is a failure. Then the driver class is created through its no-argument constructor and
     * configured with the profile. Reflection errors in either phase become
     * ObjectWrapperException.
     */
    private ModuleHandler loadDriver(final String className, final IcaProfile profile) throws ObjectWrapperException, ModuleException
    {
        try
        {
            // A name without a dot makes lastIndexOf return -1 and substring throw, and the
            // general catch below wraps that exception.
            final int n = className.lastIndexOf(".");
            final String packageName = className.substring(0, n);
            if (packageName == null || packageName.length() == 0) {
                throw new ObjectWrapperException(className);
            }
            // the driver's package supplies a CanLoad class that decides whether it may be loaded
            final String companion = packageName + "." + "CanLoad";
            // Example: for a.b.Driver the companion class is a.b.CanLoad, loaded by reflection and
            // cast to LoadableModule.
            final LoadableModule libChooser = (LoadableModule)Class.forName(companion).newInstance();
            if (!libChooser.canLoad(profile)) {
                return null;
            }
            if (!libChooser.isAvailable()) {
                throw new ObjectWrapperException(className);
            }
        }
        catch (ObjectWrapperException ex5) {
            // Rethrown as is, so the catch-all below does not wrap it a second time.
            throw ex5;
        }
        catch (Exception e) {
            throw new ObjectWrapperException(e);
        }
        catch (ClassFormatError classFormatError) {
            throw new ObjectWrapperException(classFormatError);
        }
        try {
            final ModuleHandler loaded = (ModuleHandler)Class.forName(className).newInstance();
            try {
                loaded.configure(profile);
                return loaded;
            }
            catch (final RuntimeException e2) {
                // A runtime failure during configure is rethrown as a TransportWriter that carries
                // the module that failed to configure.
                throw new TransportWriter(e2, loaded);
            }
        }
        catch (final ClassCastException ex) {
            throw new ObjectWrapperException(ex);
        }
        catch (final ClassNotFoundException ex2) {
            throw new ObjectWrapperException(ex2);
        }
        catch (final IllegalArgumentException ex3) {
            throw new ObjectWrapperException(ex3);
        }
        catch (final IllegalAccessException ex4) {
            throw new ObjectWrapperException(ex4);
        }
        catch (final InstantiationException ex5) {
            throw new ObjectWrapperException(ex5);
        }
        catch (final NoSuchMethodError ex6) {
            throw new ObjectWrapperException(ex6);
        }
        catch (final ClassFormatError ex7) {
            throw new ObjectWrapperException(ex7);
        }
    }
    
    /**
     * Each virtual driver names, by class name, the drivers it depends on. Missing ones are
     * created and appended to the array. Because the loop bound reads virtualCount on every pass,
     * appended drivers get their own dependencies resolved too. Each dependency, whether old or
     * new, is passed to the dependent's onDriverChanged. A dependency that CanLoad declines is an
     * error.
     */
    private void loadDependentVirtuals(final IcaProfile profile) throws ObjectWrapperException, ModuleException {
        // Indexes the existing drivers by class name, so a dependency shared by several drivers is
        // created once.
        final Hashtable oldVirtuals = new Hashtable(this.virtualCount);
        for (int i = 0; i < this.virtualCount; ++i) {
            final VirtualDriver drv = this.virtualDrivers[i];
            oldVirtuals.put(drv.getClass().getName(), drv);
        }
        for (int i = 0; i < this.virtualCount; ++i) {
            final VirtualDriver drv = this.virtualDrivers[i];
            final String[] deps = drv.getChannelNames();
            for (int i2 = 0; i2 < deps.length; ++i2) {
                final String depName = deps[i2];
                VirtualDriver depDrv = (VirtualDriver)oldVirtuals.get(depName);
                if (depDrv == null) {
                    depDrv = this.createVirtual(depName, profile, this.winstationDriver);
                    if (depDrv == null) {
                        throw new ObjectWrapperException(depName);
                    }
                    // The array grows by 10 slots only when full, so slots left free by skipped
                    // defaults are filled first. Example: 9 default names with 2 skipped leave
                    // virtualCount 7 in a 9-slot array. Two dependencies fit there, and a third
                    // grows the array to 19.
                    if (this.virtualDrivers.length <= this.virtualCount) {
                        final VirtualDriver[] newDrivers = new VirtualDriver[this.virtualCount + 10];
                        System.arraycopy(this.virtualDrivers, 0, newDrivers, 0, this.virtualCount);
                        this.virtualDrivers = newDrivers;
                    }
                    this.virtualDrivers[this.virtualCount] = depDrv;
                    ++this.virtualCount;
                    oldVirtuals.put(depDrv.getClass().getName(), depDrv);
                }
                drv.onDriverChanged(depDrv);
            }
        }
    }
    
    /**
     * The order is winstation, transport, live protocol drivers, live virtual drivers, then the
     * callback module. Example: 1 protocol driver and 7 virtual drivers give 11 entries, with the
     * callback at index 10.
     */
    public ModuleInfo[] getDrivers()
    {
        final ModuleInfo[] drivers = new ModuleInfo[2 + this.protocolCount + this.virtualCount + 1];
        drivers[0] = this.winstationDriver;
        drivers[1] = this.transportDriver;
        System.arraycopy(this.protocolDrivers, 0, drivers, 2, this.protocolCount);
        System.arraycopy(this.virtualDrivers, 0, drivers, 2 + this.protocolCount, this.virtualCount);
        drivers[2 + this.protocolCount + this.virtualCount] = this.callback;
        return drivers;
    }
    
    public void closeProtocols()
    {
        for (int i = 0; i < this.protocolCount; ++i) {
            this.protocolDrivers[i].reset();
        }
    }
    
    /**
     * Turns encoding on for each live protocol driver; entries past protocolCount are not touched.
     */
    public void activateProtocols()
    {
        for (int i = 0; i < this.protocolCount; ++i) {
            this.protocolDrivers[i].setEncoding(true);
        }
    }
    
    /**
     * Call once, after construction. The transport gets the dialog as its progress monitor even
     * when the dialog is null. Virtual drivers are started before the transport; then the handler
     * registers with ClientContext and observers receive flag 1.
     */
    public void start2()
    {
        final ProgressView progress = this.handle.getConnectingDialog();
        this.transportDriver.setProgressMonitor(progress);
        if (progress != null) {
            progress.setProgress(5, LocaleStrings.engineStrings.getString("ENG_PROGRESS_STARTING"));
        }
        for (int i = 0; i < this.virtualCount; ++i) {
            this.virtualDrivers[i].start();
        }
        this.transportDriver.start();
        ClientContext.register(this);
        this.notifyObservers(1);
    }
    
    /**
     * Observers receive flag 2 before they are cleared, so none of them hears of later changes.
     * The window position is saved last.
     */
    public void stop()
    {
        this.notifyObservers(2);
        ClientContext.unregister(this, 0);
        this.clearObservers();
        this.handle.saveWindowPosition();
    }
    
    /**
     * Observers receive flag 8, then the error is shown as non-fatal. reportError instead shows
     * the error as fatal and leaves the observers alone.
     */
    public void fail(final Throwable exception)
    {
        this.notifyObservers(8);
        this.handle.showError(exception);
    }
    
    public void reportError(final Throwable exception)
    {
        this.handle.showError(exception, true);
    }
    
    /**
     * Does nothing before the first addObserver. Each listener receives the flag through setFlags.
     */
    private void notifyObservers(final int state)
    {
        if (this.observers != null) {
            final Enumeration enumeration = this.observers.elements();
            while (enumeration.hasMoreElements()) {
                final ButtonStateListener listener = (ButtonStateListener)enumeration.nextElement();
                listener.setFlags(state);
            }
        }
    }
    
    /**
     * Aborts by handing a null error to the winstation's error handler, which after wiring is the
     * ErrorReporter.
     */
    void abort()
    {
        this.winstationDriver.reportErrorToHandler((Throwable)null);
    }
    
    public WinstationDriver getWinstationDriver()
    {
        return this.winstationDriver;
    }
    
    public RingBuffer openChannel(final String name, final int flow)
    {
        return this.winstationDriver.openChannel(name, flow);
    }
    
    /**
     * The table is created on first use. Keying a listener by itself makes adding it again a
     * no-op, and Hashtable rejects a null listener with a NullPointerException.
     */
    public void addObserver(final ButtonStateListener listener)
    {
        if (this.observers == null) {
            this.observers = new Hashtable();
        }
        this.observers.put(listener, listener);
    }
    
    private void clearObservers()
    {
        if (this.observers != null) {
            this.observers.clear();
        }
    }
}
