/*
 * Drives the Thinwire graphics channel. process(IcaProfileReader) reads profile settings, setHost
 * and setSession wire a version 2 decoder and a version 1 decoder (sharing one BitmapContext) to
 * the channel, the winstation driver and the UI context, and onSettings writes the surface
 * descriptors and bitmap capabilities sent to the server. At run time process() handles one step
 * per call: it reads a command byte from super.channel or, while cached bitmap data is replayed,
 * from bitmapWriter, and dispatchCommand passes it to the decoder last chosen by 0x90 or 0x83.
 * requestPersistentData and flushFrame step a small state machine from loading to ready to
 * flushing, and process() returns it to idle when the replay ends. setHost must run before
 * process(), onStop or requestPersistentData, because it creates bitmapWriter.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.capability.CapabilitySet;
import com.pelvaro.client.capability.OffscreenCapability;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.vd.DisplayQuery;
import com.pelvaro.client.module.vd.RenderTargetConsumer;
import com.pelvaro.client.module.vd.ResizeListener;
import com.pelvaro.client.module.vd.WireOrder;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import com.pelvaro.client.module.vd.thinwire.bitmap.IndexedRaster;
import com.pelvaro.client.module.vd.thinwire.bitmap.RasterBase;
import com.pelvaro.client.module.vd.thinwire.two.ThinwireTwoProtocol;
import com.pelvaro.client.module.winstation.QueuedInputStream;
import com.pelvaro.client.module.winstation.WinstationDriver;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.ChannelEvent;
import com.pelvaro.client.session.ConnectedNotice;
import com.pelvaro.client.session.ui.Surface;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;
import com.pelvaro.client.util.SmallIntegers;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/**
 * Virtual driver for the Thinwire graphics channel.
 */
public final class ThinwireVirtualDriver extends VirtualDriver implements ClientConstants, ConfigurableItem, SmallIntegers, DisplayQuery, RenderTargetConsumer, ResizeListener
{
	private static final VirtualDriverInfo driverInfo = new VirtualDriverInfo("Thinwire", 1, 5, "CTXTW  ", 64 * 1024, 1, 1);

	private static final int CAP_FLAG_1 = 1;
	private static final int CAP_FLAG_2 = 2;

	private static final int CAP_FLAG_4 = 4;
	private static final int CAP_FLAG_8 = 8;

	private static final int ORDER_FLAG_1 = 1;
	private static final int ORDER_FLAG_2 = 2;
	private static final int ORDER_FLAG_4 = 4;
	private static final int ORDER_FLAG_8 = 8;

	private static final int ORDER_FLAG_16 = 0x10;
	private static final int ORDER_FLAG_32 = 0x20;
	private static final int ORDER_FLAG_64 = 0x40;

	private static final int ORDER_FLAG_128 = 0x80;

	private static final int ORDER_FLAG_256 = 0x100;
	private static final int ORDER_FLAG_512 = 0x200;

	private static final int ORDER_FLAG_2048 = 0x800;
	private static final int ORDER_FLAG_4096 = 0x1000;

	/**
	 * Set by process(IcaProfileReader) to 2, 4 or 8 and written into each window surface
	 * descriptor.
	 */
	private int colorDepth = 8; // Initial value; it is changed by the configure() method.
	
	private static final int SURFACE_FLAG_14 = 14;
	/**
	 * Written as the first short of each surface descriptor and as the first int of the bitmap
	 * caps, and also used to cap each side of the window size.
	 */
	private static final int MAX_DIMENSION = 32768;
	private static final int MAX_WINDOW_SIZE = MAX_DIMENSION;

	private final BitmapContext bitmapContext = new BitmapContext();
	private final ThinwireTwoProtocol protocol = new ThinwireTwoProtocol(bitmapContext);
	// The thinwire 1 decoder, for a server that asks for the older version (0x83).
	private final AbstractThinwireHandler oldProtocol = new ThinwireOneProtocol(bitmapContext);
	/**
	 * Receives every command byte other than 0x90 and 0x83; dispatchCommand switches it, and the
	 * choice holds until the other of those two bytes arrives.
	 */
	private AbstractThinwireHandler activeProtocol = protocol;

	private static final int	STATE_IDLE = 0;
	private static final int	STATE_LOADING = 1; 			/* We're loading our bitmap cache */
	private static final int	STATE_READY = 2; 			/* The bitmap cache has been loaded and is ready */
	private static final int	STATE_FLUSHING = 3; 		/* The protocol handler reads the cached bitmap contents */
	private QueuedInputStream	bitmapWriter;
	/**
	 * Holds one of the STATE_ constants: requestPersistentData sets LOADING, process() moves
	 * LOADING to READY, flushFrame moves READY to FLUSHING, and process() moves FLUSHING back to
	 * IDLE.
	 */
	private int					state;
	private Thread				worker;
	
	// Initialization
	private Session						session;
	private boolean						persistentCacheEnabled;
	private String							persistentCachePath;
	private int									persistentCacheSize;
	private int									persistentCacheMinBitmap;
	Surface								uiHandler;
	ResizeListener						resizeListener;
	private final Dimension	currentSize = new Dimension();

	private static final String DRIVER_ID = "VDTW30";
	/**
	 * This field hides the superclass field of the same name: it is set only by
	 * setListenerRegistry and read only by sendLogin, while the decoders read from super.channel.
	 */
	protected ChannelEvent channel;

	private static final short SHORT_128 = 128;
	private static final byte BYTE_62 = 62;
	private static final byte BYTE_16 = 16;
	private static final byte BYTE_16_ALT = 16;
	private static final byte BYTE_18 = 18;
	private static final short SHORT_2047 = 2047;
	private static final short SHORT_2047_ALT = 2047;

	/**
	 * Keeps sendLogin from notifying the registry more than once, even when 0x90 or 0x83 arrives
	 * again.
	 */
	private boolean handshakeSent = false;

	public ThinwireVirtualDriver()
	{
		super(driverInfo);
	}

	/**
	 * @see com.pelvaro.client.module.ProcessingModule#process(IcaProfileReader)
	 */
	public void process(IcaProfileReader configuration)
	{
		// The PersistentCacheEnabled key in the profile wins; when it is absent, the WFClient
		// section of the user file is used, and false if that is absent too.
		this.persistentCacheEnabled = configuration.getBoolean("PersistentCacheEnabled",
		                                                       configuration.getBooleanInSection("user", "WFClient",
		                                                                                     "PersistentCacheEnabled",
		                                                                                     false));

		this.persistentCacheSize = configuration.getIntInSection("user", "WFClient", "PersistentCacheSize", 10, 10485760);
		// The size is floored at 10485760, so a configured 5000000 becomes 10485760.
		if (this.persistentCacheSize < 10485760)
		{
			this.persistentCacheSize = 10485760;
		}
		
		this.persistentCacheMinBitmap = configuration.getIntInSection("user", "WFClient", "PersistentCacheMinBitmap", 10, 8201);
		// The minimum bitmap value is floored at 2057, so a configured 1000 becomes 2057.
		this.persistentCacheMinBitmap = Math.max(this.persistentCacheMinBitmap, 2057);

		// May stay null; it is passed unchanged to openPersistentCache in setCapability.
		this.persistentCachePath = configuration.getStringWithDefault("user", "WFClient", "PersistentCachePath", null);

		// Only 4 and 8 are kept as given; any other value, including the default 2, gives depth 2.
		switch (configuration.getInt("DesiredColor", 10, 2))
		{
			case 4:
				colorDepth = 4;
				break;

			case 8:
				colorDepth = 8;
				break;

			default:
				colorDepth = 2;
				break;
		}

		// Both decoders are configured from the same profile, so the driver can switch between
		// them when 0x90 or 0x83 arrives.
		protocol.init(this, configuration);
		oldProtocol.init(this, configuration);

		// Read the refresh rate from the ICA profile.
		int refreshRate = configuration.getInt("RefreshRate", 10, 0);
		bitmapContext.setDepth(refreshRate);
		
		boolean gridpainterTwo = configuration.getBoolean("GridpainterTwo", true);
		bitmapContext.setFlipped(gridpainterTwo);
	}

	/**
	 * @see com.pelvaro.client.module.vd.VirtualDriver#getDriverId()
	 */
	public String getDriverId()
	{
		return DRIVER_ID;
	}

	public void setHost(Session session)
	{
		super.setHost(session);
		this.session = session;
		// Each host gets a fresh replay stream and starts in IDLE.
		bitmapWriter = new QueuedInputStream();
		state = STATE_IDLE;
		WinstationDriver winstationDriver = session.getWinstationDriver();
		protocol.bindListener(super.channel);
		oldProtocol.bindListener(super.channel);
		oldProtocol.attachDriver(winstationDriver);

		// Only the version 2 decoder's attach result is checked; if it fails, setup stops with
		// IllegalStateException.
		if (!protocol.attachDriver(winstationDriver))
		{
			throw new IllegalStateException("Problem setting WD on " + protocol.getClass().getName());
		}
	}

	public void setSession(ConnectionContext connectionContext)
	{
		super.setSession(connectionContext);
		protocol.setUiContext(connectionContext.uiHandler);
		oldProtocol.setUiContext(connectionContext.uiHandler);
	}

	public void setListenerRegistry(ChannelEvent channel)
	{
		// The registry can be set once; a second call throws, even when it passes the same object.
		if (this.channel != null)
		{
			throw new IllegalStateException();
		}
		this.channel = channel;
	}

	public void requestPersistentData(File file, int width, int height, int length) throws IOException
	{
		// The checksum is computed from width, height and length and passed with the file to
		// beginRead; a ClassCastException from beginRead is dropped and the state still moves to
		// LOADING.
		byte[] data = protocol.computeChecksum(width, height, length);
		try
		{
			bitmapWriter.beginRead(super.channel, data, file);
		}
		catch (ClassCastException ce)
		{
		}

		// If a replay is still running, the version 2 decoder is pointed back at super.channel
		// before bitmapWriter starts a new load.
		if (state == STATE_FLUSHING)
		{
			protocol.updateSource(super.channel);
		}

		state = STATE_LOADING;
	}

	public void flushFrame()
	{
		// Only a finished load (READY) is replayed: the version 2 decoder then reads from
		// bitmapWriter, and process() feeds it bytes until the stream runs dry.
		if (state == STATE_READY)
		{
			protocol.updateSource(bitmapWriter);
			state = STATE_FLUSHING;
		}
	}

	/**
	 * The buffer size scales with the pixel count, with a floor for each band, and is rounded down
	 * to a multiple of 2048. For 800x600, 480000 pixels falls in the third band: 480000 * 1.5 +
	 * 0.5 gives 720000, which is above the 512000 floor and rounds down to 718848.
	 */
	private static int computeBufferSize(Dimension size)
	{
		int pixels = size.width * size.height;
		int bufferSize;
		if (pixels <= 120 * 1024)
		{
			bufferSize = Math.max((int)(pixels * 2.5 + 0.5), 100 * 1024);
		}
		else if (pixels <= 250 * 1024)
		{
			bufferSize = Math.max(pixels * 2, 300 * 1024);
		}
		else if (pixels <= 500 * 1024)
		{
			bufferSize = Math.max((int)(pixels * 1.5 + 0.5), 500 * 1024);
		}
		else
		{
			bufferSize = Math.max(pixels, 750 * 1024);
		}
		// Clearing the low 11 bits rounds down to a multiple of 2048; 102400 is unchanged because
		// it is already one.
		return bufferSize & ~2047;
	}

	public void onSettings(PatchableByteArrayOutputStream outputBuffer)
	{
		final Dimension screenSize = session.getMaxSize();
		final PatchableByteArrayOutputStream util = new PatchableByteArrayOutputStream();

		// window buffer, limited to the desktop size
		Dimension cappedScreenSize = session.getDisplaySize();
		// The window is capped to the desktop size before its buffer is sized; this changes the
		// Dimension returned by getDisplaySize in place.
		cappedScreenSize.width = Math.min(cappedScreenSize.width, screenSize.width);
		cappedScreenSize.height = Math.min(cappedScreenSize.height, screenSize.height);
		int screenBufferSize = computeBufferSize(cappedScreenSize);
		writeSurfaceDescriptor(util, cappedScreenSize, screenBufferSize, colorDepth);

		byte[] surfaceDescriptor = util.toByteArray();
		outputBuffer.write(surfaceDescriptor, 0, surfaceDescriptor.length);

		// A quarter of the window buffer, scaled by depth: for 800x600 at depth 8 this is 718848 /
		// 4 * 3 = 539136; at depth 4 it is doubled, and at depth 2 it is unchanged.
		int cacheableScreenSize = screenBufferSize / 4;
		switch (colorDepth)
		{
			case 4:
				cacheableScreenSize *= 2;
				break;

			case 8:
				cacheableScreenSize *= 3;
				break;

			default:
				break;
		}

		// desktop buffer
		final PatchableByteArrayOutputStream desktopUtil = new PatchableByteArrayOutputStream();
		int desktopBufferSize = computeBufferSize(screenSize);
		// The desktop descriptor passes SURFACE_FLAG_14 where the window descriptor passes
		// colorDepth, and its buffer is sized from the full maximum size.
		writeSurfaceDescriptor(desktopUtil, screenSize, desktopBufferSize, SURFACE_FLAG_14);
		surfaceDescriptor = desktopUtil.toByteArray();
		outputBuffer.write(surfaceDescriptor, 0, surfaceDescriptor.length);

		// Write bitmap related capabilities
		writeBitmapCaps(outputBuffer, desktopBufferSize, cacheableScreenSize);

		writeEncoderState(outputBuffer);
	}

	public void writeDisplayInfo(PatchableByteArrayOutputStream buffer, Dimension size)
	{
		int bufferSize = computeBufferSize(size);
		writeSurfaceDescriptor(buffer, size, bufferSize, colorDepth);
	}

	private void writeSurfaceDescriptor(PatchableByteArrayOutputStream out, Dimension windowSize, int bufferSize,
	                                    int colorDepth)
	{
		// Descriptor layout: a flag byte, a zero byte, a short MAX_DIMENSION, an int buffer size,
		// an int order mask, a short depth, two zero bytes, the window size written through the
		// fixup, and a closing short 1.
		out.write((byte)CAP_FLAG_2);
		out.write(0);
		PacketWriter.writeShort(out, MAX_DIMENSION);
		PacketWriter.writeInt(out, bufferSize);

		int orderMask = ORDER_FLAG_1 |
		                ORDER_FLAG_512;

		// Without cursor support the mask written is 0x1 | 0x200 | 0x800 | 0x100 = 0xB01; with it,
		// 0x1000 and 0x8 are added, giving 0x1B09.
		if (PlatformInfo.hasCursorSupportFlag())
		{
			orderMask |= ORDER_FLAG_4096  |
			             ORDER_FLAG_8;
		}

		orderMask |= ORDER_FLAG_2048; // always set

		session.getMaxSize();
		session.getPreferredSize();

		PacketWriter.writeInt(out, orderMask | ORDER_FLAG_256);
		PacketWriter.writeShort(out, colorDepth);
		out.write(0);
		out.write(0);

		// window size, capped to the maximum dimension
		ByteArrayOutputStream util = new ByteArrayOutputStream();
		// Each side is capped, so a width of 40000 is sent as 32768. The two shorts are built in
		// their own buffer and handed to addOffset16Fixup instead of being written inline.
		PacketWriter.writeShort(util, Math.min(windowSize.width, MAX_DIMENSION));
		PacketWriter.writeShort(util, Math.min(windowSize.height, MAX_DIMENSION));
		out.addOffset16Fixup(util.toByteArray());

		PacketWriter.writeShort(out, 1);
	}

	private void writeBitmapCaps(PatchableByteArrayOutputStream outputBuffer, int desktopBufferSize, int screenBufferSize)
	{
		// The caps block begins with 36 zero bytes.
		for (int i = 0; i < 36; i++)
		{
			outputBuffer.write(0);
		}

		PacketWriter.writeInt(outputBuffer, MAX_DIMENSION);
		PacketWriter.writeInt(outputBuffer, desktopBufferSize);
		PacketWriter.writeInt(outputBuffer, 0);
		PacketWriter.writeInt(outputBuffer, 0);

		// disk cache
		PacketWriter.writeInt(outputBuffer, this.persistentCacheSize);
		PacketWriter.writeInt(outputBuffer, this.persistentCacheMinBitmap);
		PacketWriter.writeInt(outputBuffer, 0);

		PacketWriter.writeInt(outputBuffer, 8);

		// one more than the number of bits needed for screenBufferSize
		int cacheBits = 1;
		if (screenBufferSize > 1)
		{
			for (int remaining = screenBufferSize; remaining > 0; remaining >>>= 1)
			{
				cacheBits++;
			}
		}
		else
		{
			cacheBits = 31;
		}
		int screenCacheSize = (1 << cacheBits) / 12;

		outputBuffer.write(cacheBits);
		outputBuffer.write(0);
		outputBuffer.write(cacheBits - 7);
		outputBuffer.write(0);

		// screen cache size
		PacketWriter.writeInt(outputBuffer, screenCacheSize);

		// can cache screens
		PacketWriter.writeInt(outputBuffer, (persistentCacheEnabled ? persistentCacheMinBitmap : 0));
	}

	/**
	 * The decoder's default profile is written little-endian into its own buffer. Its length goes
	 * out as a short, and the bytes go through addOffset16Fixup.
	 */
	private void writeEncoderState(PatchableByteArrayOutputStream outputBuffer)
	{
		PatchableByteArrayOutputStream util = new PatchableByteArrayOutputStream();
		protocol.getDefaultProfile().write(util, WireOrder.LITTLE_ENDIAN);
		byte[] data = util.toByteArray();
		PacketWriter.writeShort(outputBuffer, data.length);
		outputBuffer.addOffset16Fixup(data);
	}

	// ------------------------------------------------
	// -----------------------LifeCycle------------------------
	// ------------------------------------------------

	protected final void onStart()
	{
		// The pooling begun here is ended in onStop.
		protocol.onStart();
		IndexedRaster.beginPooling();
		RasterBase.enterPool();
	}

	protected final void process() throws IOException, UnsupportedVersionException
	{
		switch (state)
		{
			// While loading, no command byte is read from the channel; the state becomes READY
			// once readUntilMatch returns false.
			case STATE_LOADING:
				if (!bitmapWriter.readUntilMatch())
				{
					state = STATE_READY;
				}
				break;

			case STATE_FLUSHING:
				if (bitmapWriter.isReplaying())
				{
					try
					{
						// During a replay each call dispatches one byte from bitmapWriter;
						// EOFException ends the replay and switches the decoder back to
						// super.channel.
						dispatchCommand(bitmapWriter.readByte());
					}
					catch (EOFException ee)
					{
						state = STATE_IDLE;
						protocol.updateSource(super.channel);
						bitmapWriter.trimChunks();
					}
					break;
				}

				// no more data in our writer stream
				state = STATE_IDLE;
				protocol.updateSource(super.channel);
				bitmapWriter.trimChunks();
				// fall thru

			default:
				dispatchCommand(super.channel.readByte());
		}
	}

	protected final void onStop()
	{
		// Releases both decoders and the replay chunks, then ends the pooling begun in onStart.
		protocol.release();
		oldProtocol.release();
		bitmapWriter.trimChunks();
		IndexedRaster.endPooling();
		RasterBase.exitPool();
	}

	private void dispatchCommand(byte cmd) throws IOException,
	                                      UnsupportedVersionException
	{

		// Masking with 0xFF makes the signed byte -112 match 0x90 and -125 match 0x83.
		switch (cmd & 0xFF)
		{

			// The command is handled first; the login request follows it (or the older version's
			// 0x83) and is sent at most once.
			case 0x90:
				activeProtocol = protocol;
				protocol.handleByte(cmd);

				sendLogin();
				break;

			// The server asks for the older version: its orders go to the thinwire 1 decoder.
			case 0x83:
				activeProtocol = oldProtocol;
				oldProtocol.handleByte(cmd);

				sendLogin();
				break;
			
			default:
				activeProtocol.handleByte(cmd);
				break;
		}

	}

	private void sendLogin()
	{
		// If no registry has been set, handshakeSent stays false, so a later 0x90 or 0x83 tries
		// again.
		if (handshakeSent)
			return;

		if (channel == null)
			return;

		ConnectedNotice request = new ConnectedNotice(this, 0x3);
	
		channel.onConnectionChange(request);
		handshakeSent = true;
	}

	public CapabilitySet getCapability()
	{
		CapabilitySet set = new CapabilitySet();
		set.add(new OffscreenCapability());
		return set;
	}

	public void setCapability(CapabilitySet set)
	{
		// The persistent cache stays enabled only if the server's set has entry 12, the profile
		// enabled it, and openPersistentCache returns true; a SecurityException disables it.
		if (set == null || set.find(12) == null)
		{
			this.persistentCacheEnabled = false;
		}
		else if (persistentCacheEnabled)
		{
			try
			{
				this.persistentCacheEnabled = protocol.openPersistentCache(persistentCachePath, persistentCacheSize,
												 persistentCacheMinBitmap);
											
			}
			catch (SecurityException se)
			{
				this.persistentCacheEnabled = false;
			}
		}
	}

	public void handleEvent(BlockStore ev)
	{
		// Events go only to the version 2 decoder.
		protocol.handleEvent(ev);
	}

	public void setRenderTarget(Surface uiHandler)
	{
		// The render target and the resize listener can each be set once; a second call throws
		// IllegalStateException.
		if (this.uiHandler != null)
		{
			throw new IllegalStateException();
		}
		this.uiHandler = uiHandler;
	}

	public void setResizeListener(ResizeListener l)
	{
		if (resizeListener != null)
		{
			throw new IllegalStateException();
		}
		resizeListener = l;
	}

	/**
	 * @return the colorMode
	 */
	public int getColorMode()
	{
		return bitmapContext.getMode();
	}

	public void onResize(Dimension size)
	{
		// The size is compared with currentSize, which only notifyResize updates, so a request for
		// the size already reported is not sent; an IOException from sendScreenSize is dropped.
		if (size.equals(currentSize))
			return;

		try
		{
			protocol.sendScreenSize(size);
		}
		catch (IOException io)
		{
		}
	}

	public int getDisplayMode()
	{

		// Maps modes 1 to 5 to 1, 4, 8, 16 and 24; any other mode gives 0.
		switch (getColorMode())
		{
			case 1:
				return 1;

			case 2:
				return 4;

			case 3:
				return 8;

			case 4:
				return 16;

			case 5:
				return 24;
		}
		return 0;

	}

	void notifyResize(Dimension decimationSize)
	{
		// The listener is told first, and then currentSize is recorded so that onResize skips a
		// request for this same size.
		if (resizeListener != null)
		{
			resizeListener.onResize(decimationSize);
		}
		currentSize.setSize(decimationSize);
	}

}
