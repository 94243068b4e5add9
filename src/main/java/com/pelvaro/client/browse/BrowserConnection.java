package com.pelvaro.client.browse;

import java.io.IOException;

/**
 * BrowserFactory calls setUseAlternateAddress and then start on each connection before returning
 * it.
 */
public interface BrowserConnection
{
    void setUseAlternateAddress(boolean useAlternateAddress);
    BrowseResult openSession(String name, String protocol, BrowseOptions context) throws IOException;
    void start();
}
