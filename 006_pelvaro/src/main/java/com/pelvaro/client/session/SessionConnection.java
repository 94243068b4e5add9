/*
 * Bundles one session's UI adapters, exposed as public final fields, with proxy dialog support and
 * a cancelable connecting window. getWidget returns the override window when one is set. Otherwise
 * it creates the connecting frame on the first call and reuses it afterwards. Cancelling goes
 * through the static cancelFrom, which dismisses only that lazily created frame.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.IcaClientSettingKeys;
import com.pelvaro.client.Ui.DisplayArea;
import com.pelvaro.client.Ui.StatusLogger;
import com.pelvaro.client.Ui.UiCallbacks;
import com.pelvaro.client.Ui.UiNotifier;
import com.pelvaro.client.io.net.ip.ProxyDialogs;
import com.pelvaro.client.widgets.CancelableFrame;
import com.pelvaro.client.widgets.CancelableWindow;

import java.awt.Component;
import java.text.MessageFormat;

/** Display-side adapters and the connecting widget of a session */
public final class SessionConnection implements IcaClientSettingKeys {
    /** Name of our session */
    private final String sessionName;
    /** GUI adapter */
    public final UiNotifier uiNotifier;
    /** GUI display subsystem adapter */
    public final DisplayArea uiAdapter;
    /** GUI status logging adapter */
    public final StatusLogger uiView;
    /** GUI canvas */
    public final Component canvas;
    /** GUI callbacks */
    public final UiCallbacks uiCallbacks;
    /** Lazily created connecting widget, and an optional widget used instead of it */
    private CancelableWindow connectingWidget, overrideWidget;
    /** Proxy dialog support, created from the display area */
    private final ProxyDialogs ipResolver;

    public SessionConnection(final String sessionName,
                             final DisplayArea uiAdapter,
                             final UiNotifier uiNotifier,
                             final StatusLogger uiView,
                             final Component canvas,
                             final UiCallbacks uiCallbacks) {
        this.sessionName = sessionName;
        this.uiAdapter = uiAdapter;
        this.uiNotifier = uiNotifier;
        this.uiView = uiView;
        this.canvas = canvas;
        this.uiCallbacks = uiCallbacks;
        ipResolver = new ProxyDialogs(uiAdapter);
    }

    public ProxyDialogs getIpResolver() {
        return ipResolver;
    }

    /**
     * The override wins whenever it is non-null, and setWidget(null) brings back the lazily built
     * frame. The frame is created at most once, on the first call made without an override, and
     * without synchronization.
     */
    public CancelableWindow getWidget() {
        if(null != overrideWidget)
            return overrideWidget;
        if(null == connectingWidget)
            connectingWidget = createConnectingWidget(sessionName);
        return connectingWidget;
    }

    public void setWidget(final CancelableWindow cancelableWindow) {
        overrideWidget = cancelableWindow;
    }

    /**
     * Dismisses connectingWidget itself, so getWidget must already have created it. An override
     * window is not dismissed by this call.
     */
    private void cancelConnect() {
        connectingWidget.dismiss();
    }

    private CancelableWindow createConnectingWidget(final String sessionName) {
        final CancelListener cancelListener = new CancelListener(this);
        // ENG_CONNECTING_TO is read from the resource bundle as a MessageFormat pattern, with the
        // session name as its first argument.
        final String dialogueText = MessageFormat.format(com.pelvaro.client.ClientResources.bundle.getString("ENG_CONNECTING_TO"), sessionName);
        return new CancelableFrame(uiAdapter, cancelListener, dialogueText);
    }

    /**
     * Static entry point that takes the connection explicitly. It lets other classes in the
     * package reach the private cancelConnect.
     */
    static void cancelFrom(final SessionConnection _l) {
        _l.cancelConnect();

    }

}
