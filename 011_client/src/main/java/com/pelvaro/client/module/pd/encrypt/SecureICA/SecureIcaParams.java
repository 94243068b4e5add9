/*
 * Holds the key lengths, round counts and Diffie-Hellman prime size for one SecureICA negotiation.
 * One constructor builds the client's preferred set from profile settings, with each value clamped
 * to a maximum from the settings for the chosen level. The other parses a set sent by the host
 * from a run of 2-byte fields. isStrongerThan compares two sets field by field, and writeTo
 * serialises the client set in its own field order, which differs from the parsed order.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.module.pd.encrypt.EncryptionSettings;
import com.pelvaro.client.util.ByteUtil;
import com.pelvaro.client.util.OutputBuffer;

class SecureIcaParams {

    /** The encryption level (10 or 40) */
    byte encryptionLevel;

    /** The data version */  
    byte version = 1;

    /** Unique Diffie-Hellman parameters flag */
    byte dhUniqueParams = 0;

    /**
     * Prime size, key lengths and rounds are stored as shorts. Parsed values take whatever
     * ByteUtil.readShort returns, while profile values are cast after clamping.
     */
    short primeSize;
    short authEncryptKeyLen;

    short authDecryptKeyLen;

    short authEncryptRounds;

    short authDecryptRounds;

    short dataEncryptKeyLen;
    short dataDecryptKeyLen;
    short dataEncryptRounds;
    short dataDecryptRounds;

    short getAuthEncryptRounds() {
        return authEncryptRounds;
    }

    short getDataEncryptRounds() {
        return dataEncryptRounds;
    }

    public String toString() {
        String newLine = "\n";
        return newLine + "\tEncryptionLevel: " + encryptionLevel + newLine
            + "\tVersion: " + version + newLine
            + "\tDHUniqueDHParameters: " + dhUniqueParams + newLine
            + "\tPrimeSize: " + primeSize + newLine + "\tAuthEncryptKeyLen: "
            + authEncryptKeyLen + newLine + "\tAuthDecryptKeyLen: "
            + authDecryptKeyLen + newLine + "\tAuthEncryptRounds: "
            + authEncryptRounds + newLine + "\tAuthDecryptRounds: "
            + authDecryptRounds + newLine + "\tDataEncryptKeyLen: "
            + dataEncryptKeyLen + newLine + "\tDataDecryptKeyLen: "
            + dataDecryptKeyLen + newLine + "\tDataEncryptRounds: "
            + dataEncryptRounds + newLine + "\tDataDecryptRounds: "
            + dataDecryptRounds;
    }
    
    /**
     * Leaves encryptionLevel at 0, since parseFields reads no level byte.
     */
    SecureIcaParams(byte[] data, int offset, int len) {
        parseFields(data, offset, len);
    }

    /**
     * Produces a set of SecureICA params from the profile settings.
     * 
     * @param profileSettings
     *            The ProfileSettings object to read the values from
     * @exception SecureIcaException
     *                The settings for the encryption level could not be
     *                created
     */
    SecureIcaParams(ProfileSettings profileSettings) throws SecureIcaException {
        // The level must be set first: getSettings and getDataKeyLen both depend on it.
        encryptionLevel = toEncryptionLevel(EncryptionSettings.getEncryptionLevel(profileSettings));
        SecureIcaSettings e_set = getSettings(encryptionLevel);

        // With DefaultSecureIcaSettings, level 40 gives a default of 128 capped at 256, and level
        // 10 gives 64 capped at 64.
        primeSize = readSetting(profileSettings, 
                "C2_DiffieHellmanPrimeSize",
                e_set.getEncryptBits(encryptionLevel),
                e_set.getDecryptBits(encryptionLevel));
        authEncryptKeyLen = readSetting(profileSettings,
                "C2_AuthenticationHostEncryptKeyLength", 
                e_set.getAuthEncryptKeyLength(), 
                e_set.getAuthDecryptKeyLength());
        // The default and cap here come from the block-size getters, which is 16 capped at 64 with
        // the default settings.
        authDecryptKeyLen = readSetting(profileSettings,
                "C2_AuthenicationHostDecryptKeyLength", 
                e_set.getAuthEncryptBlockSize(), 
                e_set.getAuthDecryptBlockSize());
        authEncryptRounds = readSetting(profileSettings,
                "C2_AuthenticationHostEncryptRounds", 
                e_set.getAuthEncryptRounds(), 
                e_set.getAuthEncryptRoundsMax());
        authDecryptRounds = readSetting(profileSettings,
                "C2_AuthenicationHostDecryptRounds", 
                e_set.getAuthDecryptRounds(), 
                e_set.getAuthDecryptRoundsMax());

        // Data key length defaults depend on the encryption level
        int keySize = getDataKeyLen();
        // At level 10 the data key lengths default to 0 and at level 40 to 16. Both are capped at
        // 64 by the default settings.
        dataEncryptKeyLen = readSetting(profileSettings,
                "C2_DataHostEncryptKeyLength", 
                keySize, 
                e_set.getDataEncryptKeyLength());
        dataDecryptKeyLen = readSetting(profileSettings,
                "C2_DataHostDecryptKeyLength", 
                keySize, 
                e_set.getDataDecryptKeyLength());
        dataEncryptRounds = readSetting(profileSettings,
                "C2_DataHostEncryptRounds", 
                e_set.getDataEncryptRounds(), 
                e_set.getDataEncryptRoundsMax());
        dataDecryptRounds = readSetting(profileSettings,
                "C2_DataHostDecryptRounds", 
                e_set.getDataDecryptRounds(), 
                e_set.getDataDecryptRoundsMax());
    }

    /**
     * Checks whether any of the given parameters exceeds the corresponding
     * value in this set.
     * 
     * @param other
     *            Parameters to compare against
     * @return true if other has a larger value in any field; false otherwise
     */
    boolean isStrongerThan(SecureIcaParams other) {
        // Checks run in field order, and the first field where other is larger returns true. For
        // example, this.primeSize 128 against other.primeSize 256 is true whatever the other
        // fields hold. encryptionLevel, version and dhUniqueParams are not compared.
        if (other.primeSize > primeSize) {
            return true;
        } else if (other.authEncryptKeyLen > authEncryptKeyLen) {
            return true;
        } else if (other.authDecryptKeyLen > authDecryptKeyLen) {
            return true;
        } else if (other.authEncryptRounds > authEncryptRounds) {
            return true;
        } else if (other.authDecryptRounds > authDecryptRounds) {
            return true;
        } else if (other.dataEncryptKeyLen > dataEncryptKeyLen) {
            return true;
        } else if (other.dataDecryptKeyLen > dataDecryptKeyLen) {
            return true;
        } else if (other.dataEncryptRounds > dataEncryptRounds) {
            return true;
        } else if (other.dataDecryptRounds > dataDecryptRounds) {
            return true;
        } else {
            return false;
        }
    }

    /** Gets the encryption level set by the client */
    byte getEncryptionLevel() {
        return encryptionLevel;
    }

    /** Reads a setting, clamped to the given maximum */
    private short readSetting(ProfileSettings profileSettings, String key,
            int defaultValue, int maxValue) {
        // Only an upper bound is applied; a value below the default, including a negative one, is
        // kept and then cast to short.
        int value = profileSettings.getInt(key, 10, defaultValue);
        // Clamp the value to the allowed maximum
        if (value > maxValue) {
            value = maxValue;
        }
        return (short)value;
    }

    /** Encapsulates the permitted ranges for the parameter values */
    private SecureIcaSettings getSettings(byte level) throws SecureIcaException {
        return (new SecureIcaFactory()).createSettings(level);
    }

    /**
     * Only levels 10 and 40 are valid; any other level throws IllegalArgumentException. It reads
     * the field, so it must run after encryptionLevel is assigned.
     */
    private int getDataKeyLen() {
        int keyLen;
        switch (encryptionLevel) {
        case 10:
            keyLen = 0;
            break;
        case 40:
            keyLen = 16;
            break;
        default:
            throw new IllegalArgumentException(
                    "Bad encryption level in getDataKeyLen:"
                            + encryptionLevel);
        }
        return keyLen;
    }

    /** Converts a profile encryption level to the SecureICA level byte */
    private byte toEncryptionLevel(int encryptionLevel) throws SecureIcaException {
        // Profile level 2 maps to 10 and levels 3 to 5 map to 40. Any other value throws
        // IllegalArgumentException rather than the declared SecureIcaException.
        switch (encryptionLevel) {
        case 2:
            return 10;
        case 3:
        case 4:
        case 5:
            return 40;
        default:
            throw new IllegalArgumentException(
                    "Bad encryption level in translate:" + encryptionLevel);
        }
    }

    /**
     * Reads eleven consecutive 2-byte fields, 22 bytes from offset. version and dhUniqueParams
     * keep only the low byte of their field. The four key lengths come before the four round
     * counts, unlike the order in writeTo.
     */
    private void parseFields(byte[] data, int offset, int count) {
        int index = offset;
        version = (byte) (ByteUtil.readShort(data, index) & 0xFF);
        index += 2;
        dhUniqueParams = (byte) (ByteUtil.readShort(data, index) & 0xFF);
        index += 2;

        primeSize = ByteUtil.readShort(data, index);
        index += 2;
        authEncryptKeyLen = ByteUtil.readShort(data, index);
        index += 2;
        authDecryptKeyLen = ByteUtil.readShort(data, index);
        index += 2;
        dataEncryptKeyLen = ByteUtil.readShort(data, index);
        index += 2;
        dataDecryptKeyLen = ByteUtil.readShort(data, index);
        index += 2;
        authEncryptRounds = ByteUtil.readShort(data, index);
        index += 2;
        authDecryptRounds = ByteUtil.readShort(data, index);
        index += 2;
        dataEncryptRounds = ByteUtil.readShort(data, index);
        index += 2;
        dataDecryptRounds = ByteUtil.readShort(data, index);
    }

    /**
     * Output is 22 bytes: four single bytes (level, version, a zero byte, DH flag), then nine
     * shorts. Within each auth or data group, decrypt values come before encrypt values and each
     * key length is followed by its rounds.
     */
    void writeTo(OutputBuffer out) {

        // Note that these are out of order compared to the input packet
        out.write(encryptionLevel);
        out.write(version);
        out.write(0);
        out.write(dhUniqueParams);
        ByteUtil.writeShort(out, primeSize);
        ByteUtil.writeShort(out, authDecryptKeyLen);
        ByteUtil.writeShort(out, authDecryptRounds);
        ByteUtil.writeShort(out, authEncryptKeyLen);
        ByteUtil.writeShort(out, authEncryptRounds);
        ByteUtil.writeShort(out, dataDecryptKeyLen);
        ByteUtil.writeShort(out, dataDecryptRounds);
        ByteUtil.writeShort(out, dataEncryptKeyLen);
        ByteUtil.writeShort(out, dataEncryptRounds);
    }
}
