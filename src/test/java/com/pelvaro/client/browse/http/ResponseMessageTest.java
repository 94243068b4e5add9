package com.pelvaro.client.browse.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.browse.BrowseException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Locale;

import org.junit.Test;

/** A browser's answer as the HTTP transport reads it. */
public class ResponseMessageTest {
    private static boolean fails(String tag) throws Exception {
        LocaleManager.loadEngineStrings(Locale.ENGLISH);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n"
                + "<!DOCTYPE NFuseProtocol SYSTEM \"NFuse.dtd\">\r\n<NFuseProtocol version=\"4.3\">\r\n<" + tag
                + ">\r\n<ErrorId>unspecified</ErrorId>\r\n\r\n</" + tag + ">\r\n</NFuseProtocol>\r\n";
        try {
            NFuseMessage.readResponse(new BufferedReader(new StringReader(xml))).throwIfError();
            return false;
        } catch (BrowseException e) {
            return true;
        }
    }

    @Test
    public void errorIdFollowedByAnotherLineStillFailsTheAnswer() throws Exception {
        assertTrue("address", fails("ResponseAddress"));
        assertTrue("protocol info", fails("ResponseProtocolInfo"));
    }

    private static boolean cutShortIsAnIoError(String tag) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n"
                + "<!DOCTYPE NFuseProtocol SYSTEM \"NFuse.dtd\">\r\n<NFuseProtocol version=\"4.3\">\r\n<" + tag
                + ">\r\n<ErrorId>unspecified</ErrorId>\r\n";
        try {
            NFuseMessage.readResponse(new BufferedReader(new StringReader(xml)));
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Test
    public void answerCutShortBeforeItsEndTagIsAnIoError() throws Exception {
        assertTrue("address", cutShortIsAnIoError("ResponseAddress"));
        assertTrue("protocol info", cutShortIsAnIoError("ResponseProtocolInfo"));
    }

    @Test(expected = IOException.class)
    public void emptyAnswerIsAnIoError() throws Exception {
        NFuseMessage.readResponse(new BufferedReader(new StringReader("")));
    }

    private static final String ANSWER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n"
            + "<!DOCTYPE NFuseProtocol SYSTEM \"NFuse.dtd\">\r\n<NFuseProtocol version=\"4.3\">\r\n"
            + "<ResponseAddress>\r\n<ErrorId>unspecified</ErrorId>\r\n</ResponseAddress>\r\n</NFuseProtocol>";

    /** The HTTP reply read as the transport reads it, through its chunk decoder. */
    private static ResponseMessage readReply(String reply) throws Exception {
        LocaleManager.loadEngineStrings(Locale.ENGLISH);
        return NFuseMessage.readResponse(new BufferedReader(new InputStreamReader(
                new ChunkedHttpInputStream(new ByteArrayInputStream(reply.getBytes("UTF-8"))), "UTF-8")));
    }

    @Test
    public void chunkedReplyIsRead() throws Exception {
        String chunk = ANSWER + "\r\n";
        ResponseMessage response = readReply("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + Integer.toHexString(chunk.length()) + "\r\n" + chunk + "\r\n0\r\n\r\n");
        assertEquals("unspecified", response.getErrorId());
    }

    @Test
    public void replyEndingWithoutLineBreakIsRead() throws Exception {
        ResponseMessage response = readReply("HTTP/1.1 200 OK\r\nContent-Length: " + ANSWER.length()
                + "\r\n\r\n" + ANSWER);
        assertEquals("unspecified", response.getErrorId());
    }
}
