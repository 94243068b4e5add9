package com.pelvaro.client.browse.udp;

import static org.junit.Assert.assertArrayEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

/** The browse socket through a SOCKS 5 relay, against a plain datagram socket standing for the relay. */
public class SocksDatagramSocketTest {
    @Test
    public void aPacketGoesOutWithItsOwnBytesAndAShortReplyComesBackWithItsOwnLength() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket relay = new DatagramSocket(0, loopback);
        SocksDatagramSocket socket = new SocksDatagramSocket();
        try {
            relay.setSoTimeout(5000);
            socket.setSoTimeout(5000);
            socket.setPacketAddress(loopback);
            socket.setPacketPort(relay.getLocalPort());

            // three bytes at offset 2 of a larger array, for 10.0.0.5 port 1604
            byte[] request = {9, 9, 1, 2, 3, 9};
            socket.send(new DatagramPacket(request, 2, 3, InetAddress.getByName("10.0.0.5"), 1604));
            DatagramPacket got = new DatagramPacket(new byte[512], 512);
            relay.receive(got);
            assertArrayEquals(new byte[] {0, 0, 0, 1, 10, 0, 0, 5, 0x06, 0x44, 1, 2, 3},
                    Arrays.copyOf(got.getData(), got.getLength()));

            byte[] reply = {0, 0, 0, 1, 10, 0, 0, 5, 0x06, 0x44, 7, 8};
            relay.send(new DatagramPacket(reply, reply.length, loopback, socket.getLocalPort()));
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            socket.receive(answer);
            assertArrayEquals(new byte[] {7, 8}, Arrays.copyOf(answer.getData(), answer.getLength()));
        } finally {
            relay.close();
            socket.close();
        }
    }

    @Test
    public void aReplyAddressedByDomainNameLosesOnlyItsHeader() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket relay = new DatagramSocket(0, loopback);
        SocksDatagramSocket socket = new SocksDatagramSocket();
        try {
            socket.setSoTimeout(5000);
            // domain name "farm" (length 4), port 1604, then the payload
            byte[] reply = {0, 0, 0, 3, 4, 'f', 'a', 'r', 'm', 0x06, 0x44, 7, 8};
            relay.send(new DatagramPacket(reply, reply.length, loopback, socket.getLocalPort()));
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            socket.receive(answer);
            assertArrayEquals(new byte[] {7, 8}, Arrays.copyOf(answer.getData(), answer.getLength()));
        } finally {
            relay.close();
            socket.close();
        }
    }

    @Test
    public void aReusedPacketTakesALongerReplyWhole() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket relay = new DatagramSocket(0, loopback);
        SocksDatagramSocket socket = new SocksDatagramSocket();
        try {
            socket.setSoTimeout(5000);
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            for (byte[] payload : new byte[][] {{7, 8}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}}) {
                byte[] reply = Arrays.copyOf(new byte[] {0, 0, 0, 1, 10, 0, 0, 5, 0x06, 0x44}, 10 + payload.length);
                System.arraycopy(payload, 0, reply, 10, payload.length);
                relay.send(new DatagramPacket(reply, reply.length, loopback, socket.getLocalPort()));
                socket.receive(answer);
                assertArrayEquals(payload, Arrays.copyOf(answer.getData(), answer.getLength()));
            }
        } finally {
            relay.close();
            socket.close();
        }
    }
}
