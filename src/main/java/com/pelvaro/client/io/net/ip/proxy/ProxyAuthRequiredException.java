package com.pelvaro.client.io.net.ip.proxy;

/**
 * This exception is needed to restart the proxy again after
 * some initial tunneling has been done and the proxy now wants authentication.
 */

public class ProxyAuthRequiredException extends Exception {}
