package com.pelvaro.client.session;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;
import com.pelvaro.client.session.ui.Surface;

/**
 * Broadcasts graphics operations to multiple <code>Surface</code>s. 
 */
class RenderTargetBroadcaster extends Vector implements Surface
{
    /**
     * Passed on to every copy made by copy().
     */
    private final Session session;

    /**
     * Creates a <code>RenderTargetBroadcaster</code> for the specified
     * <code>Session</code>.
     * 
     * @param session the <code>Session</code> for which to create this
     * <code>RenderTargetBroadcaster</code>.
     */
    public RenderTargetBroadcaster(Session session)
    {
        // Starts empty; surfaces are added through the inherited Vector methods.
        this.session = session;
    }

    /**
     * Creates a <code>RenderTargetBroadcaster</code> for the specified
     * <code>Session</code>, which is filled with copies of the <code>Surface</code>s
     * contained in the specified <code>Enumeration</code>.
     * 
     * @param session the <code>Session</code> for which to create this
     * <code>RenderTargetBroadcaster</code>.
     * @param surfaces the <code>Enumeration</code> from which to take the
     * <code>Surface</code>s which wil be added to this new
     * <code>RenderTargetBroadcaster</code>.
     * @see Enumeration
     */
    private RenderTargetBroadcaster(Session session, Enumeration surfaces)
    {
        // Each surface is copied, so the new broadcaster does not share surfaces with the one it
        // came from.
        this.session = session;
        while (surfaces.hasMoreElements())
        {
            addElement(((Surface)surfaces.nextElement()).copy());
        }
    }

    /**
     * @see com.pelvaro.client.session.ui.Surface#copy()
     */
    public Surface copy()
    {
        // The result is a new broadcaster holding a copy of every current surface.
        Enumeration e = elements();
        return new RenderTargetBroadcaster(session, e);
    }

    /**
     * @see com.pelvaro.client.session.ui.Surface#drawImage(java.awt.Image, int, int)
     */
    public void drawImage(Image image, int x, int y)
    {
        // Every graphics call below is repeated on each surface in insertion order; with no
        // surfaces it does nothing.
        Enumeration e = elements();
        while (e.hasMoreElements())
        {
            ((Surface)e.nextElement()).drawImage(image, x, y);
        }
    }

    /**
     * @see com.pelvaro.client.session.ui.Surface#setColor(java.awt.Color)
     */
    public void setColor(Color color)
    {
        Enumeration e = elements();
        while (e.hasMoreElements())
        {
            ((Surface)e.nextElement()).setColor(color);
        }
    }

    /**
     * @see com.pelvaro.client.session.ui.Surface#fillRect(int, int, int, int)
     */
    public void fillRect(int x, int y, int width, int height)
    {
        Enumeration e = elements();
        while (e.hasMoreElements())
        {
            ((Surface)e.nextElement()).fillRect(x, y, width, height);
        }
    }

    /**
     * @see com.pelvaro.client.session.ui.Surface#clearRect(int, int, int, int)
     */
    public void clearRect(int x, int y, int width, int height)
    {
        Enumeration e = elements();
        while (e.hasMoreElements())
        {
            ((Surface)e.nextElement()).clearRect(x, y, width, height);
        }
    }

    /**
     * @see com.pelvaro.client.session.ui.Surface#copyArea(int, int, int, int, int, int)
     */
    public void copyArea(int x, int y, int width, int height, int dx, int dy)
    {
        Enumeration e = elements();
        while (e.hasMoreElements())
        {
            ((Surface)e.nextElement()).copyArea(x, y, width, height, dx, dy);
        }
    }

    /**
     * @see com.pelvaro.client.session.ui.Surface#scrollRect(int, int, int, int)
     */
    public void scrollRect(int x, int y, int width, int height)
    {
        Enumeration e = elements();
        while (e.hasMoreElements())
        {
            ((Surface)e.nextElement()).scrollRect(x, y, width, height);
        }
    }

    /**
     * @see com.pelvaro.client.session.ui.Surface#flush()
     */
    public void flush()
    {
        // Each surface is flushed separately, in insertion order.
        Enumeration e = elements();
        while (e.hasMoreElements())
        {
            ((Surface)e.nextElement()).flush();
        }
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.session.ui.Surface#setCursor(java.awt.Cursor)
     */
    public void setCursor(Cursor cursor)
    {
        // Each surface in the list receives the same cursor.
        Enumeration e = elements();
        while (e.hasMoreElements()) {
            ((Surface)e.nextElement()).setCursor(cursor);
        }
    }
    public void drawRect(int x, int y, int width, int height)
    {
        Enumeration e = elements();
        while (e.hasMoreElements()) {
            ((Surface)e.nextElement()).drawRect(x, y, width, height);
        }
    }

    public void setClip(int x, int y, int width, int height)
    {
        Enumeration e = elements();
        while (e.hasMoreElements()) {
            ((Surface)e.nextElement()).setClip(x, y, width, height);
        }
    }

    public void dispose()
    {
        Enumeration e = elements();
        while (e.hasMoreElements()) {
            ((Surface)e.nextElement()).dispose();
        }
    }
}
