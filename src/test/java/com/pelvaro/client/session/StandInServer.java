package com.pelvaro.client.session;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.rules.ExternalResource;

import standin.BrowseService;
import standin.SessionServer;

/**
 * The session server stand-in for a test: what it (and the client) prints goes to a buffer while
 * the test runs; {@link #start} runs it on a free loopback port, {@link #await} waits for a line.
 */
public class StandInServer extends ExternalResource {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;

    protected void before() {
        out = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    protected void after() {
        System.setOut(out);
    }

    /** What has been printed so far. */
    public String printed() {
        return printed.toString();
    }

    /** Starts the stand-in with the input lines; returns its port. */
    public String start(String... input) throws Exception {
        return run(SessionServer::main, "listening", input);
    }

    /** Starts the browse service stand-in with the name=address pairs; returns its port. */
    public String startBrowseService(String... pairs) throws Exception {
        return run(BrowseService::main, "browse service listening", pairs);
    }

    private interface Main {
        void main(String[] args) throws Exception;
    }

    /** Runs a stand-in's main on a free loopback port until it prints that it listens. */
    private String run(Main main, String listening, String... rest) throws Exception {
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final String port = String.valueOf(free.getLocalPort());
        free.close();
        final String[] args = new String[rest.length + 1];
        args[0] = port;
        System.arraycopy(rest, 0, args, 1, rest.length);
        Thread server = new Thread(() -> {
            try {
                main.main(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        while (!printed().contains(listening))
            Thread.sleep(20);
        return port;
    }

    /** Waits up to the seconds for the text to have been printed. */
    public void await(String text, int seconds) throws Exception {
        await(text, 1, seconds);
    }

    /** Waits up to the seconds for the text to have been printed the number of times. */
    public void await(String text, int times, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            if (count(printed(), text) >= times)
                return;
            Thread.sleep(100);
        }
        throw new AssertionError(times + " x '" + text + "' not seen in:\n" + printed());
    }

    public static int count(String in, String text) {
        int n = 0;
        for (int i = in.indexOf(text); i >= 0; i = in.indexOf(text, i + 1))
            n++;
        return n;
    }
}
