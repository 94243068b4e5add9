package com.pelvaro.client.module.vd.ProgramNeighborhood;

import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.UnicodeStrings;


import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.Serializable;

/**
 * Common attribute record of a Program Neighborhood application entry.
 */
public class ServerSettings implements AttributeRecord, Serializable
{
    /**
     * Tag naming this record type
     */
    private static final String COMMON_ATTR_TAG = "CommonAttr     >";

    /**
     * Protocol flag for TCP/IP
     */
    public static final int TRANSPORT_TCPIP = 0x0001;

    /**
     * Protocol flag for IPX
     */
    public static final int TRANSPORT_IPX = 0x0002;

    /**
     * Protocol flag for NETBIOS
     */
    public static final int TRANSPORT_NETBIOS = 0x0004;

    /**
     * Constant
     */
    public static final int ATTR_ONE = 0x01;

    /**
     * Constant
     */
    public static final int ATTR_TWO = 0x02;

    /**
     * Constant
     */
    public static final int ATTR_FOUR = 0x04;

    /**
     * Constant
     */
    public static final int ATTR_FOUR_B = 0x04;

    /**
     * Default window width
     */
    public static final int DEFAULT_WIDTH = 640;

    /**
     * Default window height
     */
    public static final int DEFAULT_HEIGHT = 480;

    /**
     * The record size
     */
    private int recordSize;

    /**
     * Attribute record kind
     */
    private int id;

    /**
     * Unused value read from the record
     */
    private int extraInt;

    /**
     * Folder of the entry
     */
    private String folder;

    /**
     * Description of the entry
     */
    private String description;

    /**
     * Supported protocol flags
     */
    private int protocols;

    /**
     * Attribute flags
     */
    private int attributes;

    /**
     * Window width
     */
    private int winWidth;

    /**
     * Window height
     */
    private int winHeight;

    /**
     * Window color depth
     */
    private byte winColor;

    /**
     * Window type
     */
    private byte winType;

    /**
     * Window scale in percent of the screen
     */
    private byte winScale;

    /**
     * Sound type
     */
    private byte soundType;

    /**
     * Video type
     */
    private byte videoType;

    /**
     * Encryption level
     */
    private byte encryptLevel;

    /**
     * Desktop integration
     */
    private byte desktopIntegrate;

    /**
     * Constructor for the ServerSettings object
     */
    public ServerSettings()
    {
        id = AttributeRecord.ATTR_KIND_1;
    }

    /**
     * Constructor for the ServerSettings object
     * 
     * @param data record data
     * @param position start of this record
     * @param offset base that string offsets are relative to
     */
    public ServerSettings(byte[] data, int position, int offset)
    {
        recordSize = PacketWriter.readUnsignedShort(data, position);
        id = AttributeRecord.ATTR_KIND_1;
        extraInt = PacketWriter.readInt(data, position + 4);
        int folderOffset = PacketWriter.readUnsignedShort(data, position + 8);
        int descriptionOffset = PacketWriter.readUnsignedShort(data, position + 10);
        protocols = PacketWriter.readInt(data, position + 12);
        attributes = PacketWriter.readInt(data, position + 16);
        winWidth = PacketWriter.readUnsignedShort(data, position + 20);
        winHeight = PacketWriter.readUnsignedShort(data, position + 22);

        position += 24;
        winColor = data[position++];
        winType = data[position++];
        winScale = data[position++];
        soundType = data[position++];
        videoType = data[position++];
        encryptLevel = data[position++];
        desktopIntegrate = data[position++];

        folder = (ApplicationList.getStringLength() == 1 ? UnicodeStrings.readAscii(data, folderOffset + offset) : UnicodeStrings.readUnicode(data, folderOffset + offset));
        if (folder != null && !folder.equals("") && folder.charAt(folder.length() - 1) == '\\')
            folder = folder.substring(0, folder.length() - 1);
        description = (ApplicationList.getStringLength() == 1 ? UnicodeStrings.readAscii(data, descriptionOffset + offset) : UnicodeStrings.readUnicode(data, descriptionOffset + offset));
    }

    /**
     * Gets the recordSize attribute of the ServerSettings object
     * 
     * @return the record size
     */
    public int getRecordSize()
    {
        return (recordSize);
    }

    /**
     * Gets the folder attribute of the ServerSettings object
     * 
     * @return the folder without a trailing backslash
     */
    public String getFolder()
    {
        return (folder);
    }

    /**
     * Gets the description attribute of the ServerSettings object
     * 
     * @return the description
     */
    public String getDescription()
    {
        return (description);
    }

    /**
     * Gets the attribute record kind, always 1 for this record.
     * 
     * @return the record kind
     */
    public int getId()
    {
        return (id);
    }

    /**
     * Gets the supportedProtocols attribute of the ServerSettings object
     * 
     * @return the protocol flags
     */
    public int getSupportedProtocols()
    {
        return (protocols);
    }

    /**
     * Gets the attributes attribute of the ServerSettings object
     * 
     * @return the attribute flags
     */
    public int getAttributes()
    {
        return (attributes);
    }

    /**
     * Gets the window width in pixels
     * 
     * @return the window width
     */
    public int getWinWidth()
    {
        return (winWidth);
    }

    /**
     * Gets the window height in pixels
     * 
     * @return the window height
     */
    public int getWinHeight()
    {
        return (winHeight);
    }

    /**
     * Gets the window color depth
     * 
     * @return the window color
     */
    public int getWinColor()
    {
        return (winColor);
    }

    /**
     * Gets the winType attribute of the ServerSettings object
     * 
     * @return the window type
     */
    public int getWinType()
    {
        return (winType);
    }

    /**
     * Gets the winScale attribute of the ServerSettings object
     * 
     * @return the window scale
     */
    public int getWinScale()
    {
        return (int) winScale;
    }

    /**
     * Gets the soundType attribute of the ServerSettings object
     * 
     * @return the sound type
     */
    public int getSoundType()
    {
        return (soundType);
    }

    /**
     * Gets the videoType attribute of the ServerSettings object
     * 
     * @return the video type
     */
    public int getVideoType()
    {
        return (videoType);
    }

    /**
     * Gets the encryptLevel attribute of the ServerSettings object
     * 
     * @return the encryption level
     */
    public int getEncryptLevel()
    {
        return (encryptLevel);
    }

    /**
     * Gets the desktopIntegrate attribute of the ServerSettings object
     * 
     * @return the desktop integration
     */
    public int getDesktopIntegrate()
    {
        return (desktopIntegrate);
    }

    /**
     * Gets the number of arguments this record appends
     * 
     * @return the argument count
     */
    public int getSize()
    {
        return (9);
    }

    /**
     * Appends the arguments of this record
     * 
     * @param args argument array
     * @param i index of the first free slot
     * @return index of the next free slot
     */
    public int appendArgs(String[] args, int i)
    {
        switch (winType)
        {
        case 5: // User Window Size
            args[i++] = new String("-width:" + winWidth);
            args[i++] = new String("-height:" + winHeight);
            break;

        case 6: // User Window Scale
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            args[i++] = new String("-width:" + ((screenSize.width * winScale) / 100));
            args[i++] = new String("-height:" + ((screenSize.height * winScale) / 100));
            break;

        case 7: // screen size
            Dimension screenSize2 = Toolkit.getDefaultToolkit().getScreenSize();
            args[i++] = new String("-width:" + (screenSize2.width));
            args[i++] = new String("-height:" + (screenSize2.height));
            break;

        case 1: // 640 x 480
            args[i++] = new String("-width:" + DEFAULT_WIDTH);
            args[i++] = new String("-height:" + DEFAULT_HEIGHT);
            break;

        case 2: // 800 x 600
            args[i++] = new String("-width:" + 800);
            args[i++] = new String("-height:" + 600);
            break;

        case 3: // 1024 x 768 
            args[i++] = new String("-width:" + 1024);
            args[i++] = new String("-height:" + 768);
            break;

        case 4: // 1280 x 1024
            args[i++] = new String("-width:" + 1280);
            args[i++] = new String("-height:" + 1024);
            break;

        default:
            break;
        }
        args[i++] = new String("-DesiredColor:" + winColor);
        args[i++] = new String("-defaultsoundtype:" + soundType);
        args[i++] = new String("-encryptionlevel:" + encryptLevel);
        args[i++] = new String("-usedefaultwinsize:" + winScale);
        args[i++] = new String("-desiredwintype:" + winType);

        String transport;
        if ((protocols & TRANSPORT_TCPIP) != 0)
            transport = "TCP/IP";
        else if ((protocols & TRANSPORT_IPX) != 0)
            transport = "IPX";
        else if ((protocols & TRANSPORT_NETBIOS) != 0)
            transport = "NETBIOS";
        else
            transport = "";
        args[i++] = new String("-transportdriver:" + transport);
        args[i++] = new String("-description:" + description);
        return i;
    }

    /*
     * for debugging - print out contents of class
     */

    public String toString()
    {
        return (new StringBuffer("  Common Attributes:\n    ")
                .append("Folder: ").append(getFolder()).append("\n    ")
                .append("Attributes: ").append(getAttributes()).append("\n    ")
                .append("Default Encrypt Level: ").append(getEncryptLevel())
                .append("\n    ")
                .append("Default Sound Type: ").append(getSoundType())
                .append("\n    ")
                .append("Default Video Type: ").append(getVideoType())
                .append("\n    ")
                .append("Default Win Color: ").append(getWinColor())
                .append("\n    ")
                .append("Default Win Scale: ").append(getWinScale()).append("\n    ")
                .append("Default Win Type: ").append(getWinType()).append("\n    ")
                .append("Default Win Height: ").append(getWinHeight())
                .append("\n    ")
                .append("Default Win Width: ").append(getWinWidth()).append("\n    ")
                .append("Desktop Integrate: ").append(getDesktopIntegrate())
                .append("\n    ")
                .append("Description: ").append(getDescription()).append("\n    ")
                .append("ID: ").append(getId()).append("\n    ")
                .append("Supported Protocols: ").append(getSupportedProtocols())
                .append("\n")
                .toString());
    }

}
