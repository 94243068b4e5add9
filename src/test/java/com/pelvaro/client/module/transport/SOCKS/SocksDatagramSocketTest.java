package com.pelvaro.client.module.transport.SOCKS;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/** The datagram socket of the SOCKS transport against a relay that answers one UDP ASSOCIATE. */
public class SocksDatagramSocketTest {
    @Test
    public void closeEndsTheControlConnectionToTheRelay() throws Exception {
        ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        FutureTask<Integer> end = new FutureTask<>(() -> {
            try (Socket control = relay.accept()) {
                control.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(control.getInputStream());
                in.readFully(new byte[4]); // version 5, methods none and user/password
                control.getOutputStream().write(new byte[] {5, 0});
                in.readFully(new byte[10]); // UDP ASSOCIATE 0.0.0.0 and the local port
                control.getOutputStream().write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 9});
                return in.read();
            }
        });
        new Thread(end).start();
        new SocksDatagramSocket(new SocksConfig("127.0.0.1", relay.getLocalPort())).close();
        assertEquals(-1, (int) end.get());
        relay.close();
    }

    @Test
    public void aReusedPacketTakesALongerDatagramWhole() throws Exception {
        try (SocksUdpSocket socket = new SocksUdpSocket(); DatagramSocket relay = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            for (int size : new int[] {5, 40}) {
                // the relay's header: reserved, fragment 0, IPv4 127.0.0.1, port 9
                byte[] datagram = new byte[10 + size];
                datagram[3] = 1;
                datagram[4] = 127;
                datagram[7] = 1;
                datagram[9] = 9;
                relay.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), socket.getLocalPort()));
                socket.receive(packet);
                assertEquals(size, packet.getLength());
            }
        }
    }
}
