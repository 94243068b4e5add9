package com.pelvaro.client.session;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LifeCycleTracker;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.ByteStream;
import com.pelvaro.client.module.DecodingConsumer;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.ModuleHandle;
import com.pelvaro.client.module.Module;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.WriteStreamTarget;
import com.pelvaro.client.module.CommandWriter;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.encrypt.EncryptionSupport;
import com.pelvaro.client.module.transport.TransportDriver;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.framing.InputBuffer;
import com.pelvaro.client.module.framing.LengthPrefixedWriter;
import com.pelvaro.client.module.framing.ModuleBase;
import com.pelvaro.client.module.framing.PacketParser;
import com.pelvaro.client.module.framing.RingBuffer;
import com.pelvaro.client.Ui.ModuleContainer;
import com.pelvaro.client.Ui.StateSetter;
import com.pelvaro.client.Ui.StatusSink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents a loaded, configured set of modules forming a
 * virtual driver stack: a winstation driver, a transport driver,
 * protocol drivers and virtual drivers.
 */
public class VdFactory implements ConfigurableItem {
    /**
     * Used only when the transport name is TCP/IP and no protocol list was given. Order runs from
     * the transport side: RFrame first, then Encrypt.
     */
    private static final String[] DEFAULT_PROTOCOL_DRIVERS =
        { "RFrame", "Encrypt" };
    /**
     * Used only for the ICA 3.0 winstation with no list given. A driver from this list that fails
     * with a WrappedException is skipped rather than being fatal.
     */
    private static final String[] DEFAULT_VIRTUAL_DRIVERS =
        {
            "Thinwire3.0",
            "Audio",
            "CDM",
            "ClientPrinter",
            "Clipboard",
            "COM",
            "TWI",
            "ZLC",
            "ZLFont"
        };

    /**
     * A distinct instance, so the identity test in initDrivers matches only the value returned by
     * encryptDriverName and never an empty name read from the profile.
     */
    private static final String EMPTY_NAME = new String();
    /**
     * A profile key in the "global" section, under the driver's name, that overrides the built-in
     * class mapping.
     */
    private static final String DRIVER_NAME_KEY = "DriverNameJava";

    /**
     * Growth step for the virtual driver array when dependencies are added.
     */
    private static final int EXTRA_SLOTS = 10;

    private ModuleBase winstation;
    private TransportDriver transport;
    private ProtocolDriver[] protocolDrivers;
    private VirtualDriver[] virtualDrivers;
    private ModuleContainer settings;
    
    /**
     * Only the first protocolCount and virtualCount entries of the arrays are valid. Either array
     * may be longer than its count.
     */
    private int protocolCount;
    private int virtualCount;


    /** Interface to the application's primary user interface */
    private Session display;
    
    /** Classes subscribed to the virtual driver stack events */
    private Hashtable listeners;
    
    /**
     * Creates a stack based on the parameters specified. If no protocol
     * drivers are given for the "TCP/IP" transport driver, or no virtual
     * drivers for the "ICA 3.0" winstation driver, default lists are used.<br>
     * <p>
     * The specified names must either be names that the configuration
     * can resolve into module names, or those module names complete with
     * package and class name parts recognized by the class loader.
     * 
     * @param transportDriver name of the transport driver to be used.
     * @param winstationDriver name of the winstation driver to be used.
     * @param protocolDrivers The names of the protocol drivers to use,
     *        ordered from the transport side towards the winstation.
     * @param virtualDrivers The data consumers which are held by
     *        the winstation as being interested in data sent between
     *        the client and server at a custom level.
     * @param settings A container of local settings data needing to be
     *        made available to the server for configuring itself.
     * @param profile Configuration information.
     * @param display the session that has created the stack.
     * @throws ModuleException
     * @throws FatalStackException
     */
    VdFactory(String transportDriver, String winstationDriver, String[] protocolDrivers,
                String[] virtualDrivers, ModuleContainer settings,
                    IcaProfile profile, Session display)
        throws ModuleException, FatalStackException {
        this.display = display;
        
        // The progress dialog's actions detach the stack. A null dialog means there is no progress
        // UI to hook or later hide.
        StatusSink status = display.getDialog();
        if (status != null) {
            status.addActionListener(new DetachListener());
        }
        try {
            initDrivers(transportDriver, winstationDriver, protocolDrivers,
                virtualDrivers, profile);
            // settings is assigned only after every driver was created and wired.
            this.settings = settings;
        }
        catch (FatalStackException e) {
            // Hide progress if there is a failure.
            hideProgress();
            // The dialog is dismissed on either checked failure and the same exception is rethrown
            // unchanged. Runtime exceptions pass without dismissing it.
            throw e;
        }
        catch (ModuleException e) {
            // Hide progress if there is a failure.
            hideProgress();
            throw e;
        }
    }
  
    /**
     * Removes the progress elements from the UI
     */
    private void hideProgress() {
        StatusSink status = display.getDialog();
        if (status != null) {
            status.dismiss();
        }
    }
    
    /**
     * Initialize the drivers and connect them to each other.
     * @param transportDriver name of the transport driver to be used.
     * @param winstationDriver name of the winstation driver to be used.
     * @param protocolDrivers The names of the protocol drivers to use.
     * @param virtualDrivers The names of the virtual drivers to use.
     * @param profile Configuration information.
     * @throws ModuleException
     * @throws FatalStackException
     */
    private void initDrivers(String transportDriver, String winstationDriver,
        String[] protocolDrivers, String[] virtualDrivers,
            IcaProfile profile) throws ModuleException, FatalStackException {

        boolean defaultProtocols = false;
        boolean defaultVirtuals = false;
        
        try {
            // The winstation is created first: every virtual driver and linkVirtualDrivers take it
            // as an argument.
            winstation = createWinstation(resolveDriverName(
                winstationDriver, profile), profile);
        } catch (WrappedException e) {
            throw new FatalStackException(
                "Couldn't create the WinstationDriver", e);
        }
        
        try {
            transport = createTransport(resolveDriverName(
                transportDriver, profile), profile);
        } catch (WrappedException e) {
            throw new FatalStackException(
                "Couldn't create the TransportDriver", e);
        }
        
        // The test uses the caller's unresolved name, ignoring case, not the resolved class name.
        if (protocolDrivers == null && "TCP/IP".equalsIgnoreCase(transportDriver)) {
            // Then default
            protocolDrivers = DEFAULT_PROTOCOL_DRIVERS;
            defaultProtocols = true;
        }
        else if (protocolDrivers == null) {
            throw new FatalStackException(
                "Null list of protocol drivers with non-default transport driver",
                null);
        }
        
        // Starts at the list length and drops by one for each entry skipped below.
        this.protocolCount = protocolDrivers.length;
        
        this.protocolDrivers = new ProtocolDriver[this.protocolCount];
        
        // i walks the names while slot is the next free array index. When encryption is off,
        // {"RFrame", "Encrypt"} gives protocolCount 1: slot 0 is filled and slot 1 stays null.
        for (int i = 0, slot = 0, n = this.protocolCount; i < n; ++i, ++slot) {
            String driverName = resolveDriverName(protocolDrivers[i], profile);
            
            // An identity comparison on purpose: only the EMPTY_NAME instance means skip this
            // driver.
            if (driverName == EMPTY_NAME) {
                --slot;
                --this.protocolCount;
            }
            else {
                try {
                    this.protocolDrivers[slot] = createProtocol(driverName, profile);
                    if (this.protocolDrivers[slot] == null) {
                        --slot;
                        --this.protocolCount;
                    }
                } catch (WrappedException e) {
                    throw new FatalStackException(
                        "Couldn't create a necessary ProtocolDriver", e);
                }
            }
        }
        
        if (virtualDrivers == null && "ICA 3.0".equalsIgnoreCase(winstationDriver)) {
            // Then default
            virtualDrivers = DEFAULT_VIRTUAL_DRIVERS;
            defaultVirtuals = true;
        }
        else if (virtualDrivers == null) {
            throw new FatalStackException(
                "Null list of virtual drivers with non-default winstation driver",
                null);
        }
        
        this.virtualCount = virtualDrivers.length;
        
        this.virtualDrivers = new VirtualDriver[this.virtualCount];
        
        // Same compaction as for protocols for a driver its CanLoad declines, on any list. A
        // WrappedException is compacted only for the default list; with an explicit list it is
        // fatal. A ModuleException always propagates.
        for (int i = 0, slot = 0, n = this.virtualCount; i < n; ++i, ++slot) {
            String driverName = resolveDriverName(virtualDrivers[i], profile);
            
            try {
                this.virtualDrivers[slot] = createVirtual(driverName, profile, winstation);
                if (this.virtualDrivers[slot] == null) {
                    --slot;
                    --this.virtualCount;
                }
            } catch (WrappedException e) {
                if (defaultVirtuals) {
                    --slot;
                    --this.virtualCount;
                }
                else {
                    throw new FatalStackException(
                        "Couldn't create a necessary VirtualDriver", e);
                }
            }
        }
        
        try {
            // Runs after all listed drivers exist, so a dependency already loaded is shared, not
            // loaded twice. A dependency that cannot be created stops the linking without failing
            // the stack.
            linkVirtualDrivers(profile);
        } catch (WrappedException e) {
            // Not fatal, so ignored
        }
        
        // Incoming data flows transport → protocolDrivers[0] → … → last protocol driver →
        // decoder/parser → winstation. Each protocol driver consumes what the previous one emits.
        ByteStream next = transport;
        
        for (int i = 0; i < this.protocolCount; ++i) {
            chainConsumer(next, this.protocolDrivers[i]);
            
            next = this.protocolDrivers[i];
        }
        
        wireDataPath(next, winstation);
        
        // Outgoing data passes the protocol drivers in reverse. The winstation writes to the last
        // one, and protocolDrivers[0] writes into the transport.
        WriteStream nextStream = transport;
        
        for (int i = 0; i < this.protocolCount; ++i) {
            chainWriteStream(this.protocolDrivers[i], nextStream);
            
            nextStream = this.protocolDrivers[i];
        }
        
        wireWriteStream(nextStream, winstation);
        
        // The transport receives the winstation's events.
        winstation.setEventListener(transport);
    }


    /**
     * Resolves what name to load a module under based on the
     * name and fixed configuration items in the specified profile,
     * or the built-in mapping of the name otherwise.
     * 
     * @param driverName any name forming a component of a driver's name
     * @param profile return name mappings
     * @return mapping for the given name
     */
    private String resolveDriverName(String driverName, IcaProfile profile) {
        // Trimming lets names from lists such as "RFrame, Encrypt" match the mapping.
        driverName = driverName.trim();
        
        // A DriverNameJava entry in the profile takes precedence over the built-in table.
        String resolved =
            profile.getStringIn("global", driverName, DRIVER_NAME_KEY, null);
        
        if (resolved == null) {
            resolved = lookupDriverClass(driverName, profile);
        }
        
        return resolved;
    }
    
    /**
     * Maps a well-known driver name to the class name of its module.
     * 
     * @param driverName
     * @param profile
     * @return the class name, or null if the name is not known
     */
    private String lookupDriverClass(String driverName, IcaProfile profile) {
        // Exact, case-sensitive matches, unlike the case-insensitive default checks in
        // initDrivers.
        if ("ICA 3.0".equals(driverName)) {
            return "com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver";
        }
        else if ("TCP/IP".equals(driverName)) {
            return "com.pelvaro.client.module.td.tcp.TCPTransportDriver";
        }
        
        else if ("RFrame".equals(driverName)) {
            return "com.pelvaro.client.module.pd.rframe.RFrameProtocolDriver";
        }
        
        else if ("Audio".equals(driverName)) {
            return "com.pelvaro.client.module.vd.audio.AudioVirtualDriver";
        }
        
        else if ("CDM".equals(driverName)) {
            return "com.pelvaro.client.module.vd.cdm.CDMVirtualDriver";
        }
        else if ("Clipboard".equals(driverName)) {
            return "com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver";
        }
        else if ("COM".equals(driverName)) {
            return "com.pelvaro.client.module.vd.ccm.ComVirtualDriver";
        }
        else if ("ClientPrinter".equals(driverName)) {
            return "com.pelvaro.client.module.vd.printer.PrinterVirtualDriver";
        }
        else if ("ProgramNeighborhood".equals(driverName)) {
            return "com.pelvaro.client.module.vd.ProgramNeighborhood.PNVirtualDriver";
        }
        else if ("Thinwire3.0".equals(driverName)) {
            return "com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver";
        }
        else if ("TWI".equals(driverName)) {
            return "com.pelvaro.client.module.vd.twi.TWIVirtualDriver";
        }
        else if ("ZLC".equals(driverName)) {
            return "com.pelvaro.client.module.vd.zl.ZLVirtualDriver";
        }
        else if ("ZLFont".equals(driverName)) {
            return "com.pelvaro.client.module.vd.zlfont.ZLFontVirtualDriver";
        }
        
        else if ("Encrypt".equals(driverName)) {
            return encryptDriverName(profile);
        }
        
        else {
            return null;
        }
    }
    
    /**
     * Gets the encryption driver name based on the encryption options.
     * 
     * @param profile to determine encryption mode
     * @return String containing the encryption driver name
     */
    private String encryptDriverName(IcaProfile profile) {
        int level = EncryptionSupport.encryptionLevel(profile);
        // Encryption level 0 returns EMPTY_NAME, which makes initDrivers drop the Encrypt slot.
        if (level != 0) {
            // The class name is "com.pelvaro.client.module." followed by the suffix
            // EncryptionSupport gives for this profile.
            return new StringBuffer("com.pelvaro.client.module.")
                    .append(EncryptionSupport.driverSuffix(profile)).toString();
        }
        else {
            return EMPTY_NAME;
        }
    }
    
    /**
     * Causes a target consumer to receive data through
     * the given stream.
     * 
     * @param stream
     * @param newTarget
     */
    private static final void chainConsumer(ByteStream stream,
                                                DataConsumer newTarget) {
        stream.setDataConsumer(newTarget);
    }
    
    /**
     * Causes data written by the source to be written to the
     * target write stream.
     * 
     * @param source
     * @param target
     */
    private static final void chainWriteStream(WriteStreamTarget source,
                                                WriteStream target) {
        source.setWriteStream(target);
    }
    
    /**
     * Connects the incoming data path to a winstation driver through
     * a decoder, a packet parser and an input buffer.
     * 
     * @param dataPath
     * @param winstation
     */
    private static final void wireDataPath(ByteStream dataPath,
                                    ModuleBase winstation) {
        // Chain: data path → DecodingConsumer → PacketParser → InputBuffer. The winstation reads
        // the buffer and is given the decoder at the head of the chain.
        InputBuffer inBuf = new InputBuffer();
        
        PacketParser topFramer = new PacketParser(winstation);
        
        DecodingConsumer topDecoder = new DecodingConsumer();
        
        dataPath.setDataConsumer(topDecoder);
        
        topDecoder.setDataConsumer(topFramer);
        topFramer.setDataConsumer(inBuf);
        
        winstation.setInputBuffer(inBuf);
        winstation.handleInput(topDecoder);
    }
    
    /**
     * Connects the winstation driver's output to the given write path
     * through a command writer.
     * 
     * @param writePath
     * @param winstation
     */
    private static final void wireWriteStream(WriteStream writePath,
                                            ModuleBase winstation) {
        // A CommandWriter sits between the winstation and the outermost protocol driver's write
        // stream.
        CommandWriter stream = new CommandWriter();
        
        stream.setWriteStream(writePath);
        
        winstation.setWriteStream(stream);
        winstation.handleCommand(stream);
    }
    
    /**
     * Creates a winstation driver based on a fully-qualified name.
     * 
     * @param className full name of the class to create the driver from
     * @param profile used by the driver
     * @return the winstation driver
     * @throws WrappedException
     * @throws ModuleException
     */
    private ModuleBase createWinstation(String className,
                                            IcaProfile profile)
        throws WrappedException, ModuleException {
        
        ModuleHandle handle = loadDriver(className, profile);

        try {
            ModuleBase winstationDriver = (ModuleBase) handle;
            winstationDriver.setSessionHandler(this);
            winstationDriver.setSession(display);
            return winstationDriver;
        }
        catch (ClassCastException e) {
            // initDrivers turns a WrappedException into a FatalStackException naming the driver
            // kind.
            throw new WrappedException(e);
        }
    }
    
    /**
     * Creates a transport driver based on a fully-qualified name.
     * 
     * @param className full name of the class to create the driver from
     * @param profile used by the driver
     * @return the transport driver
     * @throws WrappedException
     * @throws ModuleException
     */
    private TransportDriver createTransport(String className,
                                            IcaProfile profile)
        throws WrappedException, ModuleException {
        
        ModuleHandle handle = loadDriver(className, profile);
        
        try {
            return (TransportDriver)handle;
        }
        catch (ClassCastException e) {
            throw new WrappedException(e);
        }
    }
    
    /**
     * Creates a protocol driver based on a fully-qualified name.
     * 
     * @param className
     * @param profile
     * @return new protocol driver, or null if it should not be loaded
     * @throws WrappedException
     * @throws ModuleException
     */
    private ProtocolDriver createProtocol(String className,
                                            IcaProfile profile)
        throws WrappedException, ModuleException {
        
        ModuleHandle handle = loadDriver(className, profile);
        try {
            return (ProtocolDriver)handle;
        }
        catch (ClassCastException e) {
            throw new WrappedException(e);
        }
    }
    
    /**
     * Creates a virtual driver based on a fully-qualified name.
     * 
     * @param className
     * @param profile
     * @return the virtual driver, or null if it should not be loaded
     * @throws WrappedException
     * @throws ModuleException
     */
    private VirtualDriver createVirtual(String className, IcaProfile profile,
            ModuleBase winstation) throws WrappedException, ModuleException {
        ModuleHandle handle = loadDriver(className, profile);
        if (handle == null) {
            return null;
        }
        try {
            VirtualDriver newDriver = (VirtualDriver)handle;
            // A RuntimeException from createChannel or setSession is wrapped so that a failing
            // default virtual driver is skipped rather than aborting the stack.
            newDriver.createChannel(this);
            newDriver.setSession(display);
            return newDriver;
        }
        catch (ClassCastException e) {
            throw new WrappedException(e);
        } catch (RuntimeException e) {
            throw new WrappedException(e);
        }
    }
    
    /**
     * Loads a driver based on the full name and initializes the
     * driver with data from the profile
     * @param className
     * @param profile
     * @return the loaded driver, or null if it should not be loaded
     * @throws WrappedException
     * @throws ModuleException
     */
    private ModuleHandle loadDriver(String className, IcaProfile profile)
        throws WrappedException, ModuleException {
        
        try {
            // The package is everything before the last dot. For
            // "com.pelvaro.client.module.vd.audio.AudioVirtualDriver" it is
            // "com.pelvaro.client.module.vd.audio", whose CanLoad class is consulted. A name
            // without a dot makes substring throw, which is wrapped below.
            String packageName = className.substring(0, className.lastIndexOf("."));
            if (packageName == null || packageName.length() == 0) {
                throw new WrappedException(className);
            }

            // Check to see whether we should load the driver. If
            // it shouldn't be loaded NULL is returned.
            BaseCanLoad canLoad =
                (BaseCanLoad)Class.forName(packageName + ".CanLoad").newInstance();

            // Don't load driver unless user related conditions are satisfied
            if (!canLoad.shouldLoad(profile)) {
                // The profile declined this driver: null is returned and no instance is created.
                return null;
            }

            // If the user related condition is satisfied then check for the platform support
            if (!canLoad.isLoadable()) {
                // The profile wants the driver but the platform cannot load it, which is an error.
                throw new WrappedException(className);
            }
        }
        catch (WrappedException e) {
            // Rethrown as is so the generic handler below does not wrap it a second time.
            throw e;
        }
        catch (Exception e) {
            // A missing or mistyped CanLoad class, or any failure creating it, becomes a
            // WrappedException.
            throw new WrappedException(e);
        }
        
        try {
            ModuleHandle handle = (ModuleHandle) Class.forName(className).newInstance();
            try {
                handle.initialize(profile);
            }
            catch (RuntimeException e) {
                // A RuntimeException from initialize becomes a ModuleException carrying the
                // handle. initDrivers does not catch it, so it aborts the stack even for default
                // drivers.
                ModuleException me = new ModuleException(e, handle);
                
                throw me;
            }
            return handle;
        }
        catch (ClassCastException e) {
            throw new WrappedException(e);
        }
        catch (ClassNotFoundException e) {
            throw new WrappedException(e);
        }
        catch (IllegalArgumentException e) {
            throw new WrappedException(e);
        }
        catch (IllegalAccessException e) {
            throw new WrappedException(e);
        }
        catch (InstantiationException e) {
            throw new WrappedException(e);
        }
        catch (NoSuchMethodError e) {
            // NoSuchMethodError is the only Error converted. Other Errors propagate.
            throw new WrappedException(e);
        }
    }
    
    /**
     * Creates all inter-driver dependencies
     * @param profile
     * @throws WrappedException
     * @throws ModuleException
     */
    private void linkVirtualDrivers(IcaProfile profile)
        throws WrappedException, ModuleException {
        
        // Keyed by fully-qualified class name. Dependency names must be class names too, since
        // they go to createVirtual without resolveDriverName.
        Hashtable nameMapping = new Hashtable(virtualCount);
        
        for (int i = 0; i < virtualCount; ++i) {
            VirtualDriver driver = virtualDrivers[i];
            
            nameMapping.put(driver.getClass().getName(), driver);
        }
        
        // virtualCount is reread on every pass, so dependencies appended during the loop are
        // visited and their own dependencies resolved.
        for (int i = 0; i < virtualCount; ++i) {
            VirtualDriver driver = virtualDrivers[i];
            
            String[] dependencies = driver.getDependencies();
            
            for (int j = 0; j < dependencies.length; ++j) {
                String driverName = dependencies[j];
                VirtualDriver dependency = (VirtualDriver)nameMapping.get(driverName);
                
                if (dependency == null) {
                    dependency = createVirtual(driverName, profile, winstation);
                    if (dependency == null) {
                        throw new WrappedException(driverName);
                    }
                    
                    // Grows by EXTRA_SLOTS when full: nine drivers in an array of nine become an
                    // array of nineteen.
                    if (virtualDrivers.length <= virtualCount) {
                        VirtualDriver[] resized =
                            new VirtualDriver[virtualCount + EXTRA_SLOTS];
                        
                        System.arraycopy(virtualDrivers, 0, resized, 0, virtualCount);
                        
                        virtualDrivers = resized;
                    }
                    
                    virtualDrivers[virtualCount] = dependency;
                    
                    ++virtualCount;
                    
                    // Registered so that later drivers with the same dependency share this
                    // instance.
                    nameMapping.put(dependency.getClass().getName(), dependency);
                }
                
                // Called once per dependency, so a driver with several dependencies receives
                // setParent several times.
                driver.setParent(dependency);
            }
        }
    }


    /**
     * Gets the modules currently comprising this stack.<br>
     * <i>No assumptions are made as to the number of modules available.</i> 
     *
     * @return Module[] -- all of the modules in the stack.
     */
    public Module[] getDrivers() {
        // Layout: [0] winstation, [1] transport, then the protocols, then the virtuals, with
        // settings last. Two protocols and nine virtuals give length 14, with settings at 13.
        Module[] driverList =
            new Module[2 + protocolCount + virtualCount + 1];
        
        driverList[0] = winstation;
        driverList[1] = transport;
        
        System.arraycopy(protocolDrivers, 0, driverList, 2, protocolCount);
        System.arraycopy(virtualDrivers, 0, driverList, 2 + protocolCount, virtualCount);
        
        driverList[2 + protocolCount + virtualCount] = settings;
        
        return driverList;
    }


    /**
     * Sets all of the protocols to their initial state.
     */
    public void resetProtocols() {
        for (int i = 0; i < this.protocolCount; ++i) {
            protocolDrivers[i].reset();
        }
    }


    /**
     * Enables all of the protocol drivers in the stack,
     * in order to continue transmitting data between the two
     * computers.
     */
    public void enableProtocols() {
        for (int i = 0; i < protocolCount; ++i) {
            protocolDrivers[i].setEnabled(true);
        }
    }

    /**
     * Starts the stack: shows the progress dialog, starts the virtual
     * drivers and the transport, and notifies listeners that the
     * session is connected.
     */
    public void start2() {
        StatusSink dialog = display.getDialog();
        
        // The transport receives the sink even when it is null.
        this.transport.setStatusSink(dialog);
        
        if (dialog != null) {
                dialog.show2();
                dialog.setStatus(0, "");
        }

        // Every virtual driver is started before the transport starts.
        for (int i = 0; i < virtualCount; ++i) {
            virtualDrivers[i].start();
        }

        this.transport.start();

        // Registered and announced as connected (state 1) only after everything has started.
        LifeCycleTracker.register(this);
        // connected
        notifyListeners(1);
    }

    /**
     * Closes down the connection represented by this VirtualDriverStack, 
     * initiated at the user or sent at the thru a server.
     */
    public void close() {
        // disconnected
        notifyListeners(2);
        // Listeners receive state 2 before being cleared. After close, later notifications,
        // including a failure, reach none of them.
        LifeCycleTracker.unregister(this, 0);
        clearListeners();
        
        // perform actions that need to be taken after normal disconnection call
        display.onDisconnected();
    }

    /**
     * Handles a fatal error in the connection represented by this 
     * VirtualDriverStack: listeners are notified of the failure and the
     * user is shown the error.
     * 
     * @param t the error to show to the user
     */
    public void fail(Throwable t) {
        // failed
        notifyListeners(8);
        // fail does not clear listeners or unregister from LifeCycleTracker.
        display.showException(t);
    }
    
    /**
     * Notifies registered listeners of a change in the session state.
     * @param state that the session changed into
     *    (1 connected, 2 disconnected, 8 failed)
     */
    private void notifyListeners(int state) {
        if (listeners != null) {
            // Hashtable enumeration order is unspecified, so listeners are notified in no fixed
            // order.
            Enumeration es = listeners.elements();
            
            while (es.hasMoreElements()) {
                ((StateSetter)es.nextElement()).setState(state);
            }
        }
    }


    /**
     * Disconnects the session--nicely if possible.
     */
    void detach() {
        // Only closes the winstation's writer. Listener notification and unregistering happen in
        // close.
        winstation.closeWriter(null);
    }

    /**
     * Gets the WinStationDriver underneath the virtual drivers being used.
     * 
     * @return ModuleBase
     */
    public ModuleBase getWinstation() {
        return winstation;
    }


    /**
     * For getting a packet layered virtual channel for reading.
     * 
     * @param channelName
     * @param debugID
     * @return RingBuffer
     * @see ModuleBase#openChannel(String, int)
     */
    public RingBuffer getChannel(String channelName, int debugID) {
        return winstation.openChannel(channelName, debugID);
    }


    /**
     * For getting a packet layered virtual channel for writing.
     * 
     * @param channelName
     * @param debugID
     * @return LengthPrefixedWriter
     * @see ModuleBase#openWritableChannel(String, int)
     */
    public LengthPrefixedWriter getVirtualChannel(String channelName, int debugID) {
        return winstation.openWritableChannel(channelName, debugID);
    }
    
    /**
     * Subscribe for getting state updates from Stack
     * @param listener to be subscribed for updates
     */
    public void addListener(StateSetter listener) {
        if (listeners == null) {
            listeners = new Hashtable();
        }

        // The listener is both key and value, so adding the same listener twice keeps one entry.
        // Hashtable throws on a null listener.
        listeners.put(listener, listener);
    }
    
    /**
     * unregister all listeners
     *
     */
    private void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }
    
    /**
     * Class to listen for cancel events and terminate the connection
     * @see java.awt.event.ActionListener
     */
    private class DetachListener implements ActionListener {
        
        /**
         * Perform Cancel actions
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            // Any action from the progress dialog detaches. The command is not checked.
            detach();
        }
    }   

}
