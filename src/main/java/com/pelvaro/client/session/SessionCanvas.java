package com.pelvaro.client.session;

import com.pelvaro.client.session.ui.Surface;

import java.awt.Dimension;

/**
 * The component that shows a session, as the session sees it.
 */
public interface SessionCanvas
{
    /** The display state the session starts in (see SessionEvent). */
    public int getInitialState();

    public Dimension getBaseSize();

    public Dimension getMaxSize();

    public Dimension getPreferredSize();

    /** The surface the session draws on. */
    public Surface getGraphicsUi();
}
