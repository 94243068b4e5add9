package com.pelvaro.client;

/**
 * Client Exception class
 *
 */
public class ClientException extends Exception {
 
    private String reason = ""; // Reason for the exception

    /**
     * Constructor
     */
    public ClientException(String reason) {
        this.reason = reason;
    }
    
    /*
     * return the exception reason
     */
    public String getReason() {
        return(this.reason);
    }    
    
}
