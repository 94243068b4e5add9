/*
 * Runs a connection-center applet whose real behaviour lives in a CenterDelegate loaded by class
 * name at runtime. init checks the Java version through PlatformInfo and, below 1.4 or when
 * loading fails, shows a localized error and stops with the delegate left null. Otherwise it runs
 * the base applet's init and attaches this applet to the delegate. start, isConnected,
 * hasLoggedOnSession, destroy and stopSession forward to the delegate and do nothing, or report
 * false, while it is null. main hosts the applet in an AWT Frame through a FrameAppletStub,
 * calling init, pack, show, setActive and start in that order.
 */
package com.pelvaro;

import com.pelvaro.client.ClientEnvironment;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.gui.CenterDelegate;
import com.pelvaro.client.gui.applet.AppletHost;
import com.pelvaro.client.gui.applet.BaseApplet;
import com.pelvaro.client.gui.application.ApplicationArguments;

import java.applet.AppletContext;
import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

/**
 * Connection Center applet. It sub-classes {@link BaseApplet} and delegates
 * to <code>centerImpl</code>, an implementation loaded at runtime that
 * provides the actual functionality.
 */
public class ConnectionCenter extends BaseApplet {

    /**
     * Non-null only after init has loaded the delegate; every forwarding method checks for null
     * first, so a failed init leaves the applet inert.
     */
    private volatile CenterDelegate centerImpl;

    /**
     * Keeps a second start call from launching another CenterStartThread.
     */
    private volatile boolean started = false;

    public static void main(final String[] args) {

        Frame frame = new Frame();
        final ConnectionCenter center = new ConnectionCenter();

        // The stub is built from the parsed command-line arguments and stands in for a browser's
        // applet stub and context.
        final FrameAppletStub stub = new FrameAppletStub(ApplicationArguments.parse(args));

        center.setStub(stub);
        frame.add("Center", center);

        int width = 640;
        int height = 480;

        // We accept some parameters
        for (int i = 0; i < args.length; i++) {
            String name = args[i];
            if ("width".equalsIgnoreCase(name)) {
                String value = args[i];
                try {
                    width = Integer.decode(value).intValue();
                } catch( NumberFormatException e ) {
                    // ignore
                }
            } else if ("height".equalsIgnoreCase(name)) {
                String value = args[i];
                try {
                    height = Integer.decode(value).intValue();
                } catch( NumberFormatException e ) {
                    // ignore
                }
            }
        }

        frame.addWindowListener(new CenterWindowListener(stub, center));

        // init runs before pack so that components added during init are part of the frame's
        // layout, and the stub is activated before start.
        center.init();
        frame.pack();
        frame.setVisible(true);
        stub.setActive(true);
        center.start();
    }

    public void init() {

        PlatformInfo.detectPlatform();
        if (!PlatformInfo.isJava14OrLater()) {
            ClientEnvironment.setHost(new AppletHost(this));
            ClientEnvironment.loadResources();
            // The host and resources are set up here so the error title and message can be looked
            // up.
            String title = ClientEnvironment.resources.getString("ERROR"); //$NON-NLS-1$
            // The detected Java version string is passed as the single format argument.
            String errorMessage = MessageFormat.format(ClientEnvironment.resources.getString("ENG_INADEQUATE_PLATFORM"), //$NON-NLS-1$
                    new Object[] {
                        PlatformInfo.getJavaVersion()
                    });
            BaseApplet.showError(this.getContentPane(), title, errorMessage);
            return;
        } else {

            try {
                // Any failure to find, construct or cast the class ends up in the catch below,
                // which returns with centerImpl still null.
                this.centerImpl = (CenterDelegate) Class.forName("com.pelvaro.client.gui.conncenter.d").newInstance(); //$NON-NLS-1$
            } catch( Exception e ) {
                e.printStackTrace();

                ClientEnvironment.setHost(new AppletHost(this));
                ClientEnvironment.loadResources();
                String title = ClientEnvironment.resources.getString("ERROR");

                JOptionPane.showMessageDialog(this,
                        ClientEnvironment.resources.getString("ENG_CONNECTION_CENTER_NOT_FOUND"), title,
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Runs only after the delegate has loaded, and before attach, so the delegate is
            // handed an applet whose base initialization is complete.
            super.init();

            if (this.centerImpl != null) {
                this.centerImpl.attach(this);
            }
        }
    }

    /**
     * Starts the connection center thread once. Does nothing if init failed.
     */
    public void start() {

        if (this.centerImpl == null) {
            // init failed, nothing to start
            return;
        }

        if (this.started) {
            return;
        }
        // Set before the thread starts, so even if starting the thread throws, later calls do
        // nothing.
        this.started = true;
        Thread thread = new CenterStartThread(this);
        try {
            thread.start();
        } catch( Throwable t ) {

            t.printStackTrace();
        }
    }

    /**
     * Returns whether the implementation reports a connection.
     * @return <code>true</code> for existing connections
     */
    public boolean isConnected() {

        // Reads the volatile field once, so the null check and the call use the same reference.
        CenterDelegate impl = this.centerImpl;
        if (impl == null) {
            return false;
        }

        return impl.isConnected();
    }

    /**
     * Returns whether the implementation reports a logged on session.
     * @return <code>true</code> if a session is logged on
     */
    public boolean hasLoggedOnSession() {
        CenterDelegate impl = this.centerImpl;
        if (impl == null) {
            return false;
        }
        return impl.hasLoggedOnSession();
    }

    public void destroy() {
        // The delegate is torn down before the base applet's own destroy.
        if (this.centerImpl != null) {
            this.centerImpl.destroy();
        }
        super.destroy();
    }

    /**
     * Shows close.html when running inside a browser.
     */
    public void closeDocument() {

        AppletContext context = this.getAppletContext();
        // Only a non-null context that is not a FrameAppletContext is redirected; the frame-hosted
        // case is skipped.
        if (context != null && !(context instanceof FrameAppletContext)) {
            // Returns without redirecting when isMacOsNativeJvm is true: Mac OS X before 10.3 in
            // the Java Plug-in without the Netscape OJI plugin.
            if (PlatformInfo.isMacOsNativeJvm()) {
                return;
            }

            // Redirect to close.html.

            URL codeBase = this.getCodeBase();
            URL page = null;
            try {
                // Resolved relative to the code base, so a code base ending in /app/ gives
                // /app/close.html.
                page = new URL(codeBase, "close.html"); //$NON-NLS-1$
            } catch( MalformedURLException e ) {
                // Can't redirect if the URL is bogus.
                return;
            }

            context.showDocument(page);
        }
    }

    /**
     * Does nothing when init failed and no delegate exists.
     */
    protected void stopSession() {
        if (this.centerImpl != null) {
            this.centerImpl.stopSession();
        }
    }

    /**
     * Gives helper classes in this package access to the implementation.
     */
    static CenterDelegate getCenterImpl(ConnectionCenter center) {
        // Returns the field directly; callers get null if init did not load the delegate.
        return center.centerImpl;
    }
}
