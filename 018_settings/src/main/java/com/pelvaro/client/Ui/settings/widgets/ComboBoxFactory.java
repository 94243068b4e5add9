/*
 * Builds a ComboBox, choosing ComboWidget or ListWidget by Environment.useComboWidget().
 */
package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.Environment;

public class ComboBoxFactory {
    private ComboBoxFactory() {
    }

    public static ComboBox create() {
        return Environment.useComboWidget() ? new ComboWidget() : new ListWidget();
    }
}
