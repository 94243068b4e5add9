package com.pelvaro.client.browse;

import java.io.IOException;

/**
 * Browse service for web interface browsing
 *
 */
public interface Browser {

    /**
     * Connect resolves a server name to a server address
     *
     * @param name application/server name to resolve
     * @param resourceId name of the client
     * @return address and port of the resolved resource
     */
    public BrowseResult connect(String name, String resourceId,
                                BrowseCredentials credentials)
            throws IOException;

    /**
     * Set whether the browser should use the alternate address for connections
     *
     * @param useAlternateAddress 'true' to use the alternate address for connections
     */
    public void setAlternateAddress(boolean useAlternateAddress);

    /**
     * Close the connection to the browser, freeing resources
     */
    public void close();
}
