package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.util.PacketWriter;

class KeyInfo {

    /** Key data from the server's handshake */
    byte[ ] keyData          = null;

    /** Store the param data used to compute the secret key */
    byte[ ] paramData        = null;

    /** Parses the host key data */
    KeyInfo(byte[] incomingMsg, int offset, int length) {

        if (offset < 0 || length < 30 || offset > incomingMsg.length - length) {
            throw new IllegalArgumentException("Key info message too short: " + length);
        }

        int i = offset + 22; // Skipping unused variables
    
        short prptr = PacketWriter.readShort(incomingMsg, i);
        i += 2; // short == 2 bytes
        
        short prsize = PacketWriter.readShort(incomingMsg, i);
        i += 2;
        short kbptr = PacketWriter.readShort(incomingMsg, i);
        i += 2;
        short kbsize = PacketWriter.readShort(incomingMsg, i);

        checkRange(kbptr, kbsize, length);
        checkRange(prptr, prsize, length);

        // Create key and parameter data
        keyData = new byte[kbsize]; 
       
        System.arraycopy(incomingMsg, offset + kbptr, keyData, 0, kbsize);
        paramData = new byte[prsize];
        System.arraycopy(incomingMsg, offset + prptr, paramData, 0, prsize);
    }

    /** Ensures a pointer and size lie within the message */
    private static void checkRange(int ptr, int size, int length) {
        if (ptr < 0 || size < 0 || ptr > length - size) {
            throw new IllegalArgumentException("Key info field out of range: "
                    + ptr + "+" + size + " > " + length);
        }
    }
    
    byte[] getKeyData() {
        return keyData;
    }        
    
    byte[] getParamData() {
        return paramData;
    }    
}
