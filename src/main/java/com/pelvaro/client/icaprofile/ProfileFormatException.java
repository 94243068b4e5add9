package com.pelvaro.client.icaprofile;

/**
 * Thrown when a profile file can't be read; the reason is the file's name.
 */
public class ProfileFormatException extends Exception {
 
    private String reason = ""; // Reason for the exception

    /**
     * Constructor
     */
    public ProfileFormatException(String reason) {
        this.reason = reason;
    }
    
    /*
     * return the exception reason
     */
    public String getFileName() {
        return(this.reason);
    }    
    
}
