package com.pelvaro.client.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.icaprofile.LightweightProfile;
import com.pelvaro.client.io.net.ip.LoopbackPeer;
import com.pelvaro.client.io.net.ip.ProxySettings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

/** Server browsing over HTTP: the NFuse XML exchange with a browser at HttpBrowserAddress. */
public class BrowserFactoryTest {
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n"
            + "<!DOCTYPE NFuseProtocol SYSTEM \"NFuse.dtd\">\r\n<NFuseProtocol version=\"4.3\">\r\n";

    /** Reads one POST and answers it with the given response element. */
    private static LoopbackPeer.Script answer(final LoopbackPeer[] self, final String response) {
        return new LoopbackPeer.Script() {
            public void run(DataInputStream in, OutputStream out) throws IOException {
                String head = self[0].readHead(in);
                int at = head.indexOf("Content-Length: ") + "Content-Length: ".length();
                byte[] body = new byte[Integer.parseInt(head.substring(at, head.indexOf("\r\n", at)))];
                in.readFully(body);
                self[0].seen.add(new String(body, "UTF-8"));
                byte[] xml = (XML_HEAD + response + "</NFuseProtocol>\r\n").getBytes("UTF-8");
                out.write(("HTTP/1.1 200 OK\r\nContent-length: " + xml.length + "\r\n\r\n").getBytes("ASCII"));
                out.write(xml);
                out.flush();
            }
        };
    }

    @Test
    public void browserResolvesAnApplicationToItsServerAddress() throws Exception {
        PlatformInfo.detectPlatform();
        final LoopbackPeer[] browser = new LoopbackPeer[1];
        browser[0] = new LoopbackPeer(
                answer(browser, "<ResponseProtocolInfo>\r\n<ServerAddress addresstype=\"dns-port\" />\r\n</ResponseProtocolInfo>\r\n"),
                answer(browser, "<ResponseAddress>\r\n<ServerAddress addresstype=\"dns-port\">farmserver:2598</ServerAddress>\r\n"
                        + "</ResponseAddress>\r\n"));
        LightweightProfile profile = new LightweightProfile();
        profile.setString("HttpBrowserAddress", browser[0].address());
        profile.setString("username", "ann");
        profile.setString("domain", "CORP");

        BrowserConnection connection = BrowserFactory.openConnection(profile, new ProxySettings(profile));
        HostPortPair result = connection.openSession("Payroll", "desk7", BrowseOptions.fromProfile(profile)).getResult();
        browser[0].join(5000);
        assertNull(browser[0].failure);

        assertEquals("farmserver", result.firstHost);
        assertEquals(2598, result.firstPort);
        assertEquals("", result.secondHost);
        String request = browser[0].seen.get(3);
        assertTrue(request, request.contains("<RequestAddress>"));
        assertTrue(request, request.contains("<UnspecifiedName>Payroll</UnspecifiedName>"));
        assertTrue(request, request.contains("<ClientName>desk7</ClientName>"));
        assertTrue(request, request.contains("<UserName>ann</UserName>"));
        assertTrue(request, request.contains("<Domain type=\"NT\">CORP</Domain>"));
    }
}
