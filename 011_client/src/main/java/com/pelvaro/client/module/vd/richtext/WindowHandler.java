/*
 * Handles channels of type 6 by driving a DraggableWindow of its own. The constructor shows the
 * window, key presses edit its text, pointer moves and repaint messages refresh it, and stop hides
 * and disposes it. Showing and hiding go through ShowWindowTask and HideWindowTask with
 * EventQueue.invokeAndWait, so each call waits until the AWT event thread has finished the work.
 * Activation and deactivation of the window are reported to the TWI driver held by
 * ZLVirtualDriver.
 */
package com.pelvaro.client.module.vd.richtext;

import com.pelvaro.client.ClientPlatform;
import com.pelvaro.client.module.vd.zlfont.FontRenderer;
import com.pelvaro.client.util.ByteArrayUtil;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;

class WindowHandler extends ChannelHandler implements WindowListener
{
    private int windowWidth;
    private int windowHeight;
    private boolean resizable;
    private final DraggableWindow window;

    boolean ready;
    ZLVirtualDriver driver2;

    WindowHandler
        (
            ZLVirtualDriver zlvirtualdriver,
            int i
        )
    {
        super(zlvirtualdriver, i);
        resizable = true;
        ready = false;
        driver2 = zlvirtualdriver;
        // The window is built and shown before ZLVirtualDriver checks the header flags, so a
        // handler that is then rejected still opens its window until stop hides it.
        window = new DraggableWindow(this, 4, 50);
        window.addWindowListener(this);
        try
        {
            // invokeAndWait blocks until the task has run and throws an Error when called on the
            // event thread itself, so the handler must be created off that thread. An interrupt or
            // a failure inside the task is ignored, and the constructor returns anyway.
            EventQueue.invokeAndWait(new ShowWindowTask(this));
        }
        catch (InterruptedException _ex) { }
        catch (InvocationTargetException _ex) { }
    }

    /**
     * After the 20-byte base header come the window width and height, four ints that are read and
     * discarded, and a one-byte resizable flag where any nonzero value means true. Starting at
     * offset 4, the width sits at 24, the height at 28 and the flag at 48.
     */
    int readHeader(byte data[], int offset)
    {
        offset = super.readHeader(data, offset);
        windowWidth = ByteArrayUtil.readInt(data, offset);
        offset += 4;
        windowHeight = ByteArrayUtil.readInt(data, offset);
        offset += 4;
        ByteArrayUtil.readInt(data, offset);
        offset += 4;
        ByteArrayUtil.readInt(data, offset);
        offset += 4;
        ByteArrayUtil.readInt(data, offset);
        offset += 4;
        ByteArrayUtil.readInt(data, offset);
        offset += 4;
        resizable = data[offset] != 0;
        return offset;
    }

    void stop()
    {
        // The base class clears running first; the method then waits on the event thread until the
        // window is hidden and disposed.
        super.stop();
        try
        {
            EventQueue.invokeAndWait(new HideWindowTask(this));
        }
        catch (InterruptedException _ex) { }
        catch (InvocationTargetException _ex) { }
    }

    boolean handleData(byte data[], int offset)
    {
        // The first byte is a sub-command and is consumed before the payload offset is passed on.
        // Value 1 refreshes the window, value 2 is accepted but does nothing, and any other value
        // returns false with nothing done.
        switch (data[offset++])
        {
        case 1: // '\001'
            onRepaint(data, offset);
            break;

        case 2: // '\002'
            onClear(data, offset);
            break;

        default:
            return false;
        }
        return true;
    }

    void onRepaint(byte data[], int offset)
    {
        window.refresh();
    }

    void onClear(byte data[], int offset)
    {
    }

    void handleChar(int i, char c, int j)
    {
    }

    void handleCommand(int i)
    {
    }

    /**
     * The modifier bits are 1 for shift, 2 for ctrl and 4 for alt. The branch tests the original
     * keyChar, so masking only changes what gets inserted: with masking on, typing 'a' inserts '*'
     * and backspace still deletes. Ctrl chooses word deletion and is passed along with shift to
     * the cursor moves; key codes other than the four listed are dropped.
     */
    synchronized void handleKey(int modifiers, int keyCode, char keyChar, int keyLocation)
    {
        boolean shift = false;
        boolean ctrl = false;
        boolean alt = false;
        shift = (modifiers & 1) != 0;
        ctrl = (modifiers & 2) != 0;
        alt = (modifiers & 4) != 0;
        char c = keyChar;
        // masked input shows every character as '*'
        if ((originX & 1) != 0)
            c = '*';
        window.refresh();
        if (!ClientPlatform.isSpecialChar(keyChar) && !Character.isISOControl(keyChar))
            window.insertChar(c);
        else
            switch (keyCode)
            {
            case 39: // right arrow
                window.moveRight(ctrl, shift);
                break;

            case 37: // left arrow
                window.moveLeft(ctrl, shift);
                break;

            case 8: // backspace
                if (ctrl)
                    window.deleteWordBackward();
                else
                    window.deleteCharBackward();
                break;

            case 127: // delete
                if (ctrl)
                    window.deleteWordForward();
                else
                    window.deleteCharForward();
                break;
            }
    }

    public void onPointer(Point point)
    {
        super.onPointer(point);
        window.refresh();
    }

    void setFont(FontRenderer fontrenderer)
    {
    }

    public void onFontLoaded(FontRenderer fontrenderer)
    {
    }

    public void windowActivated(WindowEvent windowevent)
    {
        driver2.twiDriver.notifyWindowActivated();
    }

    public void windowDeactivated(WindowEvent windowevent)
    {
        // Deactivates the window's own state first and then tells the TWI driver; activation only
        // notifies the driver.
        window.deactivate();
        driver2.twiDriver.notifyWindowDeactivated();
    }

    public void windowClosed(WindowEvent windowevent)
    {
    }

    public void windowClosing(WindowEvent windowevent)
    {
    }

    public void windowDeiconified(WindowEvent windowevent)
    {
    }

    public void windowIconified(WindowEvent windowevent)
    {
    }

    public void windowOpened(WindowEvent windowevent)
    {
    }

    static DraggableWindow getWindow(WindowHandler windowhandler)
    {
        return windowhandler.window;
    }
}
