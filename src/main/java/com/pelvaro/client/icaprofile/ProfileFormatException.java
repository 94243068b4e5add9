package com.pelvaro.client.icaprofile;

/**
 * Thrown when a profile file can't be read; the reason is the file's name.
 */
public class ProfileFormatException extends Exception {
 
    private String fileName = ""; // Name of the file that could not be read

    /**
     * Constructor
     */
    public ProfileFormatException(String fileName) {
        this.fileName = fileName;
    }
    
    /*
     * return the name of the file
     */
    public String getFileName() {
        return(this.fileName);
    }    
    
}
