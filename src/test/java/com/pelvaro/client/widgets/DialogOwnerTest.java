package com.pelvaro.client.widgets;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.Ui.WindowProbe;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import org.junit.After;
import org.junit.Test;

public class DialogOwnerTest {

    @After
    public void tearDown() {
        for (Window w : Window.getWindows())
            w.dispose();
    }

    @Test
    public void messageOverADialogIsOwnedByThatDialogAndOverAFrameIsThePlainDialog() throws Exception {
        PlatformInfo.detectPlatform();
        LocaleManager.loadEngineStrings(LocaleManager.getLocale());
        Object[] made = WindowProbe.onEdt(() -> {
            Frame frame = new Frame();
            Dialog settings = new Dialog(frame, "settings");
            Button inDialog = new Button();
            settings.add(inDialog);
            Button inFrame = new Button();
            frame.add(inFrame);
            return new Object[] { settings, Dialogs.createDialogWithText(inDialog, "t", "message", 2),
                    Dialogs.createDialogWithText(inFrame, "t", "message", 2) };
        });
        assertTrue(made[1].getClass().getName(), made[1] instanceof MessageDialog2);
        assertSame(made[0], ((Dialog) made[1]).getOwner());
        assertTrue(made[2].getClass().getName(), made[2] instanceof MessageDialog);
    }
}
