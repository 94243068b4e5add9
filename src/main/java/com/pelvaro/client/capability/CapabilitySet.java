/*
 * Keeps an ordered list of capability records and moves it between bytes and objects. load builds
 * the list from a header (more flag, record count, offset to the first record) followed by
 * length-prefixed records, picking the record class by type. parse reads the same header but
 * builds records of types 1 to 5 and swaps them for existing records of the same type. toBytes
 * writes the header and then each record's own bytes back to back. copy builds a new set holding
 * one merged record for each type both sets share.
 */
package com.pelvaro.client.capability;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a set of capabilities.
 */

public class CapabilitySet {
    /**
     * Stays null until load, parse or add fills it; find, size, toBytes, copy, mergeInto and
     * removeDuplicates each handle the null case.
     */
    protected Vector capabilities = null;

    public void load(byte[] bytes, int startoffset) {
        boolean more = false;

        // A header needs four bytes; a shorter array or out-of-range start leaves the set
        // unchanged.
        if (startoffset < 0 || startoffset + 4 > bytes.length) {
            return;
        }

        more = (bytes[startoffset + 0] != 0x00);
        int n = bytes[startoffset + 1] & 0xff;
        // With no records the list is left as it was, which may still be null.
        if (n == 0) {
            return;
        }

        // The offset field is relative to the header start: a header at 20 with offset field 4
        // puts the first record at 24.
        int offset = startoffset + Capability.readShort(bytes, startoffset + 0x02);
        this.capabilities = new Vector(n);

        for (int i = offset, count = 0; count < n; count++) {
            int length;

            Capability cap = null;

            if (i < 0 || i + 4 > bytes.length) {
                break;
            }

            length = Capability.readShort(bytes, i);
            // A record shorter than its own 4-byte header, or one running past the array, stops
            // the loop; records read before it are kept.
            if (length < 4 || i + length > bytes.length) {
                break;
            }
            int type = Capability.readShort(bytes, i + 2);

            // unknown capability types are skipped
            switch (type) {
                case 1:
                    cap = new GeneralCapability(bytes, i);
                    break;

                case 2:
                    cap = new KeyboardCapability(bytes, i);
                    break;

                case 3:
                    cap = new SoundCapability(bytes, i);
                    break;

                case 4:
                    cap = new InputCapability(bytes, i);
                    break;

                case 6:
                    cap = new BitmapCapability(bytes, i);
                    break;

                case 9:
                    cap = new MouseCapability(bytes, i);
                    break;

                case 10:
                    cap = new PointerCapability(bytes, i);
                    break;

                case 12:
                    cap = new OffscreenCapability(bytes, i);
                    break;

                case 13:
                    cap = new ExtendedCapability(bytes, i);
                    break;

                case 16:
                    cap = new VirtualChannelCapability(bytes, i);
                    break;

                case 17:
                    cap = new CacheCapability(bytes, i);
                    break;

                case 18:
                    cap = new CompressionCapability(bytes, i);
                    break;

                case 20:
                    cap = new ColorCapability(bytes, i);
                    break;

                default:
                    cap = null;
            }

            if (cap != null) {
                this.capabilities.addElement(cap);
            }

            // Every record, kept or not, moves i by its own length: a length-6 record at 24 puts
            // the next one at 30.
            i += length;
        }

        // Shrinks the vector to the records actually kept, which can be fewer than n.
        this.capabilities.trimToSize();
    }

    /** The "more" flag of the last list parse read: the farm channel's status byte. */
    private int status;

    /**
     * Reads a farm channel capability list at bytes[offset], laid out as load reads it (more flag,
     * count, offset of the first record), and puts each record of types 1 to 5 in place of this
     * set's record of the same type. version is the sender's list version; all read the same.
     */
    public void parse(byte[] bytes, int version, int offset) {
        if (offset < 0 || offset + 4 > bytes.length) {
            return;
        }
        // Masked to 0..255, so a byte of 0x80 reads as 128, not -128.
        status = bytes[offset] & 0xff;
        int n = bytes[offset + 1] & 0xff;
        for (int i = offset + Capability.readShort(bytes, offset + 2), count = 0; count < n && i + 4 <= bytes.length; count++) {
            int length = Capability.readShort(bytes, i);
            if (length < 4 || i + length > bytes.length) {
                break;
            }
            // Records of 4 or 5 bytes carry no value and get 0.
            int value = length >= 6 ? Capability.readShort(bytes, i + 4) : 0;
            Capability cap = null;
            switch (Capability.readShort(bytes, i + 2)) {
                case 1:
                    cap = new ClientVersionCapability(value);
                    break;
                case 2:
                    cap = new StringCapability(value);
                    break;
                case 3:
                    cap = new SessionCapability(value);
                    break;
                case 4:
                    int[] v = new int[5];
                    // Each of the five values is read only if its two bytes lie inside the record:
                    // a length of 10 fills v[0] to v[2] and leaves v[3] and v[4] at 0.
                    for (int k = 0; k < 5 && i + 6 + 2 * k <= i + length; k++) {
                        v[k] = Capability.readShort(bytes, i + 4 + 2 * k);
                    }
                    cap = new ModeCapability(v[0], v[1], v[2], v[3], v[4]);
                    break;
                case 5:
                    cap = new TimeoutCapability(value);
                    break;
            }
            if (cap != null) {
                // The first record of the same type is removed and the new one is added at the end
                // of the list, so it does not keep the old record's position.
                Capability old = find(cap.getType());
                if (old != null) {
                    this.capabilities.removeElement(old);
                }
                add(cap);
            }
            i += length;
        }
    }

    /** This set as the farm channel sends it: the form toBytes writes. */
    public byte[] getPayload() {
        return toBytes();
    }

    public int getStatus() {
        return status;
    }

    public void add(Capability cap) {
        if (this.capabilities == null) {
            this.capabilities = new Vector();
        }
        this.capabilities.addElement(cap);
    }

    /**
     * Returns the first record whose type matches, or null when none does or the list is null.
     */
    public Capability find(int capabilityType) {
        Capability cap;

        if (this.capabilities != null) {
            for (int i = 0; i < this.capabilities.size(); i++) {
                cap = (Capability) capabilities.elementAt(i);

                if (cap != null && cap.getType() == capabilityType) {
                    return cap;
                }

            }
        } else {
            return null;
        }

        return null;
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Returns null when this set has no list; otherwise the result holds only merged records for
     * types present in both sets, in this set's order.
     */
    public CapabilitySet copy(CapabilitySet another) {
        if (this.capabilities == null) {
            return null;
        }
        CapabilitySet result = new CapabilitySet();
        mergeInto(result, another);
        return result;
    }

    protected void mergeInto(CapabilitySet merge, CapabilitySet another) {
        Capability peer;
        Capability cap;

        if (this.capabilities == null) {
            return;
        }

        for (int i = 0; i < this.capabilities.size(); i++) {
            cap = (Capability) this.capabilities.elementAt(i);

            peer = another.find(cap.getType());

            if (peer != null) {
                // The peer's merge receives this set's record; a null result, as
                // ExtendedCapability always gives, leaves that type out of the result.
                Capability capability = peer.merge(cap);
                if (capability != null) {
                    merge.add(capability);
                }
            }
        }
        // Merged records that sameAs reports equal are pruned only after the loop.
        merge.removeDuplicates();
    }

    public byte[] toBytes() {
        if (capabilities == null) {
            return new byte[0];
        }
        // Each record is serialized once and buffered so the total size is known before the output
        // array is allocated.
        Vector v = new Vector();
        byte[] capabilityBytes;
        int count = 0;
        for (int i = 0; i < capabilities.size(); i++) {
            capabilityBytes = ((Capability) capabilities.elementAt(i)).toBytes();
            v.addElement(capabilityBytes);
            count = count + capabilityBytes.length;
        }
        // Add data at the beginning
        byte[] allbytes = new byte[count + 4];
        allbytes[0] = 0;
        // The count takes one byte, and the offset field 4 points just past this header, which is
        // where load looks for the first record.
        allbytes[1] = (byte) this.capabilities.size();
        allbytes[2] = 0x4;
        allbytes[3] = 0;
        int offset = 4;
        Enumeration enumeration = v.elements();
        while (enumeration.hasMoreElements()) {
            byte[] bytes = (byte[]) enumeration.nextElement();
            int len = bytes.length;
            System.arraycopy(bytes, 0, allbytes, offset, len);
            offset += len;
        }
        return allbytes;
    }

    public int size() {
        return (this.capabilities == null ? 0 : this.capabilities.size());
    }

    protected void removeDuplicates() {
        // Only a later record that sameAs reports equal to an earlier one of the same type is
        // removed; same-type records with different values stay.
        if (capabilities == null) {
            return;
        }

        Capability cap1;
        Capability cap2;

        for (int i = 0; i < this.capabilities.size(); i++) {
            cap1 = (Capability) this.capabilities.elementAt(i);

            if (cap1 == null) {
                continue;
            }

            for (int j = i + 1; j < this.capabilities.size(); j++) {
                cap2 = (Capability) this.capabilities.elementAt(j);

                if (cap2 == null) {
                    continue;
                }

                if (cap1.getType() == cap2.getType()) {
                    if (cap1.sameAs(cap2)) {
                        this.capabilities.removeElement(cap2);
                    }
                    this.capabilities.trimToSize();
                }
            }
        }
    }
}
