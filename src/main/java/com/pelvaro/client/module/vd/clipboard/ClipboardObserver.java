package com.pelvaro.client.module.vd.clipboard;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/** Polls the system clipboard and notifies the registered
    listeners when its text changes.
 */
public class ClipboardObserver extends Thread
{
    private static Vector listeners = new Vector();

    private static Clipboard systemClipboard;
    private static String lastText = null;
    private static String currentText = null;
    private static Transferable currentContents;
    private static final int POLL_INTERVAL_MS = 1000;

    private static volatile ClipboardObserver     observer = null;
    static final Object lock = new Object();

    static synchronized Clipboard getSystemClipboard()
    {
        if (systemClipboard == null)
        {
            try
            {
                systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            }
            catch(RuntimeException e)
            {
                // opening clipboard failed
            }
        }
        return systemClipboard;
    }

    private ClipboardObserver()
    {
        super("ClipboardObserver");
    }

    public static void addListener(ClipboardListener listener)
    {
        synchronized (listeners)
        {
            if (!listeners.contains(listener))
            {
                listeners.addElement(listener);
                listener.onClipboardChanged(new ClipboardEvent(systemClipboard, ClipboardEvent.ORIGIN_LOCAL));
            }
            if (observer == null || !observer.isAlive())
            {  
                observer = new ClipboardObserver();
                observer.start();
            }
        }
    }

    public static void removeListener(ClipboardListener listener)
    {
        synchronized (listeners)
        {
            listeners.removeElement(listener);
            if (listeners.isEmpty())
            {
                observer = null;
            }
        }
    }

    public final void run()
    {
        while (observer == this)
        {
            try
            {
                Thread.sleep(POLL_INTERVAL_MS);
            }
            catch (InterruptedException e)
            {
            }
            try
            {
               currentContents = systemClipboard.getContents(this);
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            catch (OutOfMemoryError e)
            {
            }
            if (currentContents != null)
            {
                String cstr = null;
                try
                {
                    synchronized(lock)
                    {
                        cstr = (String)currentContents.getTransferData(DataFlavor.stringFlavor);
                    }
                }
                catch (UnsupportedFlavorException e)
                {
                  // ignore and prevent bad clipboard data from
                  // propogating down.
                }
                catch (IOException e)
                {
                    // ignore and prevent bad clipboard data from
                    // failing propagation down.
                }
                catch (ClassCastException e)
                {
                  // ignore and prevent propagation due to errants in
                  // underlying OS handling of AWT DataFlavors
                }
                if (cstr != null)
                {
                    currentText = cstr;
                }
                else
                {
                    currentText = "";
                }
            }
            else
            {
                currentText = "";
            }

            if (!currentText.equals(lastText))
            {
                ClipboardEvent e = new ClipboardEvent(systemClipboard, ClipboardEvent.ORIGIN_LOCAL);
                synchronized (listeners)
                {
                    int count = listeners.size();
                    for (int i = 0; i < count; i++)
                    {
                        ClipboardListener listener = (ClipboardListener)listeners.elementAt(i);
                        listener.onClipboardChanged(e);
                    }
                }
                lastText = currentText;
            }
        }
    }
}
