/*
 * Holds a server address and the UI collaborators a session uses to log errors and show dialogs,
 * and owns the dialog shown while connecting. getWidget returns the widget given to setWidget if
 * there is one; otherwise it builds a connecting frame on first use. That frame's cancel listener
 * calls back through refreshWidget to hide it. dispose releases both widgets so that later calls
 * start fresh. The constructor creates the ProxyDialogs object once from the display canvas.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.Logger;
import com.pelvaro.client.Ui.MessageSink;
import com.pelvaro.client.Ui.UrlLoader;
import com.pelvaro.client.io.net.ip.ProxyDialogs;
import com.pelvaro.client.widgets.DialogWidget;
import com.pelvaro.client.widgets.ManagedFrame;
import java.awt.Component;
import java.text.MessageFormat;

public final class ConnectionContext implements ClientConstants
{
    private final String address;

    public final Logger displayHandler;
    public final DisplayCanvas uiHandler;
    public final MessageSink windowHandler;
    public final Component displayComponent;
    public final UrlLoader eventHandler;
    
    /**
     * Built lazily by the first getWidget call made while no override is set, and set back to null
     * by dispose.
     */
    private DialogWidget connectingWidget;
    /**
     * When non-null, getWidget returns this instead of the connecting widget; setWidget(null)
     * switches back to the connecting widget.
     */
    private DialogWidget overrideWidget;
    private final ProxyDialogs ipConnection;

    public ConnectionContext(String address, 
            DisplayCanvas uiHandler, 
            Logger displayHandler,
            MessageSink windowHandler,
            Component displayComponent,
            UrlLoader eventHandler)
    { 
        this.address = address;
        this.uiHandler = uiHandler;
        this.displayHandler = displayHandler; // should receive LocalizedException
        this.windowHandler = windowHandler;
        this.displayComponent = displayComponent;
        this.eventHandler = eventHandler;

        this.ipConnection = new ProxyDialogs(uiHandler);
    }
    
    /** 
     * Cleanup all outstanding display structures.
     */
    public void dispose() {
        // Each widget is nulled after it is disposed, so a later getWidget builds a new connecting
        // widget rather than returning a disposed one.
        if (connectingWidget != null) {
            this.connectingWidget.dispose();
            this.connectingWidget = null;
        }
        
        if (overrideWidget != null) {
            this.overrideWidget.dispose();
            this.overrideWidget = null;
        }
    }
    /** Shows the state of a session feature (slot 1: local text echo) on the client's output. */
    public void setIndicator(String text, boolean on, int slot)
    {
        System.out.println("indicator " + slot + ": " + text);
    }

    public ProxyDialogs getIpConnection()
    {
        return ipConnection;
    }
    public DialogWidget getWidget()
    {
        DialogWidget result = null;
        
        // An override takes precedence even if a connecting widget already exists; that widget is
        // kept and is not disposed.
        if(overrideWidget != null)
            result = overrideWidget;
        else
        {
            if (connectingWidget == null)
            {
                connectingWidget = createConnectingWidget(address);
            }
            result = connectingWidget;
        }
        
        return result;
    }
    
    public void setWidget(final DialogWidget frame)
    {
        overrideWidget = frame;
    }

    private void updateWidget() {
        // Only hides the widget; it stays cached, so getWidget still returns this same instance
        // afterwards.
        connectingWidget.hide();
    }


    private DialogWidget createConnectingWidget(String address) {
        CancelActionListener cancelListener = new CancelActionListener(this,null);
        String connectingText = LocaleManager.engineStrings.getString("ENG_CONNECTING_TO");
        // Formats the localized pattern with the address as argument 0.
        String connectingToText = MessageFormat.format(connectingText, address);
        return new ManagedFrame(uiHandler, cancelListener, connectingToText);
    }
    /**
     * This static package-level entry point lets CancelActionListener reach the private
     * updateWidget.
     */
    static void refreshWidget(ConnectionContext context) {
        context.updateWidget();
        
    }



}
