package com.pelvaro.client.module.winstation;

/**
 * Bit flag constants shared by the winstation drivers.
 */
public interface WinstationFlags {

    int FLAG_1 = 0x01;

    int FLAG_2 = 0x02;
    
    int FLAG_4 = 0x04;
    
    int FLAG_8 = 0x08;
    
    int FLAG_16 = 0x10;
   
    int FLAG_32 = 0x20;
    
    int FLAG_64 = 0x40;
    
    int FLAG_128 = 0x80;
    
    int EXTRA_FLAG = 0x20;

}
