/*
 * Holds one sICA cipher parameter set: the encryption level, version, DH flag, prime size, and key
 * lengths and rounds for the auth and data stages, each split into encrypt and decrypt. An
 * instance is built either by parsing a received block or from an ICA profile, where each value is
 * the profile entry or a default, capped by per-level constants from SecureIcaFactory. writeTo
 * serialises the set into an outgoing message, and exceeds compares two sets field by field.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.pd.encrypt.EncryptionSelector;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

/**
 * Representation of the cipher parameters as sent in sICA messages
 *
 */
class SecureIcaParams {
    /**
     * Set to an internal code of 10, 20, 30 or 40 by the profile constructor; readFields never
     * assigns it, so a parsed instance keeps 0.
     */
    byte encryptionLevel;
    /**
     * Only readFields overwrites this default of 1.
     */
    byte version = 1;
    byte dhUniqueParams = 0;
    short primeSize;
    short authEncryptKeyLen;
    short authDecryptKeyLen;
    short authEncryptRounds;
    short authDecryptRounds;
    short dataEncryptKeyLen;
    short dataDecryptKeyLen;
    short dataEncryptRounds;
    short dataDecryptRounds;

    short getPrimeSize() {
        return primeSize;
    }

    short getAuthEncryptKeyLen() {
        return authEncryptKeyLen;
    }

    short getAuthDecryptKeyLen() {
        return authDecryptKeyLen;
    }

    short getAuthEncryptRounds() {
        return authEncryptRounds;
    }

    short getAuthDecryptRounds() {
        return authDecryptRounds;
    }

    short getDataEncryptKeyLen() {
        return dataEncryptKeyLen;
    }

    short getDataDecryptKeyLen() {
        return dataDecryptKeyLen;
    }

    short getDataEncryptRounds() {
        return dataEncryptRounds;
    }

    short getDataDecryptRounds() {
        return dataDecryptRounds;
    }

    public String toString() {
        return "\n\tEncryptionLevel: " + encryptionLevel + "\n\tVersion: "
                + version + "\n\tDHUniqueDHParameters: " + dhUniqueParams
                + "\n\tPrimeSize: " + primeSize + "\n\tAuthEncryptKeyLen: "
                + authEncryptKeyLen + "\n\tAuthDecryptKeyLen: "
                + authDecryptKeyLen + "\n\tAuthEncryptRounds: "
                + authEncryptRounds + "\n\tAuthDecryptRounds: "
                + authDecryptRounds + "\n\tDataEncryptKeyLen: "
                + dataEncryptKeyLen + "\n\tDataDecryptKeyLen: "
                + dataDecryptKeyLen + "\n\tDataEncryptRounds: "
                + dataEncryptRounds + "\n\tDataDecryptRounds: "
                + dataDecryptRounds;
    }

    /**
     * Parse the cipher parameters from a byte region
     *
     * @param params the concatenated parameter set as sent in sICA messages
     * @param offset zero based offset into <code>params</code>
     * @param length the length of the parameters block to read
     */
    SecureIcaParams(byte[] params, int offset, int length) {
        // Reads eleven two-byte fields from offset, the last one at offset + 20.
        readFields(params, offset, length);
    }

    /**
     * Initialise cipher settings from an ICA profile
     *
     * @param profile ICA config
     * @throws SecureIcaException if the constants for the level cannot be looked up
     */
    SecureIcaParams(IcaProfileReader profile)
            throws SecureIcaException {
        // Profile levels 2 to 5 become 10, 20, 30 and 40; any other level throws
        // IllegalArgumentException.
        encryptionLevel = encryptionLevelCode(EncryptionSelector
                .getEncryptionLevel(profile));
        // Needs encryptionLevel to be set first, because both the constants chosen and every cap
        // below depend on it.
        SecureIcaSettings constants = constantsFor(encryptionLevel);
        // Here the default is the level's encrypt bit count and the cap is its decrypt bit count.
        primeSize = readBoundedParam(profile, "C2_DiffieHellmanPrimeSize",
                constants.getEncryptBits(encryptionLevel),
                constants.getDecryptBits(encryptionLevel));
        authEncryptKeyLen = readBoundedParam(profile,
                "C2_AuthenticationHostEncryptKeyLength",
                constants.getAuthEncryptKeyLength(),
                constants.getAuthDecryptKeyLength());
        authDecryptKeyLen = readBoundedParam(profile, "C2_AuthenicationHostDecryptKeyLength",
                constants.getAuthEncryptBlockSize(),
                constants.getAuthDecryptBlockSize());
        authEncryptRounds = readBoundedParam(profile,
                "C2_AuthenticationHostEncryptRounds",
                constants.getAuthEncryptRounds(),
                constants.getAuthEncryptRoundsMax());
        authDecryptRounds = readBoundedParam(profile, "C2_AuthenicationHostDecryptRounds",
                constants.getAuthDecryptRounds(),
                constants.getAuthDecryptRoundsMax());
        // Both data key lengths share this level-based default, so at level 10 they default to 0
        // unless the profile sets them.
        int defaultKeyLen = defaultDataKeyLen();
        dataEncryptKeyLen = readBoundedParam(profile,
                "C2_DataHostEncryptKeyLength",
                defaultKeyLen,
                constants.getDataEncryptKeyLength());
        dataDecryptKeyLen = readBoundedParam(profile,
                "C2_DataHostDecryptKeyLength",
                defaultKeyLen,
                constants.getDataDecryptKeyLength());
        dataEncryptRounds = readBoundedParam(profile,
                "C2_DataHostEncryptRounds",
                constants.getDataEncryptRounds(),
                constants.getDataEncryptRoundsMax());
        dataDecryptRounds = readBoundedParam(profile,
                "C2_DataHostDecryptRounds",
                constants.getDataDecryptRounds(),
                constants.getDataDecryptRoundsMax());
    }

    /**
     * @param other parameters to compare with
     * @return true if any value in <code>other</code> exceeds the one in this
     */
    boolean exceeds(SecureIcaParams other) {
        // Returns at the first field where other is larger; the result does not depend on the
        // order of checks. Level, version and the DH flag are not compared. Equal sets give false.
        if (other.primeSize > primeSize) {
            return true;
        }
        if (other.authEncryptKeyLen > authEncryptKeyLen) {
            return true;
        }
        if (other.authDecryptKeyLen > authDecryptKeyLen) {
            return true;
        }
        if (other.authEncryptRounds > authEncryptRounds) {
            return true;
        }
        if (other.authDecryptRounds > authDecryptRounds) {
            return true;
        }
        if (other.dataEncryptKeyLen > dataEncryptKeyLen) {
            return true;
        }
        if (other.dataDecryptKeyLen > dataDecryptKeyLen) {
            return true;
        }
        if (other.dataEncryptRounds > dataEncryptRounds) {
            return true;
        }
        if (other.dataDecryptRounds > dataDecryptRounds) {
            return true;
        }
        return false;
    }

    byte getEncryptionLevel() {
        return encryptionLevel;
    }

    /**
     * Only an upper cap is applied, so values below the default, including negatives, pass through
     * unchanged. Example: a profile value of 20 with a bound of 16 gives 16; an absent entry with
     * a default of 5 and a bound of 16 gives 5.
     */
    private short readBoundedParam(IcaProfileReader config, String name, int defaultValue,
                                   int bound) {
        int boundedVal = config.getInt(name, 10, defaultValue);
        if (boundedVal > bound) {
            boundedVal = bound;
        }
        // The narrowing cast keeps the low 16 bits, so any result above 32767 wraps.
        return (short) boundedVal;
    }

    private SecureIcaSettings constantsFor(byte encryptionCode)
            throws SecureIcaException {
        // A new factory is created on each call; its createSettings may throw SecureIcaException
        // for the code.
        return new SecureIcaFactory()
                .createSettings(encryptionCode);
    }

    /**
     * Default data key length for the encryption level
     *
     * @return key length in bytes
     */
    private int defaultDataKeyLen() {
        // These lengths match the ones SessionKeyState.blockSizeFor uses to slice the data keys
        // out of the key blob.
        switch (encryptionLevel) {
            case 20:
                return 5;
            case 30:
                return 7;
            case 40:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Map user facing encryption level to internal code
     *
     * @param level user facing level
     * @return Internal level (10, 20, 30 or 40)
     * @throws IllegalArgumentException for an unknown level
     */
    private byte encryptionLevelCode(int level)
            throws SecureIcaException {
        switch (level) {
            case 2:
                return 10;
            case 3:
                return 20;
            case 4:
                return 30;
            case 5:
                return 40;
        }
        // Reached for any level other than 2 to 5, including 0 and 1.
        throw new IllegalArgumentException("Bad encryption level:" + level);
    }

    /**
     * Field order is version, DH flag, prime size, the four key lengths (auth encrypt, auth
     * decrypt, data encrypt, data decrypt), then the four rounds in that same order.
     */
    private void readFields(byte[] params, int off, int length) {
        int offset = off;
        // The mask keeps only the low 8 bits of the 16-bit field before the byte cast.
        version = (byte) (PacketWriter.readShort(params, offset) & 0x00ff);
        offset += 2;
        dhUniqueParams = (byte) (PacketWriter.readShort(params, offset) & 0x00ff);
        offset += 2;
        primeSize = PacketWriter.readShort(params, offset);
        offset += 2;
        authEncryptKeyLen = PacketWriter.readShort(params, offset);
        offset += 2;
        authDecryptKeyLen = PacketWriter.readShort(params, offset);
        offset += 2;
        dataEncryptKeyLen = PacketWriter.readShort(params, offset);
        offset += 2;
        dataDecryptKeyLen = PacketWriter.readShort(params, offset);
        offset += 2;
        authEncryptRounds = PacketWriter.readShort(params, offset);
        offset += 2;
        authDecryptRounds = PacketWriter.readShort(params, offset);
        offset += 2;
        dataEncryptRounds = PacketWriter.readShort(params, offset);
        offset += 2;
        dataDecryptRounds = PacketWriter.readShort(params, offset);
    }

    /**
     * @param out Output stream to write the parameter body to
     */
    void writeTo(PatchableByteArrayOutputStream out) {
        // Layout is four single bytes (level, version, a zero byte, DH flag) followed by nine
        // shorts. From the second short on, each decrypt key length and its rounds come before the
        // matching encrypt pair.
        out.write(encryptionLevel);
        out.write(version);
        // Fixed zero byte between version and the DH flag.
        out.write(0);
        out.write(dhUniqueParams);
        PacketWriter.writeShort(out, primeSize);
        PacketWriter.writeShort(out, authDecryptKeyLen);
        PacketWriter.writeShort(out, authDecryptRounds);
        PacketWriter.writeShort(out, authEncryptKeyLen);
        PacketWriter.writeShort(out, authEncryptRounds);
        PacketWriter.writeShort(out, dataDecryptKeyLen);
        PacketWriter.writeShort(out, dataDecryptRounds);
        PacketWriter.writeShort(out, dataEncryptKeyLen);
        PacketWriter.writeShort(out, dataEncryptRounds);
    }
}
