package com.pelvaro.client.module.vd.clipboard;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;

public final class
	ClipboardVirtualDriver
	extends VirtualDriver
	implements ClipboardListener
{
	private static final VirtualDriverInfo descriptor =
		new VirtualDriverInfo("Clipboard", 1, 0, "CTXCLIP", 8 * 1024, 1, 0);

	private static final byte
		CMD_INIT			= 0x01,		// ICA out
		CMD_STATUS			= 0x02,		// ICA in
		CMD_FORMAT_LIST		= 0x03,		// ICA out
		CMD_DATA_REQUEST	= 0x04,		// ICA out
		CMD_DATA_RESPONSE	= 0x05;		// ICA in

	private static final short
		FLAG_NONE		= 0,
		FLAG_SINGLE		= 1,
		FLAG_MULTIPLE	= 2,
		FLAG_REJECT		= 4;

	private int state;
	private static final int
		STATE_IDLE		= 0,
		STATE_ACTIVE	= 1,	// Clipboard is enabled.
		STATE_PENDING	= 2;	// Still waiting for data response from server.

	private static final short
		CF_NONE			= 0x0000,
		CF_TEXT			= 0x0001,
		CF_BITMAP		= 0x0002,
		CF_METAFILEPICT	= 0x0003,
		CF_OEMTEXT		= 0x0007,
		CF_DIB			= 0x0008,
		CF_PALETTE		= 0x0009,
		CF_UNICODETEXT	= 0x000d;

	private static final int MAX_CHUNK_SIZE = 1020;

	// Windows uses CR/LF to separate lines of text.
	private static final String LINE_BREAK = "\r\n";

	// The line separator used by this client.
	private static final String LINE_SEPARATOR = lineSeparator();

	private Clipboard clipboard;
	private boolean suppressNextChange;

	private String lastText = null;
	private int	pendingLength			= 0;

	// Serializes packet writes from the observer thread and the run thread
	private final Object writeLock = new Object();

	public
		ClipboardVirtualDriver()
	{
		super(descriptor);
		clipboard = ClipboardObserver.getSystemClipboard();
	}

	//
	// ClipboardListener methods
	//

	public void
		onClipboardChanged(ClipboardEvent event)
	{
		if (suppressNextChange || (state != STATE_ACTIVE))
		{
			suppressNextChange = false;
			return;
		}

		lastText = null; // forget the last text received from the server

		Transferable cnts = null;
		try
		{
			cnts = event.getClipboard().getContents(this);
		}
		catch (OutOfMemoryError e)
		{
		}

		if (cnts == null)
			return;

		DataFlavor[] dataFlavors;
		try
		{
			synchronized(ClipboardObserver.lock)
			{
				dataFlavors = cnts.getTransferDataFlavors();
			}
		}
		catch(NullPointerException e)
		{
			return;
		}

		if ((dataFlavors == null) || (dataFlavors.length == 0))
			dataFlavors = new DataFlavor[] { DataFlavor.stringFlavor };

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PacketWriter.writeShort(buf, CMD_FORMAT_LIST);
		{
			int formatCount = 0;
			{
				// format list
				ByteArrayOutputStream formatBuf = new ByteArrayOutputStream();
				for (int i = 0; i < dataFlavors.length; i++)
					if (dataFlavors[i].equals(DataFlavor.stringFlavor))
					{
						PacketWriter.writeShort(formatBuf, CF_UNICODETEXT);
						PacketWriter.writeInt(formatBuf, 0); //index
						formatCount++;
					}
				else if (dataFlavors[i].equals(DataFlavor.plainTextFlavor))
					{
						PacketWriter.writeShort(formatBuf, CF_TEXT);
						PacketWriter.writeInt(formatBuf, 0); //index
						formatCount++;
					}
				if (formatCount == 0)
					return;
				if (formatCount > 1)
				{
					PacketWriter.writeShort(buf, FLAG_SINGLE | FLAG_MULTIPLE);
					buf.write(formatBuf.toByteArray(), 0, formatBuf.size());
					// format flag
					PacketWriter.writeShort(buf, FLAG_NONE);
				}
				else
				{
					PacketWriter.writeShort(buf, FLAG_SINGLE);
					buf.write(formatBuf.toByteArray(), 0, formatBuf.size());
					// no format flag for single item
				}
				// send packet
			}
		}
		byte[] data = buf.toByteArray();
		synchronized(writeLock)
		{
			channel.writeChunk(data, 0, data.length);
			channel.finish();
		}
	}

	//
	// VirtualDriver definition
	//

	protected final void
		onReset()
	{
		setState(STATE_IDLE);
		suppressNextChange = false;
	}

	protected final void
		onStop()
	{
		ClipboardObserver.removeListener(this);
	}

	protected final void
		process() throws IOException
	{
		// Process all commands.
		int command = channel.readShort();

		switch (command)
		{
		default:
			throw new ProtocolException("Clipboard unknown command: " + command);
		case CMD_DATA_REQUEST:
			handleDataRequest();
			break;
		case CMD_DATA_RESPONSE:
			handleDataResponse();
			break;
		case CMD_FORMAT_LIST:
			handleFormatList();
			break;
		case CMD_INIT:
			handleInit();
			break;
		}
	}

	//
	// Internal methods
	//

	private void
		setState(int state)
	{
		if (state == this.state)
			return;

		int oldState = this.state;
		this.state = state;

		if (oldState == STATE_IDLE)
			ClipboardObserver.addListener(this);
	}

	private final void
		sendStatus()
	{
		if (clipboard != null)
		{
			byte[] data =
			{
				CMD_STATUS,
				0,
				0, 0,
				(byte)getMajorVersion(),
				(byte)getMinorVersion(),
				0, 0,
				0, 0, 0, 0,
			};

			channel.writeChunk(data, 0, data.length);
			channel.finish();
		}
		else // may be null if don't have permission to read clipboard
		{
			byte[] data =
			{
				CMD_STATUS,
				0,
				0, 0,
				0,
				0,
				0, 0,
				0, 0, 0, 0,
			};

			channel.writeChunk(data, 0, data.length);
			channel.finish();
		}
	}

	private final void
		sendFormatSelect(int format)
	{
		byte[] data =
		{
			CMD_DATA_REQUEST,
			0, 0, 0,
			(byte)format,

			0, 0, 0,
		};

		channel.writeChunk(data, 0, data.length);
		channel.finish();
	}

	//
	// Handlers for incoming commands
	//

	private final void
		handleInit()
	 	throws IOException
	{
		// Skip the four header values of the INIT command.
		for (int i = 0; i < 4; i++)
			channel.readByte();

		// Respond with STATUS information.
		sendStatus();

		// Start the observers.
		setState(STATE_ACTIVE);
	}

	private final void
		handleFormatList()
	 	throws IOException
	{
		int flag = channel.readShort();

		if ((flag & FLAG_REJECT) != 0)
			return;

		boolean cwd = (flag & FLAG_SINGLE) != 0;

		int cf = CF_NONE;

		if ((flag & FLAG_MULTIPLE) != 0)
		{
			flag = channel.readShort();
			while (flag > 0)
			{
				switch (flag)
				{
				case CF_TEXT:
				case CF_OEMTEXT:
					if (cf != CF_UNICODETEXT)
						cf = flag;
					break;
				case CF_UNICODETEXT:
					cf = flag;
					break;
				};
				channel.readVarInt();
				flag = channel.readShort();
			}
		}
		else
		{
			flag = channel.readShort();
			channel.readVarInt();

			switch (flag)
			{
			case CF_TEXT:
			case CF_OEMTEXT:
				if (cf != CF_UNICODETEXT)
					cf = flag;
				break;
			case CF_UNICODETEXT:
				cf = flag;
				break;
			};
		}

		if (cf != CF_NONE)
		{
			setState(STATE_PENDING);
			// Request the data in the chosen format.
			sendFormatSelect(cf);
		}
		else
		{
			// Take clipboard contents I am supporting and set to NULL
			try
			{
				clipboard.setContents(null, null);
			}
			catch(NullPointerException e)
			{
			}
			setState(STATE_ACTIVE);
		}
	}

	private final void
		handleDataRequest()
	 	throws IOException
	{	
		// Parse data request packet.
		int lAddr = channel.readShort();
		int cf = channel.readShort();
    	lAddr = channel.readShort();
		
		sendData(cf);
	}

	private void sendData(int cf) throws ProtocolException
	{
		// Send the contents of header, data width, and cf.
		byte[] textBuf;
		try
		{
			switch (cf)
			{
			case CF_TEXT:
				textBuf =
					getClipboardText().getBytes(PlatformInfo.getEncodingAlias("Cp1252"));
				break;
			case CF_OEMTEXT:
				textBuf =
					getClipboardText().getBytes(PlatformInfo.getEncodingAlias("Cp437"));
				break;
			case CF_UNICODETEXT:
				char[] chars = getClipboardText().toCharArray();
				textBuf = new byte[2 * chars.length];
				for (int i = 0; i < chars.length; i++)
				{
					textBuf[2 * i] = (byte)chars[i];
					textBuf[2 * i + 1] =  (byte)(chars[i] >>> 8);
				}
				break;
			case CF_BITMAP: // not supported
			case CF_DIB: // not supported
			case CF_PALETTE: // not supported
			case CF_METAFILEPICT: // not supported
				throw new ProtocolException("Unsupported clipboard format: " + cf);
			default:
				throw new ProtocolException("Unknown clipboard format: " + cf);
			};
		}
		catch (ProtocolException e)
		{
			throw e; 
		}
		catch (Exception e) 
		{
			textBuf = null;
		}
		// We may fail if the data to send is so large that we cannot create a buffer.
		catch (OutOfMemoryError e) 
		{
			textBuf = null;
		}

		if (textBuf == null)
		{
			// We couldn't construct the buffer for the data to be sent,
			// so send a rejecting Data Response to keep the server from
			// waiting for data that never shows up.
			byte [] buf = new byte[4];
			PacketWriter.writeShort(buf, 0, CMD_DATA_RESPONSE);
			PacketWriter.writeShort(buf, 2, 4);

			channel.writeChunk(buf, 0, buf.length);
			channel.finish();

			return;
		}

		// Build the actual data response buffer.
		byte [] buf = new byte[10 +  textBuf.length];
		PacketWriter.writeShort(buf, 0, CMD_DATA_RESPONSE);
		PacketWriter.writeShort(buf, 2, FLAG_NONE);

		PacketWriter.writeShort(buf, 4, cf);
		PacketWriter.writeInt(buf, 6, textBuf.length);
		System.arraycopy(textBuf, 0, buf, 10, textBuf.length);

		// continue sending chunks < MAX_CHUNK_SIZE
		int bufOffs = 0;
		int cbLen = buf.length;
		synchronized(writeLock)
		{
			while (cbLen > MAX_CHUNK_SIZE)
			{
				channel.writeChunk(buf, bufOffs, MAX_CHUNK_SIZE);
				channel.finish();

				bufOffs += MAX_CHUNK_SIZE;
				cbLen -= MAX_CHUNK_SIZE;
			}

			channel.writeChunk(buf, bufOffs, cbLen);
			channel.finish();
		}
	}

	// Gets text data from the host operating system clipboard.
	// Every \n not preceded by \r becomes LINE_BREAK, and 0 is
	// appended to the end.
	private String
		getClipboardText() throws UnsupportedFlavorException, IOException
	{
		try
		{
			String text;
			Transferable contents = clipboard.getContents(this);

			synchronized(ClipboardObserver.lock)
			{
				text = (String)contents.getTransferData(DataFlavor.stringFlavor);
			}

			StringBuffer buf = new StringBuffer(5 * text.length() / 4);

			char[] chars = text.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if ((chars[i] == '\n') && ((i <= 0) || (chars[i-1] != '\r')))
				{
					buf.append(LINE_BREAK);
				}
				else
				{
					buf.append(chars[i]);
				}
			}

			buf.append('\u0000');
			return buf.toString();
		}
		catch (OutOfMemoryError e)
		{
			return "[ICA Client: " + e + "]";
		}
	}

	// Puts text received from the server on the local clipboard.
	private void
		setClipboardText(final String text)
	{
		// Skip text that was already set, then turn the Windows
		// line breaks into \n.
		if (lastText != null && lastText.equals(text))
		{
			return;
		}
		lastText = text;
		StringBuffer buf = new StringBuffer(text.length());
		int i = 0;
		int j = 0;

		while (j >= 0)
		{
			j = text.indexOf(LINE_BREAK, i);
			if (j < 0)
			{
				buf.append(text.substring(i));
				break;
			}
			buf.append(text.substring(i, j));
			i = j+1;
		}

		String s = buf.toString();

		j = s.length();
		boolean trailNull = (j > 0) && (s.charAt(j - 1) == '\u0000');
		if(PlatformInfo.isLinuxJava12To14())
		{
			// On this platform the text keeps a trailing \0.
			if(!trailNull)
			{
				s = s + "\u0000";
			}
		}
		else
		{
			if(trailNull)
			{
				s = s.substring(0, j - 1);
			}
		}

		StringSelection cnts = new StringSelection(s);
		suppressNextChange = true;
		clipboard.setContents(cnts, cnts);
	}

	private final void
		handleDataResponse()
	 	throws IOException
	{
		pendingLength = 0;
		try
		{
			// parse flags
			int flag = channel.readShort();
			if (((flag & FLAG_REJECT) != 0))
			{
				// error
			}
			else
			{
				// parse data header
				int cf = channel.readShort();
				int length = channel.readVarInt();
				if (length < 0)
					throw new ProtocolException("Invalid clipboard data length: " + length);
				pendingLength = length;
				switch (cf)
				{
				case CF_TEXT:
					setClipboardText(readCp1252Text(pendingLength));
					break;
				case CF_OEMTEXT:
					setClipboardText(readCp437Text(pendingLength));
					break;
				case CF_UNICODETEXT:
					setClipboardText(readUnicodeText(pendingLength));
					break;
				case CF_BITMAP: // not supported
				case CF_DIB: // not supported
				case CF_PALETTE: // not supported
				case CF_METAFILEPICT: // not supported
					throw new ProtocolException("Unsupported clipboard format");
				default:
					throw new ProtocolException("Unknown clipboard format");
				};
			}
		}
		catch(OutOfMemoryError e)
		{
			skipData(pendingLength);
			return;
		}
		setState(STATE_ACTIVE); // return to active
	}

	public void 
		onSettings(PatchableByteArrayOutputStream packet)
    { }

	private void
		skipData(int cbSize) throws IOException
	{
		channel.skip(cbSize);
		pendingLength = 0;
	}

	private final String
		readCp1252Text(int length) throws IOException
	{
		byte [] buf = new byte[length];
		channel.readBytes(buf, 0, length);
		pendingLength = 0;
		String encoding = PlatformInfo.getEncodingAlias("Cp1252");
		return new String(buf, encoding);
	}

	private final String
		readCp437Text(int length) throws IOException
	{
		byte [] buf = new byte[length];
		channel.readBytes(buf, 0, length);
		pendingLength = 0;
		String encoding = PlatformInfo.getEncodingAlias("Cp437");
		return new String(buf, encoding);
	}

	private final String
		readUnicodeText(int length) throws IOException
	{
		String encoding = PlatformInfo.getEncodingAlias("UnicodeLittleUnmarked");
		if(encoding != null)
		{
			byte [] buf = new byte[length];
			channel.readBytes(buf, 0, length);
			pendingLength = 0;
			return new String(buf, encoding);
		}
		char [] buf = new char[length / 2];
		for (int i = 0; i < length; i += 2)
		{
			buf[i / 2] = (char)channel.readShort();
			pendingLength -= 2;
		}
		return new String(buf);
	}

	public final void
		process(IcaProfileReader profile)
	{
	}


	private static String lineSeparator()
	{
	   try {
		  return System.getProperty("line.separator", "\r\n");
	   }
	   catch(RuntimeException e)
	   {
		  }
	   return "\r\n";
	}
}
