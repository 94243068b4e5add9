package com.pelvaro.client.Ui;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Callback for loading a URL.
 */
public interface UiCallbacks
{
    /**
     * MalformedURLException is an IOException, so catch it first if it needs different handling.
     */
    public void load(String url) throws MalformedURLException, IOException;
}
