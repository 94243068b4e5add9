package com.pelvaro;

import com.pelvaro.client.Ui.SizeListener;

import java.awt.Dimension;

/**
 * The resize event handler class, providing a component
 * specific size listener.
 *
 */
class ResizeHandler implements SizeListener {
    // The JICA component this resize handler is linked too
    private final JICA jica;

    /**
     * Construct the resize handler
     */
    ResizeHandler(JICA jica) {
        this.jica = jica;
    }

    /**
     * Respond to the resize of this component
     *
     * @param size the new size of this component
     */
    public void resize(Dimension size) {
        // The display mode is recalculated on every resize, even while the component is hidden.
        JICA.updateDisplayModeOf(jica);
        if (jica.isShowing()) {
            // Layout is only redone while the component is on screen, avoiding work for a hidden
            // component.
            jica.validate();
        }
    }
}
