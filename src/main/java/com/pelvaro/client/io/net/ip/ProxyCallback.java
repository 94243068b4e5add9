/*
 * Setters for a proxy host, port and bypass list, plus begin and end notifications.
 */
package com.pelvaro.client.io.net.ip;

public interface ProxyCallback {
    void setHost(String host);

    void setPort(int port);

    void setBypassList(String bypassList);

    void onBegin();

    void onEnd();
}
