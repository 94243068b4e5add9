package com.zalmerix.keystore;

import com.zalmerix.c.events.SessionListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
* A Connection is a Serializable object which represents an open connection
* between a client and a server.
*
* @see Session
*/
public interface Connection extends Serializable {
    /**
     * whether this Connection is connected
     */
    public boolean isConnected();
    /**
     *	Set the Connection's secure behaviour.
     * 
     *	@param secure The secure state
     */
    public void setSecure(boolean secure);

    /**
     * Retrieve output stream for writing to this connection.
     * 
     * @return outputstream on this connection
     */
    public OutputStream getOutputStream();

    /**
     *	Retrieve input stream for reading from this connection.
     * 
     *	@return inputstream on this connection
     */
    public InputStream getInputStream();

    /**
     *	Retrieves the reference to the negotiated session associated with this
     *	connection
     * 
     *	@return handle to the negotiated session
     */
    public Session getSession();

    /**
     *	Start the handshake.
     */
    public void startHandshake() throws IOException;

    /**
     *	Determines if this Connection is in the closed state.
     * 
     *	@return true if closed, false if open
     */
    public boolean isClosed();

    /**
     *	Sets the Connection mode to client or server.
     * 
     *	@param mode The Mode
     */
    public void setClientMode(boolean mode);

    /**
     *	Sets a reference to a SessionListener to notify of alert events on
     *	a Connection.
     * 
     *	@param notifier The SessionListener which is notified when an alert event
     *	occurs.
     */
    public void setAlert(SessionListener notifier);

     /**
     *	Allows an application to send an alert to the other side of the
     *	Connection.
     * 
     *	@param notifier The SessionListener which handles alerts
     */
    public void sendAlert(SessionListener notifier);

     /**
     *	Sets whether renegotiation is possible.
     * 
     *	@param reneg - true if renegotiation is possible, false otherwise
     */
    public void setRenegotiable(boolean reneg);
    
     /**
     *	Tells the caller if the connection is ready for data transfer.
     * 
     *	@return true if the connection is ready
     */
    public boolean isReady();

     /**
      *	Shuts down this Connection.
      * 
      * @throws IOException if an I/O error occurs.
    */
    public void close() throws IOException;
}
