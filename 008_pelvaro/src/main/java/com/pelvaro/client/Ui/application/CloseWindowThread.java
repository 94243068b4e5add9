package com.pelvaro.client.Ui.application;

// A thread to clean up an ApplicationWindow instance.
//
class CloseWindowThread extends Thread {

    private final ApplicationWindow owner;

    // Constructor. Provided description allows easy identification when
    // debugging. The window referenced by windowToClose is the one that
    // will be cleaned up.
    //
    CloseWindowThread (ApplicationWindow windowToClose, String description) {
        super(description);
        owner = windowToClose;
    }

    // Performs the window cleanup operation. This is done asynchronously
    // such that the caller does not end up waiting on GUI resources
    // to be freed.
    //
    public void run() {
        owner.setVisible(false);
        owner.dispose();
        // The display is read after dispose(). If display is already null, for example because
        // refresh() ran twice, this line throws.
        ApplicationWindow.getDisplay(owner).releaseResources();
        ApplicationWindow.setDisplay(owner,null);
    }
}
