package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.module.pd.encrypt.EncryptionOptions;

import java.util.ResourceBundle;

/**
 * Produces the SecureICA settings for an encryption level.
 */
public class SecureIcaFactory implements EncryptionOptions {
    
    private static final int[ ] encryptionLevels = {
            0,
            1,
            2,
            5
                                                        };

    /**
     * Produce the settings object corresponding to a particular encryption key
     * strength
     * 
     * @param level
     *            Byte identifying the requested security level
     * @return The SecureIcaSettings for the requested level
     */
    SecureIcaSettings createSettings(byte level) throws SecureIcaException {
        return new DefaultSecureIcaSettings();
    }

    /** The levels this driver offers, None and Basic included. */
    public int[] getLevels() {
        return encryptionLevels;
    }

    /** A label for each level, from the bundle's ENCRYPTION_LEVEL keys. */
    public String[] getLabels(ResourceBundle bundle) {
        String[] labels = new String[encryptionLevels.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = bundle.getString("ENCRYPTION_LEVEL" + encryptionLevels[i]);
        }
        return labels;
    }
}
