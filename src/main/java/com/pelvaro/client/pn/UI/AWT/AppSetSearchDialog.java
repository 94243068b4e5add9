/*
 * Shows a description and a KeyboardInput list for finding application sets, inside a wizard
 * dialog with a button bar. Each time the dialog is shown it takes a snapshot of the list's server
 * groups and browser addresses. Cancel writes those snapshots back, undoing any edits made while
 * the dialog was open. OK asks the owning AppSetPanel to start a test before the dialog closes.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.pn.UI.AWT.customwidgets.MarginPanel;
import com.pelvaro.client.help.HelpViewer;
import com.pelvaro.client.widgets.StackLayout;
import com.pelvaro.client.widgets.MultiParagraphCanvas;
import com.pelvaro.client.widgets.Anchor;

import java.awt.Container;

final class AppSetSearchDialog extends WizardDialog
{

    String appSetNames[];
    String appSetPaths[];
    KeyboardInput appSetList;
    AppSetPanel owner;

    public AppSetSearchDialog(KeyboardInput list, AppSetPanel owner)
    {
        super(owner);
        setTitle(resources.getString("APPSET_WIZ_LOC_NEW_APPSET"));
        this.owner = owner;
        appSetList = list;
        // The dialog is registered as the list's key listener, so keys typed in the list reach the
        // dialog's own key handling.
        list.addKeyListener(this);
        Container panel = new MarginPanel(new StackLayout(Anchor.FILL, Anchor.TOP), 10);
        panel.add(new MultiParagraphCanvas(resources.getString("APPSET_WIZ_FIND_APPSET_DESCRIP")));
        panel.add(list);
        add("Center", panel);
        add("South", buildButtonBar());
        pack();
        setResizable(false);
    }

    public void setVisible(boolean visible)
    {
        if(visible)
        {
            // A fresh snapshot is taken on every show; either list may be null when empty.
            appSetNames = appSetList.getServerGroups();
            appSetPaths = appSetList.getBrowserAddresses();
            // The dialog is re-centred on its parent each time it opens, not only when it is
            // built.
            centerOn(getParent());
        }
        super.setVisible(visible);
    }

    protected void onOk()
    {
        // startTest runs before super.onOk, while the dialog is still open.
        owner.startTest();
        super.onOk();
    }

    protected void onCancel()
    {
        // The values restored here are the ones taken in setVisible(true), so Cancel reverts only
        // the edits made since the most recent show.
        appSetList.setServerGroups(appSetNames);
        appSetList.setBrowserAddresses(appSetPaths);
        super.onCancel();
    }

    protected void onHelp()
    {
        HelpViewer.showHelp("pnh00076.htm", getLocale());
    }
}
