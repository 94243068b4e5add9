/*
 * Holds the HostPortPair returned by openSession; it has no setter, so the value is fixed at
 * construction.
 */
package com.pelvaro.client.browse;

    public class BrowseResult {
        private HostPortPair result = null;

        public BrowseResult(HostPortPair result)
        {
            this.result = result;
        }

        public HostPortPair getResult()
        {
            return result;
        }
    }
