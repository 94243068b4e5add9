package com.zalmerix.keystore;

import com.zalmerix.c.events.SessionListener;
import com.zalmerix.tls.SessionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
* A Connection is a Serializable object which represents an open connection
* between a client and a server.
*
* @see SessionInfo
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
    public SessionInfo getSession();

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
     *	Adds a SessionListener to notify when the handshake is done.
     * 
     *	@param notifier The SessionListener to notify.
     */
    public void addListener(SessionListener notifier);

     /**
     *	Removes a SessionListener added before.
     * 
     *	@param notifier The SessionListener to remove
     */
    public void removeListener(SessionListener notifier);

     /**
     *	Sets whether renegotiation is possible.
     * 
     *	@param reneg - true if renegotiation is possible, false otherwise
     */
    public void setRenegotiating(boolean reneg);
    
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
