package com.pelvaro.client.io.net.ip;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** A server on a free loopback port that runs one script per accepted connection, in order. */
public class LoopbackPeer extends Thread {
    public interface Script {
        void run(DataInputStream in, OutputStream out) throws IOException;
    }

    public final ServerSocket server;
    private final Script[] scripts;
    public final List<String> seen = new ArrayList<String>();
    public volatile Throwable failure;

    public LoopbackPeer(Script... scripts) throws IOException {
        this.server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        this.scripts = scripts;
        setDaemon(true);
        start();
    }

    /** host:port of this peer. */
    public String address() {
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    public void run() {
        try {
            for (Script script : scripts) {
                Socket s = server.accept();
                try {
                    script.run(new DataInputStream(s.getInputStream()), s.getOutputStream());
                } finally {
                    s.close();
                }
            }
        } catch (Throwable t) {
            failure = t;
        }
    }

    /** Reads header lines up to the empty line, records them and returns them as one text. */
    public String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                throw new IOException("head ended early");
            }
            head.write(c);
        }
        String text = head.toString("ISO-8859-1");
        seen.add(text);
        return text;
    }

    /** Sends back whatever arrives until the client closes. */
    public static void echo(InputStream in, OutputStream out) throws IOException {
        for (int c = in.read(); c >= 0; c = in.read()) {
            out.write(c);
            out.flush();
        }
    }
}
