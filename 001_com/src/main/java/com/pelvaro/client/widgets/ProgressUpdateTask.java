/*
 * Sets the dialog's time label to one integer and repaints it; the value is fixed at construction,
 * so each update needs a new task.
 */
package com.pelvaro.client.widgets;

class ProgressUpdateTask implements Runnable {
    private final int value;
    private final ReconnectFrame dialog;

    ProgressUpdateTask(final ReconnectFrame dialog, final int value) {
        super();
        this.dialog = dialog;
        this.value = value;
}

    public void run()
    {
      dialog.getTimeLabel().setText(Integer.toString(value));
        dialog.getTimeLabel().repaint();
}
}
