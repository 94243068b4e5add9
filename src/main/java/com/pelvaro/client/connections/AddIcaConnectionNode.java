/*
 * Builds the configuration-tree node for adding an ICA connection unless the profile turns it off.
 * The factory checks the profile flag and then calls the private constructor, which labels the
 * node from localized strings and attaches it to a given parent. An icon is set only when a UI
 * container is supplied to load it through.
 */
package com.pelvaro.client.connections;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileWriter;

import com.pelvaro.client.LocaleManager;

import java.awt.Container;

public class AddIcaConnectionNode extends ConfigNode
{
    public final static String ADD_NODE_KEY = "AddICAConnNode      >";

    private AddIcaConnectionNode(ConfigNode parent, IcaProfileWriter profile)
    {
        super(LocaleManager.pnStrings.getString("PN_ADD_ICA_CONNECTION"), TYPE_ADD_ICA_CONNECTION);

        // A null parent leaves the node detached; create(profile) always takes this path.
        if (parent != null)
            parent.attachChild(this);

        this.profile = profile;

        setDescription(LocaleManager.pnStrings.getString("PN_ADD_ICA_CONN_DESCRIPTION"));
    }

    public static AddIcaConnectionNode create(IcaProfileWriter profile)
    {
        return create(null, profile, null);
    }

    public static AddIcaConnectionNode create(ConfigNode parent, IcaProfileWriter profile, Container ui)
    {
        // Callers must handle null: when user.wfclient.AddICAIconOff is true no node is built, and
        // an absent key counts as false.
        if (!profile.getBoolean("user.wfclient.AddICAIconOff", false))
        {
            AddIcaConnectionNode node = new AddIcaConnectionNode(parent, profile);
            if (ui != null)
                node.setImage(StringUtils.loadImage(ui, "com/pelvaro/client/ico00002.gif", 777));
            return node;
        }
        else
        {
            return null;
        }
    }
}
