package com.pelvaro.client.Ui.application;

import com.pelvaro.client.Ui.CanvasHost;
import com.pelvaro.client.Ui.Paintable;
import com.pelvaro.client.Ui.CloseConfirmListener;
import com.pelvaro.client.Ui.IcaCanvas;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Locale;

/**
 * The application container for AWT components.
 * 
 */
public final class IcaFrame
        extends Frame
        implements CanvasHost, WindowListener
{
    //
    //  Constants.
    //
    private static final String LOG_PREFIX = "ICAFrame>           ";
    /**
     * Each new frame is placed 20 pixels right and roughly 20 down from the last one.
     */
    private static final int CASCADE_OFFSET = 20;

    //
    //  Static data members.
    //

    /**
     * Window cascade positioning. Track the last window that was created and increment relative to it.
     */
    private static int nextX;
    private static int nextY;

    // The canvas that fills the frame.
    private IcaCanvas canvas;

    // A CloseConfirmListener object has a closeConfirm() callback
    // that gets called in the Frame subclass' windowClosing() method.
    private CloseConfirmListener closeHandler;


    /**
     * Create a new IcaFrame that will be used as the Container for the main pane.
     * 
     * @param title The desired name of the window.
     * @param width Desired width of Client Window                         
     * @param height Desired height of Client Window                        
     */
    public IcaFrame(String title, int width, int height)
    {
        // Create a Frame.
        super();
        // Set the title of the frame.
        setTitle(title);

        // The user should not be able to resize the window.
        setResizable(false);

        // Create the canvas with the requested size.
        canvas = new IcaCanvas(width, height);

        // Add the canvas to the Center region of the application frame.
        this.add("Center", this.canvas);

        // Now we can calculate the best window size from inside itself.
        this.pack();

        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frmSize = this.getSize();

        // The nextX and nextY fields have a value of zero if no window
        // position has been chosen yet.

        // Save the original value of nextX.
        int ox = IcaFrame.nextX;

        // If both x-y coordinates are zero, they have to be centered.
        if (IcaFrame.nextX == 0 && IcaFrame.nextY == 0)
        {
            // The first frame is centered on the screen, and its corner becomes the start of the
            // cascade.
            Point ptTopLeft = centerWindow(dim.width / 2, dim.height / 2, frmSize);

            IcaFrame.nextX = ptTopLeft.x;
            IcaFrame.nextY = ptTopLeft.y;
        }
        else
        {
            // No centering necessary.
            this.setLocation(IcaFrame.nextX, IcaFrame.nextY);
        }

        // Any additional windows will appear cascaded a little from this one
        // but if they would force off the right edge of the screen,
        // we move them back to the top-left.
        if (ox + IcaFrame.CASCADE_OFFSET > (dim.width - frmSize.width))
        {
            IcaFrame.nextX = 0;
            // nextY is set to 1, not 0, so the next frame is not taken as the first one and
            // centered again.
            IcaFrame.nextY = 1;
        }
        else
        {
            IcaFrame.nextX += IcaFrame.CASCADE_OFFSET;
            // The y step is rounded down to a multiple of 10; 37 plus 20 is 57, which becomes 50.
            IcaFrame.nextY = ((IcaFrame.nextY + IcaFrame.CASCADE_OFFSET) / 10) * 10;
        }

        this.addWindowListener(this);
    }


    public void setLocale(Locale loc)
    {
        super.setLocale(loc);

        // The canvas is null after release().
        if (this.canvas != null)
        {
            this.canvas.setLocale(loc);
        }
    }

    //
    //  Interface methods
    //

    /**
     * Paints without erasing the background first.
     * 
     * @param g
     */
    public final void update(Graphics g)
    {
        // Calling paint directly skips the background clear that the default update does, which
        // avoids flicker.
        this.paint(g);
    }


    /**
     * For the WindowListener interface.
     * 
     * @param event
     */
    public void windowActivated(WindowEvent event)
    {
        ;
    }


    /**
     * For the WindowListener interface.
     * 
     * @param event
     */
    public void windowClosed(WindowEvent event)
    {
        ;
    }


    /**
     * For the WindowListener interface.
     * 
     * @param event The WindowEvent that carries the pointer
     */
    public void windowClosing(WindowEvent event)
    {
        // Ask the close handler to confirm closing this window.
        this.closeHandler.closeConfirm();
    }


    /**
     * For the WindowListener interface.
     * 
     * @param event
     */
    public void windowDeactivated(WindowEvent event)
    {
        ;
    }


    /**
     * For the WindowListener interface.
     * 
     * @param event
     */
    public void windowDeiconified(WindowEvent event)
    {
    }


    /**
     * For the WindowListener interface.
     * 
     * @param event
     */
    public void windowIconified(WindowEvent event)
    {
        ;
    }


    /**
     * For the WindowListener interface.
     * 
     * @param event
     */
    public void windowOpened(WindowEvent event)
    {
        ;
    }


    public void addKeyListener(KeyListener l)
    {
        // Listeners go to the canvas, because the canvas fills the frame and receives the input
        // events.
        canvas.addKeyListener(l);
    }


    public void addMouseListener(MouseListener l)
    {
        canvas.addMouseListener(l);
    }


    public void addFocusListener(FocusListener l)
    {
        canvas.addFocusListener(l);
    }

    //
    //  Abstract superclass methods
    //

    public final void setCanvasSource(Paintable src)
    {
        canvas.setCanvasSource(src);
    }


    /**
     * Provide a reference to the CloseConfirmListener so the frame can disconnect if the close icon is selected.
     * 
     * @param handler The source of the close confirm callback
     */
    public final void setCloseHandler(CloseConfirmListener handler)
    {
        this.closeHandler = handler;
    }


    /**
     * Returns the size reported by the canvas.
     * 
     * @return The canvas size
     */
    public final Dimension getPreferredSize2()
    {
        return canvas.getCanvasSize();
    }


    /**
     * Returns the screen size without the frame insets, limited by the
     * size reported by the canvas.
     * 
     * @return The largest usable client size
     */
    public final Dimension getMinimumSize2()
    {
        Dimension scrnSize = this.getToolkit().getScreenSize();

        // Remove the insets of a temporary frame.
        Frame whacker = new Frame();
        // A throwaway frame is given a peer so its decoration insets can be read; the peer is
        // removed right after.
        whacker.addNotify();
        Insets insets = whacker.getInsets();
        whacker.removeNotify();
        // All of these calls just lower the width and height.
        scrnSize.width -= insets.left + insets.right;
        scrnSize.height -= insets.top + insets.bottom;

        Dimension canvasMin = canvas.getMinimumSize2();
        // The usable size is also capped by the canvas minimum; with a 1280-wide screen, 8-pixel
        // side insets and a 1024-wide canvas minimum, the width is 1024.
        if (canvasMin != null)
        {
            scrnSize.width = Math.min(scrnSize.width, canvasMin.width);
            scrnSize.height = Math.min(scrnSize.height, canvasMin.height);
        }

        return scrnSize;
    }


    /**
     * Returns the maximum size reported by the canvas.
     * 
     * @return The maximum size a window must be
     */
    public final Dimension getMaximumSize2()
    {
        return (canvas.getMaximumSize2());
    }


    /**
     * Set the size of the client area.  The size is limited to the
     * largest usable client size.
     * 
     * @param width
     * @param height
     */
    public final void setSize2(int width, int height)
    {
        // If we're currently being shown, we need to know the XY-position so we can keep
        // the window centered on the same point.
        Point loc = null;
        boolean showing = false;
        // The on-screen location can only be read while showing, so a hidden frame is resized
        // without recentering.
        if (this.isShowing() == true)
        {
            loc = this.getLocationOnScreen();
            showing = true;
        }

        Dimension currentSize = this.getSize();

        // Correct the window bounds.
        Dimension minSize = this.getMinimumSize2();
        width = Math.min(width, minSize.width);
        height = Math.min(height, minSize.height);

        // Resize the canvas, then pack the frame around it.
        canvas.setSize2(width, height);

        // The frame is made resizable for the pack, since pack may not change the size of a
        // non-resizable frame, then locked again.
        this.setResizable(true);
        this.pack();
        this.setResizable(false);

        if (showing == true)
        {
            // Pass the center of the old window position to determine the new origin.
            this.centerWindow(loc.x + currentSize.width / 2, loc.y + currentSize.height / 2, this.getSize());
        }
    }


    public Graphics getGraphics2()
    {
        if (this.isShowing() == false)
        {
            // Drawing requires a shown frame, so it is shown first.
            this.show();
        }

        return (canvas.getGraphicsContext());
    }


    /**
     * Show the frame and request focus for the canvas.
     */
    public void show()
    {
        super.show();
        canvas.requestFocus();
    }


    /**
     * Change the shape of the cursor.
     * 
     * @param csrType The shape/id of the new cursor type
     */
    public void setCursorType(int csrType)
    {
        this.setCursor(new Cursor(csrType));
    }


    /**
     * Releases the canvas and the listeners.
     */
    public void release()
    {
        canvas.reset();
        // After release the canvas is null; only setLocale checks for it, so the other canvas
        // methods must not be called again.
        canvas = null;

        this.removeWindowListener(this);
        this.closeHandler = null;
    }

    //
    //  Private methods
    //

    private Point centerWindow(int centerX, int centerY, Dimension frmSize)
    {
        // These are the coordinates of the top-left corner of the window.
        int posX = centerX - (frmSize.width / 2);
        int posY = centerY - (frmSize.height / 2);

        // Verify that the window will stay open on the screen
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

        // shift left
        if (posX + frmSize.width > dim.width)
        {
            posX = dim.width - frmSize.width;
        }

        // shift up
        if (posY + frmSize.height > dim.height)
        {
            posY = dim.height - frmSize.height;
        }

        // shift right
        if (posX < 0)
        {
            posX = 0;
        }

        // shift down
        if (posY < 0)
        {
            posY = 0;
        }


        this.setLocation(posX, posY);

        return (new Point(posX, posY));
    }

}
