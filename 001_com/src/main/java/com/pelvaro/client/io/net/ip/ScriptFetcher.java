package com.pelvaro.client.io.net.ip;

import java.io.IOException;

import com.pelvaro.client.Ui.applet.AppletProxyInfo;

public interface ScriptFetcher {
    String fetchScript(String currentUrl, String host, String url, boolean fallback)
        throws IOException;

    AppletProxyInfo getUiApplet() throws IOException;
}
