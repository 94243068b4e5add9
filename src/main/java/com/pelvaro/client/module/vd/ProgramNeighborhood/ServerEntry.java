/*
 * Turns one application entry in a byte buffer into a configuration node, and later into launch
 * arguments. The constructor reads a fixed header, the entry name and a run of attribute records.
 * It keeps the common-settings record and the icon record, and decodes the icon into the node
 * image. The entry finds its enclosing farm through its parent: either the farm itself or a
 * subscribed item's parent set. getAttributeNames merges the entry's own settings with that farm's
 * overrides, and sendAttributes hands the result to the farm callback's launch. With no enclosing
 * farm, the entry's settings alone decide window size, color and sound, and farm-only arguments
 * are left out.
 */
package com.pelvaro.client.module.vd.ProgramNeighborhood;

import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.UnicodeStrings;

import com.pelvaro.client.Credentials;
import com.pelvaro.client.module.transport.SOCKS.SocksConfig;
import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.connections.Describable;
import com.pelvaro.client.connections.ProgramNeighborhoodFarm;
import com.pelvaro.client.connections.PropertyNode;
import com.pelvaro.client.connections.SubscribedItem;
import com.pelvaro.client.pn.UI.IconDecoder;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Vector;

/**
 * Application entry of a Program Neighborhood farm.
 */
public class ServerEntry extends ConfigNode implements Describable
{
    /**
     * The record size
     */
    private int length;

    /**
     * Unused name
     */
    private String extraName;

    /**
     * The id
     */
    private int id;

    /**
     * The icon attributes
     */
    private IconAttributes iconAttributes;

    /**
     * The common attributes
     */
    private ServerSettings settings;

    /**
     * The flag
     */
    private boolean flagged = false;

    /**
     * Tag naming this record type
     */
    private final static String APP_DATA_TAG = new String("ApplicationData   >");

    private ProgramNeighborhoodFarm farm;

    /**
     * Constructor for the ServerEntry object
     * 
     * @param data entry data
     * @param position start of this entry
     */
    public ServerEntry(byte[] data, int position)
    {
        // The header is read relative to the entry start: bytes 0–1 hold the total entry length,
        // 2–3 the name offset, 4–5 the record count, 6–7 the record offset and 8–11 the id.
        // ApplicationList adds the length to step to the next entry.
        length = PacketWriter.readUnsignedShort(data, position);
        int nameOffset = PacketWriter.readUnsignedShort(data, position + 2);
        int commonCount = PacketWriter.readUnsignedShort(data, position + 4);

        int commonAttrOffset = PacketWriter.readUnsignedShort(data, position + 6);
        id = PacketWriter.readInt(data, position + 8);
        // Cleared first so that an entry without an icon record ends with a null image;
        // parseRecords sets it when it meets an icon record.
        image = null;

        // read entry name

        String name = (ApplicationList.getStringLength() == 1 ? UnicodeStrings.readAscii(data, nameOffset + position) : UnicodeStrings.readUnicode(data, nameOffset + position));
        // Passes the entry start as the base, so the folder, description and icon-bit offsets
        // inside each record resolve relative to the entry and not to the record.
        parseRecords(data, commonAttrOffset + position, commonCount, position);

        setName(name);
        setType(2);
    }

    /**
     * Reads the attribute records of this entry
     * 
     * @param data entry data
     * @param offset start of the first record
     * @param count number of records
     * @param pos start of this entry
     */
    private void parseRecords(byte[] data, int offset, int count, int pos)
    {
        // Each record starts with a 2-byte length and a 2-byte kind, and the loop always advances
        // by that length. For example, a record at offset 100 with length 40 puts the next one at
        // 140. Unknown kinds are skipped, and a later record of the same kind replaces an earlier
        // one.
        for (int k = 0; k < count; k++)
        {
            int recordLength = PacketWriter.readUnsignedShort(data, offset);
            switch (PacketWriter.readUnsignedShort(data, offset + 2))
            {
                case AttributeRecord.ATTR_KIND_1:
                    settings = new ServerSettings(data, offset, pos);
                    break;
                case AttributeRecord.ATTR_KIND_2:
                    iconAttributes = new IconAttributes(data, offset, pos);
                    // Builds the node image from the 640 icon bytes just copied out of the record.
                    image = IconDecoder.decodeIcon(iconAttributes.getIconBits());
                    break;
            }
            offset += recordLength;
        }
    }

    /**
     * Gets the flagged attribute of the ServerEntry object
     * 
     * @return flagged attr
     */
    public boolean isFlagged()
    {
        return flagged;
    }

    /**
     * Sets the flagged attribute of the ServerEntry object
     * 
     * @param flg attr
     */
    public void setFlagged(boolean flg)
    {
        flagged = flg;
    }

    /**
     * Gets the id of this entry
     * 
     * @return the id
     */
    public int getId()
    {
        return (id);
    }

    /**
     * Gets the iconAttributes attribute of the ServerEntry object
     * 
     * @return the icon attributes
     */
    public IconAttributes getIconAttributes()
    {
        return (iconAttributes);
    }

    /**
     * Gets the serverSettings attribute of the ServerEntry object
     * 
     * @return the common attributes
     */
    public ServerSettings getServerSettings()
    {
        return (settings);
    }

    /**
     * Gets the number of arguments this entry appends
     * 
     * @return the argument count
     */
    public int getTotalSize()
    {
        // Gives 0 for the icon, 9 for the settings and 2 for the address and initial-program
        // arguments, so 11 in all. With a window type outside 1–7 the settings add only 7, and the
        // value returned by appendArgs tells how many slots were really filled.
        return (iconAttributes.getSize() + settings.getSize() + 2);
    }

    /**
     * Appends the arguments of this entry, starting at index 0
     * 
     * @param args argument array
     * @param i not used
     * @return index of the next free slot
     */
    public int appendArgs(String[] args, int i)
    {
        // Filling always starts at slot 0, whatever i holds. The icon record adds nothing and
        // returns 0, so the settings arguments begin at slot 0 and the two name-based arguments
        // follow them.
        i = iconAttributes.appendArgs(args, 0);
        i = settings.appendArgs(args, i);
        args[i++] = new String("-address:" + getName());
        args[i++] = new String("-initialprogram:#" + getName());
        return i;
    }

    /**
     * Gets the record size of the ServerEntry object
     * 
     * @return the record size
     */
    public int getLength()
    {
        return (length);
    }

    public void refreshFarm()
    {
        // Does nothing when the entry has no enclosing farm.
        ProgramNeighborhoodFarm farm = getFarm();
        if (farm != null)
        	farm.refreshApplications(this);
    }

    public void sendAttributes()
    {
        ProgramNeighborhoodFarm farm = getFarm();
        // Builds the full argument list on each call, so farm changes made since the last launch
        // are picked up.
        if (farm != null)
        	farm.getCallback().launch(getAttributeNames());
    }

    /**
     * convenience for getting an enclosing farm for this server entry
     */
    private ProgramNeighborhoodFarm getFarm()
    {
        // Only these two parent kinds lead to a farm. Any other parent gives null, which callers
        // treat as "use the entry's own settings" or "return null".
        ConfigNode parent = getParent();
        if (parent instanceof ProgramNeighborhoodFarm)
            return (ProgramNeighborhoodFarm)parent;
        if (parent instanceof SubscribedItem)
            return ((SubscribedItem)parent).getParentSet();
        return null;
    }

    /*
     * function to return SOCKS Config
     * (returns null if farm node not accounted for)
     */
    public SocksConfig getSocksConfig()
    {
        // The farm is read through its PropertyNode view.
        PropertyNode node = getFarm();
        if (node == null)
        	return null;
        return node.getSocksSettingsFromProperties();
    }

    /**
     * function to return browser addresses
     * (returns null if farm node not accounted for)
     */
    public String[] getTcpBrowserAddresses()
    {
        PropertyNode node = getFarm();
        if (node == null)
        	return null;
        return node.getEffectiveTcpBrowserAddresses();
    }

    public String[] getAttributeNames()
    {
        // Arguments are gathered in a growable Vector because their count depends on the farm and
        // its settings; it is copied to an array at the end.
        Vector attributeNames = new Vector();
        ProgramNeighborhoodFarm farm = getFarm();

        attributeNames.addElement(new String("-address:" + getName()));
        attributeNames.addElement(new String("-initialprogram:#" + getName()));
        
        // True when there is no farm or the farm asks for defaults. In that case the window type,
        // size and scale come from the entry's settings; otherwise they come from the farm.
        boolean useDefaultWinSize = farm == null || farm.isUseDefaultWinSize();

        int winType = useDefaultWinSize ? settings.getWinType() : farm.getDesiredWinType();
        // Types 2–4 are fixed sizes, 5 uses explicit width and height, 6 scales the screen size
        // and 7 uses the full screen size.
        switch (winType)
        {
        case 2: // 800 x 600
            attributeNames.addElement(new String("-desiredHRes:" + 800));
            attributeNames.addElement(new String("-desiredVRes:" + 600));
            break;
        case 3: // 1024 x 768 
            attributeNames.addElement(new String("-desiredHRes:" + 1024));
            attributeNames.addElement(new String("-desiredVRes:" + 768));
            break;
        case 4: // 1280 x 1024 
            attributeNames.addElement(new String("-desiredHRes:" + 1280));
            attributeNames.addElement(new String("-desiredVRes:" + 1024));
            break;
        case 5: // User Window Size
            int hr = useDefaultWinSize ? settings.getWinWidth() : farm.getDesiredHRes();
            int vr = useDefaultWinSize ? settings.getWinHeight() : farm.getDesiredVRes();
            attributeNames.addElement(new String("-desiredHRes:" + hr));
            attributeNames.addElement(new String("-desiredVRes:" + vr));
            break;

        case 6: // User Window Scale
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int w = screenSize.width;
            int h = screenSize.height;
            
            // The percentage is applied with integer arithmetic, multiplying before dividing. For
            // example, scale 75 on a 1920×1080 screen gives 75*1920/100 = 1440 and 75*1080/100 =
            // 810.
            int scale = useDefaultWinSize ? settings.getWinScale() : farm.getScreenPercent();
            attributeNames.addElement(new String("-desiredHRes:" + (scale * w / 100)));
            attributeNames.addElement(new String("-desiredVRes:" + (scale * h / 100)));
            break;

        case 7: // screen size
            Dimension screenSize2 = Toolkit.getDefaultToolkit().getScreenSize();
            attributeNames.addElement(new String("-desiredHRes:" + screenSize2.width));
            attributeNames.addElement(new String("-desiredVRes:" + screenSize2.height));
            break;
        // Type 1 and any value not listed above, such as 0 or a negative byte, fall back to
        // 640×480.
        case 1: // 640 x 480 
        default:
        	attributeNames.addElement(new String("-desiredHRes:" + 640));
        	attributeNames.addElement(new String("-desiredVRes:" + 480));
        	break;
        }       
        
        int toAdd;
        // The color comes from the entry unless a farm exists and turns its own color setting on;
        // the same pattern decides audio below.
        toAdd = (farm == null || farm.isUseDefaultWinColor()) ? settings.getWinColor() : farm.getDesiredColor();
        attributeNames.addElement(new String("-user.wfclient.DesiredColor:" + toAdd));

        // In default mode, audio is on when the entry's sound type is not zero.
        boolean audio = (farm == null || farm.isUseDefaultSound()) ? settings.getSoundType() != 0 : farm.isClientAudio();
        attributeNames.addElement(new String("-user.wfclient.ClientAudio:" + (audio ? "on" : "off")));

        // Added only when there is a farm.
        if (farm != null)
        {
            toAdd = farm.getAudioBandWidthLimit();
            attributeNames.addElement(new String("-user.wfclient.AudioBandWidthLimit:" + toAdd));
        }

        // Always taken from the entry's settings, whatever the farm chose for audio.
        toAdd = settings.getSoundType();
        attributeNames.addElement(new String("-user.wfclient.defaultsoundtype:" + toAdd));

        // Tests bit 0x08 of the attribute flags. For example, flags 0x0C give 0x0C & 8 = 8, so
        // encryption defaults are "on".
        toAdd = (settings.getAttributes() & 8) != 0 ? 1 : 0;
        
        attributeNames.addElement(new String("-user.wfclient.UsedefaultEncryption:" + (toAdd != 0 ? "on" : "off")));

        toAdd = settings.getEncryptLevel();
        attributeNames.addElement(new String("-user.wfclient.encryptionlevel:" + toAdd));

        if (farm != null)
        {
            // The credentials fill exactly the three slots of this array, and all three are added
            // as they stand.
            Credentials credentials = getFarm().getCredentials();

            String[] credentialArgs = new String[3];
            credentials.appendArgs(credentialArgs, 0);
            for (int j = 0; j < 3; j++)
                attributeNames.addElement(credentialArgs[j]);

            toAdd = farm.getConnectType();
            attributeNames.addElement(new String("-user.wfclient.ConnectType:" + toAdd));
            attributeNames.addElement(new String("-user.wfclient.UseAlternateAddress:" + ((farm.isUseAlternateAddress()) ? "on" : "off")));

            final int maxAddresses = 15;
            String[] stringArray = this.getTcpBrowserAddresses();

            // When no address is usable, one placeholder address argument is written in place of
            // the list.
            if (stringArray == null || stringArray.length == 0 || stringArray[0] == null)
            {
                attributeNames.addElement("-user.wfclient.TcpBrowserAddress:" + "-----");
            }
            else
            {
                boolean foundAddr = false;
                int stringArrayLength = stringArray.length;

                // from the highest slot down; once an address is found, every lower slot is written
                for (int i = maxAddresses - 1; i >= 0; i--)
                {
                    // Slot 0 gets the bare name; slot i gets the suffix i+1, so slot 2 becomes
                    // TcpBrowserAddress3.
                    String numberOnly = i == 0 ? "" : String.valueOf(i + 1);
                    String addrName = "TcpBrowserAddress" + numberOnly;

                    // Scanning from slot 14 downward, the first non-null address switches on
                    // output for it and every lower slot. For example, {"a", null, "c"} emits
                    // TcpBrowserAddress3:c, then TcpBrowserAddress2:-----, then
                    // TcpBrowserAddress:a, in that order.
                    if (i < stringArrayLength && stringArray[i] != null)
                        foundAddr = true;

                    if (foundAddr)
                    {
                        String addr = stringArray[i];
                        if (addr == null)
                        	addr = "-----";
                        attributeNames.addElement("-user.wfclient." + addrName + ":" + addr);
                    }
                }
            }

            // The proxy arguments are added only when the farm's SOCKS host is neither null nor
            // empty; port, version, user name and password then always follow together.
            SocksConfig socks = farm.getSocksSettingsFromProperties();
            String hostAddr = socks.getHost();
            if (hostAddr != null && ! hostAddr.equals(""))
            {
                attributeNames.addElement("-ICASOCKSProxyHost:" + hostAddr);
                attributeNames.addElement("-ICASOCKSProxyPortNumber:" + socks.getPort());
                toAdd = socks.getVersion();
                attributeNames.addElement("-ICASOCKSProtocolVersion:" + toAdd);
                attributeNames.addElement("-ICASOCKSrfc1929UserName:" + socks.getUsername());
                attributeNames.addElement("-ICASOCKSrfc1929Password:" + socks.getPassword());
            }

            // Compression, input timers and cache settings are taken from the farm only.
            attributeNames.addElement(new String("-user.wfclient.MaximumCompression:" + ((farm.isMaximumCompression()) ? "on" : "off")));
            attributeNames.addElement(new String("-user.wfclient.Compress:" + ((farm.isCompress()) ? "on" : "off")));

            attributeNames.addElement(new String("-user.wfclient.MouseTimer:" + farm.getMouseTimer()));
            attributeNames.addElement(new String("-user.wfclient.KeyboardTimer:" + farm.getKeyboardTimer()));
            attributeNames.addElement(new String("-user.wfclient.PersistentCacheEnabled:" + (farm.isPersistentCacheEnabled() ? "on" : "off")));

        }
        String[] result = new String[attributeNames.size()];
        attributeNames.copyInto(result);
        return result;
    }

    public String getDescription()
    {
        return settings.getDescription();
    }

    /**
     * Ignores the value; the description always comes from the parsed common-settings record.
     */
    public void setDescription(String description)
    {
        // no op
    }
}
