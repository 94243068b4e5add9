package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.module.td.TransportDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Vector;

/**
 * Supports persistence of a client-generated key in a host system configuration file.
 */
class HostKeyStore {
    // Constants:
    private static final String FILE_NAME = "CTX.DAT";
    /**
     * The host name is looked up once per class load and reused for both encoding and decoding.
     */
    private static String cachedHostName = null;

    private HostKeyStore() { // Static class.
    }

    /**
     * Persists a key in local host storage.
     * <p/>
     * The persisted key is encoded with the host name, so a file copied from
     * another system decodes to a different key.
     *
     * @param driver
     * @return The stored key, or the driver's key if no file could be read or written.
     */
    public static final int persistKey(TransportDriver driver) {
        // Read the current key from the network driver:
        final int key = readDriverKey(driver);
        // Every persisted key is combined with this tag, so the same file read on a host with a
        // different name yields a different key.
        final String tag = getHostTag();

        // Obtain a list of directories in which to store the file:
        File[] dirs = getStorageDirs();

        // Check for, and read in, any stored key:
        for (int i = 0, j = dirs.length; i < j; i++) {
            // Directories are tried in the order getStorageDirs() returns them, and the first
            // readable file that decodes wins.
            File dir = dirs[i];
            File keyFile = new File(dir, FILE_NAME);

            if ((keyFile.exists()) && (keyFile.canRead())) {
                FileInputStream fileIn = null;
                BufferedInputStream bufferedIn = null;
                ObjectInputStream objectIn = null;

                try {
                    fileIn = new FileInputStream(keyFile);
                    bufferedIn = new BufferedInputStream(fileIn);
                    objectIn = new ObjectInputStream(bufferedIn) {
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException {
                            String name = desc.getName();
                            if (!"java.lang.Integer".equals(name) && !"java.lang.Number".equals(name)) {
                                throw new InvalidClassException(name, "Unexpected class");
                            }
                            return super.resolveClass(desc);
                        }
                    };

                    // A file holding anything other than an Integer throws here and is skipped
                    // like an unreadable one.
                    Integer encodedKey = (Integer) objectIn.readObject();
                    return decodeKey(tag, encodedKey);
                }
                catch (Exception ex) {
                    // Ignore the exception and proceed to the next file location.
                }
                finally {
                    // The streams may still be null if opening failed; the empty catch absorbs
                    // that along with any close error.
                    try {
                        objectIn.close();
                    } catch (Exception ex) {
                    }
                    try {
                        bufferedIn.close();
                    } catch (Exception ex) {
                    }
                    try {
                        fileIn.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // Create an encoded version of the key, tied to this host name:
        Integer encodedKey = encodeKey(key);

        // Write the key to the first writable file location:
        for (int i = 0, j = dirs.length; i < j; i++) {
            // Reached only when no stored key was read. FileOutputStream creates or truncates the
            // file, and the first directory that accepts the write ends the loop.
            File dir = dirs[i];
            File keyFile = new File(dir, FILE_NAME);

            FileOutputStream fileOut = null;
            BufferedOutputStream bufferedOut = null;
            ObjectOutputStream objectOut = null;

            try {
                fileOut = new FileOutputStream(keyFile);
                bufferedOut = new BufferedOutputStream(fileOut);
                objectOut = new ObjectOutputStream(bufferedOut);

                objectOut.writeObject(encodedKey);
                objectOut.flush();

                // The key is returned through decodeKey(), the same path a later read from this
                // file would take.
                return decodeKey(tag, encodedKey);
            }
            catch (Exception ex) {
                // Ignore the exception and proceed to the next file location.
            }
            finally {
                try {
                    objectOut.close();
                } catch (Exception ex) {
                }
                try {
                    bufferedOut.close();
                } catch (Exception ex) {
                }
                try {
                    fileOut.close();
                } catch (Exception ex) {
                }
            }
        }

        // Failed to read or write the key:
        return key;
    }


    /**
     * Both branches currently resolve the tag the same way.
     */
    private static String getHostTag() {
        if (PlatformInfo.isUnixLike()) {
            return resolveHostName();
        } else {
            return resolveHostName();
        }
    }

    private static String resolveHostName() {
        if (cachedHostName == null) {
            try {
                cachedHostName = stripDomain(InetAddress.getLocalHost().getHostName());
            }
            catch (Exception ex) {
                // A fixed fallback tag keeps encoding and decoding consistent on a host whose name
                // cannot be resolved.
                cachedHostName = "unknownHostName";
            }
        }

        return cachedHostName;
    }


    /**
     * Returns the name unchanged when it contains no '.'.
     */
    private static String stripDomain(String name) {
        final int dotX = name.indexOf(".");

        if (dotX >= 0) {
            name = name.substring(0, dotX);
        }

        return name;
    }


    /**
     * The list may be empty if no candidate directory exists. Duplicates are possible when two
     * properties name the same directory.
     */
    private static File[] getStorageDirs() {
        Vector dirs = new Vector();

        if (!PlatformInfo.isUnixLike())
        {
            // Drive roots are added without an existence check; failing ones are simply skipped by
            // the read and write loops.
            for (char c = 'C'; c <= 'Z'; c++) // Drive letters C: thru Z:
            {
                String path = new StringBuffer().append(c).append(":\\").toString();
                dirs.addElement(new File(path));
            }
        } else {
            File dir = new File("/usr/local");

            if (dir.exists() && dir.canRead() && dir.isDirectory()) {
                dirs.addElement(dir);
            }
        }

        // Each property is used only when it is set, non-empty, and names a readable existing
        // directory.
        String[] props = {"java.home", "install.root", "user.home"};

        for (String prop : props) {
            String name = System.getProperty(prop);

            if ((name != null) && (name.length() > 0)) {
                File dir = new File(name);

                if (dir.exists() && dir.canRead() && dir.isDirectory()) {
                    dirs.addElement(dir);
                }
            }
        }

        File[] array = new File[dirs.size()];
        dirs.copyInto(array);
        return array;
    }


    /**
     * Encodes a key with the host tag.
     *
     * @param plainKey
     * @return The encoded key.
     */
    private static int encodeKey(int plainKey) {
        // Processes tag characters from last to first, rotating right by 5 bits per character. An
        // empty tag leaves only the XOR with the constant.
        final char[] tag = getHostTag().toCharArray();
        final int length = tag.length;
        int encoded = (plainKey ^ 0x13D73A65);

        for (int i = (length - 1); i >= 0; i--) {
            encoded = tag[i] ^ ((encoded << 27) | (encoded >>> 5));
        }

        return encoded;
    }


    /**
     * Extracts the key from a transport driver.
     *
     * @param driver
     * @return A unique network identifier.
     */
    private static final int readDriverKey(TransportDriver driver) {
        final int tagX = 0;
        // The identity array must hold at least 6 bytes, or indexing throws
        // ArrayIndexOutOfBoundsException.
        byte[] tag = driver.getHandshakeData();

        // Packs bytes 5, 2, 4 and 3, from most to least significant, into one int, then XORs it
        // with the same constant the encode and decode steps use.
        return (((((tag[5]) & 0xFF) << 24) |
                ((tag[2]) & 0xFF) << 16) |
                (((tag[4]) & 0xFF) << 8) |
                ((tag[3]) & 0xFF)) ^ 0x13D73A65;
    }


    /**
     * Walks the tag from first to last, XORing each character and then rotating left by 5 bits.
     * Auto-unboxing throws NullPointerException on a null encodedKey.
     */
    private static int decodeKey(String tag, Integer encodedKey) {
        final char[] chars = tag.toCharArray();
        final int length = chars.length;
        int plainKey = encodedKey;
        int i = 0;

        while (i < length) {
            plainKey ^= chars[i++];

            plainKey = (plainKey << 5) | (plainKey >>> 27);
        }

        plainKey ^= 0x13D73A65;
        return plainKey;
    }
}
