package com.pelvaro.client.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.Ui.WindowProbe;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class DialogOwnerTest {

    @After
    public void tearDown() throws Exception {
        WindowProbe.disposeAll();
    }

    @Test
    public void yesNoQuestionOverADialogIsOwnedByThatDialogAndTakesTheYes() throws Exception {
        PlatformInfo.detectPlatform();
        LocaleManager.loadEngineStrings(LocaleManager.getLocale());
        final BlockingQueue<Boolean> answer = new ArrayBlockingQueue<>(1);
        final Dialog settings = WindowProbe.onEdt(() -> new Dialog(new Frame(), "settings"));
        Thread asking = new Thread(() -> {
            Button inDialog = new Button();
            settings.add(inDialog);
            answer.add(Dialogs.showYesNoDialog(inDialog, "t", "Keep these settings?"));
        });
        asking.setDaemon(true);
        asking.start();
        final MessageDialog2 question = WindowProbe.showing(MessageDialog2.class, 10);
        assertTrue("no question over the dialog", question != null);
        assertSame(settings, question.getOwner());
        final Button yes = question.getButton();
        WindowProbe.onEdt(() -> {
            yes.dispatchEvent(new ActionEvent(yes, ActionEvent.ACTION_PERFORMED, yes.getActionCommand()));
            return null;
        });
        assertEquals(Boolean.TRUE, answer.poll(10, TimeUnit.SECONDS));
    }
}
