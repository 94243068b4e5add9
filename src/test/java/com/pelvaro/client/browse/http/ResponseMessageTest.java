package com.pelvaro.client.browse.http;

import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.browse.BrowseException;

import java.io.BufferedReader;
import java.io.IOException;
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
}
