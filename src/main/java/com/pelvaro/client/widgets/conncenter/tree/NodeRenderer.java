/*
 * Configures a component for a value and its state flags, then returns it for painting.
 */
package com.pelvaro.client.widgets.conncenter.tree;

import java.awt.Component;

public interface NodeRenderer
{
    void render(Object value, boolean selected, boolean active, boolean focused);

    Component getComponent();
}
