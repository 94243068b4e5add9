/*
 * Hosts a session-host object inside an applet that can also run on its own. As a program, main
 * builds a frame, a stub from the arguments and the applet, then calls init and start the way a
 * browser would. setupApplet picks the host class from the SwingConnectionCenter parameter,
 * creates it by reflection and attaches it to this applet. If that fails, a localized warning is
 * shown and connector stays null, so start, the two status queries and destroy do nothing or
 * return false. start runs at most one ConnectionThread, and the help and close-page methods act
 * only inside a browser context.
 */
package com.pelvaro;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.SessionHost;
import com.pelvaro.client.Ui.LocaleListener;
import com.pelvaro.client.Ui.applet.ProxyApplet;
import com.pelvaro.client.Ui.application.ConfigStore;
import com.pelvaro.client.widgets.Dialogs;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class ConnectionCenter extends ProxyApplet implements ConfigurableItem, LocaleListener
{

    /**
     * Null until setupApplet creates a host, and null for good if that fails; volatile so the
     * status queries and getConnector see the value written by setupApplet whatever thread calls
     * them.
     */
    private volatile SessionHost connector;

    /**
     * Set by the first start that finds a host and never cleared, so repeated start calls launch
     * at most one ConnectionThread.
     */
    private volatile boolean started = false;

    private static final String HELP_DIR = "help/";

    public static void main(String args[])
    {
        // Platform detection runs first so every PlatformInfo check made during setup answers for
        // this machine.
        PlatformInfo.detectPlatform();

        Frame f = new Frame();
        ConnectionCenter applet = new ConnectionCenter();
        // Applet.getParameter and getAppletContext delegate to the stub, so when run this way the
        // parsed arguments serve as the page parameters.
        AppletStubImpl stub = new AppletStubImpl(ConfigStore.fromArgs(args));

        applet.setStub(stub);
        f.add(BorderLayout.CENTER, applet);

        int width = 640;
        int height = 480;

        for (int i = 0; i < args.length; i++)
        {
            String s = args[i];

            if ("width".equalsIgnoreCase(s))
            {
                try
                {
                    width = Integer.decode(s).intValue();
                }
                catch (NumberFormatException e)
                {
                }
            }
            else if ("height".equalsIgnoreCase(s))
            {
                try
                {
                    height = Integer.decode(s).intValue();
                }
                catch (NumberFormatException e)
                {
                }
            }
        }

        // Closing the frame deactivates the stub, stops and destroys the applet and exits the VM.
        f.addWindowListener(new ExitOnCloseListener(stub, applet));
        applet.init();
        f.pack();
        f.show();

        // The stub is marked active after init and show and just before start, the order the
        // applet lifecycle expects.
        stub.setActive(true);
        applet.start();
    }

    public ConnectionCenter()
    {
    }

    public void setupApplet()
    {
        super.setupApplet();

        try
        {
            // SwingConnectionCenter:on hosts the Swing centre (9.5's gui.conncenter.d) instead.
            String host = StringUtils.parseBoolean(getParameter("SwingConnectionCenter"), false)
                    ? "com.pelvaro.client.gui.conncenter.SessionCenter"
                    : "com.pelvaro.client.Ui.conncenter.ConnectionCenterController";
            // Any failure here, whether a missing class, one that cannot be instantiated or one
            // that is not a SessionHost, goes to the catch below and leaves connector null.
            connector = (SessionHost)(Class.forName(host).newInstance());
        }
        catch (Exception oops)
        {
            // Engine strings may not be loaded yet on this path, so the platform is detected and
            // the strings for the resolved locale are loaded before the title and message are
            // looked up.
            PlatformInfo.detectPlatform();
            LocaleManager.loadEngineStrings(LocaleManager.resolveLocale(null, this));

            final String TITLE = LocaleManager.engineStrings.getString(
                    "ERROR");
            final String msg =
                    LocaleManager.engineStrings.getString(
                    "ENG_CONNECTION_CENTER_NOT_FOUND");

            Dialogs.showWarning(StringUtils.getParentFrame(this), TITLE, msg);
        }

        // Only a host that was created is attached; after the warning the applet runs without one.
        if (connector != null)
        {
            connector.attach(this);
        }
    }

    public void start()
    {
        // Without a host there is nothing to connect, and started stays false.
        if (connector == null)
        {
            return;
        }
        if (started)
        {
            return;
        }

        started = true;

        // The connection work runs on its own thread so start returns to its caller at once.
        Thread t = new ConnectionThread(this);

        try
        {
            // Any Throwable from starting the thread is printed and not rethrown; started is
            // already true at this point.
            t.start();
        } catch (Throwable x)
        {
            x.printStackTrace();
        }
    }

    public boolean isConnected()
    {
        // The volatile field is read once into a local so the null check and the call below use
        // the same object.
        SessionHost c = connector;
        if (c == null)
        {
            return false;
        }

        return c.isTransitioning();

    }

    public boolean hasLoggedOnSession()
    {
        SessionHost c = connector;

        if (c == null)
        {
            return false;
        }

        // True only when a host exists and reports a fully connected session.
        return c.isFullyConnected();
    }

    public void destroy()
    {
        // The host is stopped before the applet's own teardown runs.
        if (connector != null)
        {
            connector.stop();
        }

        super.destroy();
    }

    public void localeChanged(String docName, Locale locale)
    {
        AppletContext ac = getAppletContext();

        // No help window is opened when there is no context or when running in the standalone
        // context.
        if (ac == null || ac instanceof StandaloneAppletContext)
        {
            return;
        }
        URL codeBase = getCodeBase();
        String language =
                LocaleManager.normalizeLanguage(locale.getLanguage());

        try
        {
            // Resolved under the code base as help/<language>/<docName>; for example, a normalized
            // language of en and docName index.html give help/en/index.html.
            URL url = new URL(codeBase, HELP_DIR + language + "/" + docName);

            // show the document in a separate window
            if (!PlatformInfo.isMacOsAndClient())
            {
                ac.showDocument(url, "ICAClientHelp");
            }
        }
        catch (MalformedURLException x)
        {
            final String TITLE = LocaleManager.engineStrings.getString(
                    "ERROR");
            // The message is a fixed literal, not a localized string; only the title comes from
            // the engine strings.
            final String HELP_URL_ERROR = "***Error in help URL***";
            Dialogs.showWarning(StringUtils.getParentFrame(this), TITLE,
                    HELP_URL_ERROR);
        }
    }

    public void closePage()
    {
        AppletContext ac = getAppletContext();

        if (ac == null || ac instanceof StandaloneAppletContext)
        {
            return;
        }

        // When PlatformInfo.isMacOsAndClient is true the current page is left as it is.
        if (PlatformInfo.isMacOsAndClient())
        {
            return;
        }

        URL codeBase = getCodeBase();

        // show the close page in this window
        try
        {
            // close.html is resolved against the code base and, since no target is given, replaces
            // the current page; a malformed URL is ignored and the page stays.
            URL blankPage = new URL(codeBase, "close.html");
            ac.showDocument(blankPage);
        }
        catch (MalformedURLException x)
        {
        }
    }

    /**
     * Gives other classes in this package the current host, which may be null.
     */
    static SessionHost getConnector(ConnectionCenter center)
    {
        return center.connector;
    }

}
