package com.pelvaro.client.browse;

import com.pelvaro.client.module.td.tcp.ResolvedAddress;

/**
 * Wraps the address a browser resolved. The result may be null, which resolveName treats as
 * unresolved.
 */
public class BrowseResult {

    private ResolvedAddress result = null;

    /**
     * Constructor
     *
     * @param result
     *            the result of browsing for the application
     */
    public BrowseResult(ResolvedAddress result) {
        this.result = result;
    }

    /**
     * Get the browse result
     *
     * @return the browse result
     */
    public ResolvedAddress getResult() {
        return result;
    }
}
