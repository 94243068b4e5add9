package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.pd.encrypt.EncryptionSettings;
import com.pelvaro.client.OffsetOutputStream;

/**
 * Representation of the cipher parameters as sent in sICA messages
 *
 */
class SecureIcaParams {
    byte encryptionLevel;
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
        readFields(params, offset, length);
    }

    /**
     * Initialise cipher settings from an ICA profile
     *
     * @param profile ICA config
     * @throws SecureIcaException if the constants for the level cannot be looked up
     */
    SecureIcaParams(IcaProfile profile)
            throws SecureIcaException {
        encryptionLevel = encryptionLevelCode(EncryptionSettings
                .getEncryptionLevel(profile));
        DiffieHellmanConstants constants = constantsFor(encryptionLevel);
        primeSize = readBoundedParam(profile, "C2_DiffieHellmanPrimeSize",
                constants.getDefaultPrimeSize(encryptionLevel),
                constants.getMaximumPrimeSize(encryptionLevel));
        authEncryptKeyLen = readBoundedParam(profile,
                "C2_AuthenticationHostEncryptKeyLength",
                constants.getDefaultAuthEncryptKeyLen(),
                constants.getMaximumAuthEncryptKeyLen());
        authDecryptKeyLen = readBoundedParam(profile, "C2_AuthenicationHostDecryptKeyLength",
                constants.getDefaultAuthDecryptKeyLen(),
                constants.getMaximumAuthDecryptKeyLen());
        authEncryptRounds = readBoundedParam(profile,
                "C2_AuthenticationHostEncryptRounds",
                constants.getDefaultAuthEncryptRounds(),
                constants.getMaximumAuthEncryptRounds());
        authDecryptRounds = readBoundedParam(profile, "C2_AuthenicationHostDecryptRounds",
                constants.getDefaultAuthDecryptRounds(),
                constants.getMaximumAuthDecryptRounds());
        int defaultKeyLen = defaultDataKeyLen();
        dataEncryptKeyLen = readBoundedParam(profile,
                "C2_DataHostEncryptKeyLength",
                defaultKeyLen,
                constants.getMaximumDataEncryptKeyLen());
        dataDecryptKeyLen = readBoundedParam(profile,
                "C2_DataHostDecryptKeyLength",
                defaultKeyLen,
                constants.getMaximumDataDecryptKeyLen());
        dataEncryptRounds = readBoundedParam(profile,
                "C2_DataHostEncryptRounds",
                constants.getDefaultDataEncryptRounds(),
                constants.getMaximumDataEncryptRounds());
        dataDecryptRounds = readBoundedParam(profile,
                "C2_DataHostDecryptRounds",
                constants.getDefaultDataDecryptRounds(),
                constants.getMaximumDataDecryptRounds());
    }

    /**
     * @param other parameters to compare with
     * @return true if any value in <code>other</code> exceeds the one in this
     */
    boolean exceeds(SecureIcaParams other) {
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

    private short readBoundedParam(IcaProfile config, String name, int defaultValue,
                                   int bound) {
        int boundedVal = config.getInt(name, 10, defaultValue);
        if (boundedVal > bound) {
            boundedVal = bound;
        }
        return (short) boundedVal;
    }

    private DiffieHellmanConstants constantsFor(byte encryptionCode)
            throws SecureIcaException {
        return new DHRC5Options()
                .getConstants(encryptionCode);
    }

    /**
     * Default data key length for the encryption level
     *
     * @return key length in bytes
     */
    private int defaultDataKeyLen() {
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
        throw new IllegalArgumentException("Bad encryption level:" + level);
    }

    private void readFields(byte[] params, int off, int length) {
        int offset = off;
        version = (byte) (ShortCodec.readShort(params, offset) & 0x00ff);
        offset += 2;
        dhUniqueParams = (byte) (ShortCodec.readShort(params, offset) & 0x00ff);
        offset += 2;
        primeSize = ShortCodec.readShort(params, offset);
        offset += 2;
        authEncryptKeyLen = ShortCodec.readShort(params, offset);
        offset += 2;
        authDecryptKeyLen = ShortCodec.readShort(params, offset);
        offset += 2;
        dataEncryptKeyLen = ShortCodec.readShort(params, offset);
        offset += 2;
        dataDecryptKeyLen = ShortCodec.readShort(params, offset);
        offset += 2;
        authEncryptRounds = ShortCodec.readShort(params, offset);
        offset += 2;
        authDecryptRounds = ShortCodec.readShort(params, offset);
        offset += 2;
        dataEncryptRounds = ShortCodec.readShort(params, offset);
        offset += 2;
        dataDecryptRounds = ShortCodec.readShort(params, offset);
    }

    /**
     * @param out Output stream to write the parameter body to
     */
    void writeTo(OffsetOutputStream out) {
        out.write(encryptionLevel);
        out.write(version);
        out.write(0);
        out.write(dhUniqueParams);
        AppUtil.writeShort(out, primeSize);
        AppUtil.writeShort(out, authDecryptKeyLen);
        AppUtil.writeShort(out, authDecryptRounds);
        AppUtil.writeShort(out, authEncryptKeyLen);
        AppUtil.writeShort(out, authEncryptRounds);
        AppUtil.writeShort(out, dataDecryptKeyLen);
        AppUtil.writeShort(out, dataDecryptRounds);
        AppUtil.writeShort(out, dataEncryptKeyLen);
        AppUtil.writeShort(out, dataEncryptRounds);
    }
}
