package com.pelvaro.sdk.security;

import static org.junit.Assert.assertEquals;

import com.pelvaro.sdk.security.socks.Socks5ServerSocket;

import org.junit.Test;

public class Socks5ServerSocketTest {

    @Test
    public void sdkSocksClientReachesTheSdkSocksServerSocket() throws Exception {
        final Socks5ServerSocket server = ServerSocketFactory.createSocks5ServerSocket(0);
        new Thread(() -> {
            try (java.net.Socket accepted = server.accept()) {
                accepted.getOutputStream().write(accepted.getInputStream().read() + 1);
            } catch (Exception closed) {
            }
        }).start();
        java.net.Socket socket = SocketFactory.createSocks5Socket("127.0.0.1", server.getLocalPort(), "session-server", 1494);
        socket.getOutputStream().write(41);
        assertEquals(42, socket.getInputStream().read());
        socket.close();
        server.close();
    }

    @Test
    public void credentialsPromptIsMadeASecondTime() throws Exception {
        SocketFactory.setDefaultAuthenticator(null);
        SocketFactory.setDefaultAuthenticator(null); // threw MissingResourceException
    }
}
