package com.pelvaro.client.module.pd.encrypt.SecureICA;

/**
 * The defaults and upper bounds of the SecureICA parameters for an encryption level, as
 * SecureIcaParams reads them: in each pair the first is the default, the second the bound.
 */
interface SecureIcaSettings {

    int getEncryptBits(byte level);

    int getDecryptBits(byte level);

    int getAuthEncryptKeyLength();

    int getAuthDecryptKeyLength();

    int getAuthEncryptBlockSize();

    int getAuthDecryptBlockSize();

    int getAuthEncryptRounds();

    int getAuthEncryptRoundsMax();

    int getAuthDecryptRounds();

    int getAuthDecryptRoundsMax();

    int getDataEncryptKeyLength();

    int getDataDecryptKeyLength();

    int getDataEncryptRounds();

    int getDataEncryptRoundsMax();

    int getDataDecryptRounds();

    int getDataDecryptRoundsMax();
}
