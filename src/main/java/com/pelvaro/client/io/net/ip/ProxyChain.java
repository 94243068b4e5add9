package com.pelvaro.client.io.net.ip;

import java.util.Vector;

import com.pelvaro.client.io.net.ip.proxy.SocketProxy;

final class ProxyChain
{
    final Vector layers = new Vector();
    // array of which subproxy for each layer is being tested
    int[] indexes = null;
    boolean hasMoreChains = true;

    public void addLayer(SocketProxy[] proxies)
    {
        // Layers are fixed once currentChain has sized the index array to the layer count.
        if (this.indexes != null)
            throw new IllegalStateException("Cannot add more layers now");

        // Null or empty layers are skipped so every stored layer has an index 0.
        if (proxies != null && proxies.length > 0)
            this.layers.addElement( proxies );
    }

    /** return the currently active chain. */
    public SocketProxy[] currentChain()
    {
        if (!this.hasMoreChains)
            return null;

        if (this.indexes == null)
            this.indexes = new int[this.layers.size()];

        SocketProxy[] chain = new SocketProxy[this.layers.size()];

        for (int i = 0; i < chain.length; ++i)
            chain[i] = getLayer(i)[this.indexes[i]];

        return chain;
    }

    /** advance the chain state
     * @param start the layer to <b>start</b> increasing from.
     */
    public void advance(int start)
    {
        int i = start;
        if (this.hasMoreChains)
        {
            // Counts like an odometer: bump layer i, and on overflow reset it and carry to the
            // layer before. With layer sizes 2 and 3, advance(1) from {0,2} gives {1,0}; a carry
            // past layer 0 ends all chains.
            for (; i >= 0; --i)
            {
                this.indexes[i] += 1;

                if (this.indexes[i] < getLayer(i).length)
                    break;

                this.indexes[i] = 0;    // reset and move on
            }
        }

        if (i < 0)
            this.hasMoreChains = false;
    }

    private SocketProxy[] getLayer(int n)
    {
        return (SocketProxy[]) this.layers.elementAt(n);
    }
}
