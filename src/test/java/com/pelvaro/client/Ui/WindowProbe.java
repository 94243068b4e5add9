package com.pelvaro.client.Ui;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.icaprofile.FileProfile;
import com.pelvaro.client.widgets.ParagraphCanvas;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** Test helper: the program's start-up for the settings pages, and lookups in showing windows. */
public final class WindowProbe {
    private WindowProbe() {
    }

    /** Platform and strings as the start loads them, and the user's ini files kept in dir. */
    public static FileProfile profile(File dir) throws Exception {
        PlatformInfo.detectPlatform();
        LocaleManager.loadEngineStrings(LocaleManager.getLocale());
        LocaleManager.loadConfigStrings(LocaleManager.getLocale());
        FileProfile profile = new FileProfile();
        profile.setString("inidir", dir.getPath());
        profile.loadAll();
        return profile;
    }

    public static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        EventQueue.invokeAndWait(task);
        return task.get();
    }

    /**
     * Disposes every window on the event thread. A dispose from another thread waits for an event
     * that a session closing the same window at that moment can drop, and would wait for good.
     */
    public static void disposeAll() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
    }

    /** All components of a type below root, in layout order. */
    public static <T> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(all((Container) c, type));
        }
        return found;
    }

    /** Waits for a showing window, other than those given, that holds a component of the type. */
    public static Window waitFor(Class<?> holding, Window... except) throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            next: for (Window w : Window.getWindows()) {
                for (Window e : except)
                    if (w == e)
                        continue next;
                if (w.isShowing() && !all(w, holding).isEmpty())
                    return w;
            }
        }
        throw new AssertionError("no window with a " + holding.getSimpleName());
    }

    /** Waits up to the given seconds for a showing button with the label and presses it; false if none shows. */
    public static boolean press(String label, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                for (Button b : all(w, Button.class))
                    if (b.isShowing() && b.getLabel().equals(label)) {
                        EventQueue.invokeLater(() -> b.dispatchEvent(
                                new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
                        return true;
                    }
        }
        return false;
    }

    /** Waits up to the given seconds for a showing window of the type; null if none shows. */
    public static <T extends Window> T showing(Class<T> type, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return type.cast(w);
        }
        return null;
    }

    /** The text of the message paragraphs below root, as a dialog of the program shows it. */
    public static String paragraphText(Container root) throws Exception {
        Field text = ParagraphCanvas.class.getDeclaredField("text");
        text.setAccessible(true);
        StringBuilder all = new StringBuilder();
        for (ParagraphCanvas p : all(root, ParagraphCanvas.class))
            all.append(text.get(p)).append(' ');
        return all.toString();
    }
}
