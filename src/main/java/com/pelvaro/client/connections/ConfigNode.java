/*
 * Models a named, typed node in a tree of connection entries, where each node keeps its children
 * in a Hashtable keyed by the lower-cased child name and holds a back link to its parent.
 * attachChild files a child under its name and then sets the child's parent. setName re-keys the
 * entry in the parent's table so that lookups by name keep working after a rename.
 * getSortedChildren copies the children and orders them through compare2, which ranks a few
 * specially named entries and otherwise separates selectable nodes from the rest, comparing names
 * with a Collator. The image and profile are transient, and only the image is written and read
 * back by the custom serialization hooks.
 */
package com.pelvaro.client.connections;

import com.pelvaro.client.icaprofile.IcaProfileWriter;


import com.pelvaro.client.ImageStreams;
import com.pelvaro.client.Ui.settings.QuickSort;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.settings.TripleComparator;

import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Hashtable;

public class ConfigNode implements Cloneable, Describable, TripleComparator, Serializable {
    private static final String DATA_NODE_PREFIX = "DataNode      >";
    /**
     * Type codes; isSelectable and addChild compare type with == against single codes, so a value
     * combining several codes matches none of them.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_CUSTOM_ICA_CONNECTION = 1;
    public static final int TYPE_SERVER_ENTRY = 2;
    public static final int TYPE_SET_FOLDER = 4;
    public static final int TYPE_FLAG_8 = 8;
    public static final int TYPE_ADD_ICA_CONNECTION = 16;
    public static final int TYPE_APPLICATION_SET = 32;
    public static final int TYPE_CONNECTION = 64;
    public static final int TYPE_ADD_APPLICATION_SET = 128;
    private String name = "";
    private String description = "";
    private int type = TYPE_NONE;
    /**
     * Created lazily by the first addChild and dropped by clearChildren; null means no children,
     * and getChildren and getSortedChildren then return null rather than an empty result.
     */
    private Hashtable children;
    private ConfigNode parent;
    /**
     * Skipped by default serialization; writeObject and readObject move it through ImageStreams
     * instead.
     */
    protected transient Image image;
    /**
     * Not restored by readObject, so a deserialized node has a null profile until setProfile is
     * called.
     */
    protected transient IcaProfileWriter profile;
    /**
     * A name containing any of these characters is rejected by isValidName, e.g. "a/b" or "x:y".
     */
    public static final String RESERVED_CHARS = "=,\\/;:*?<>|[]{}";
    private static char []invalidChars = RESERVED_CHARS.toCharArray(); 
        
    public ConfigNode() {
    }

    public ConfigNode(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    public final String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }

    public ConfigNode getParent() {
        return parent;
    }

    public final Image getImage() {
        return image;
    }

    public final IcaProfileWriter getProfile() {
        return profile;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }
        
    /**
     * Accepts a name only if it is valid and differs case-sensitively from the current one, so
     * "Farm" to "farm" passes while "Farm" to "Farm" does not.
     */
    boolean isValidNewName(String name) {
        if (isValidName(name)) {
            if (name.equals(this.name)) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Invalid or unchanged names are ignored without notice. With a parent, the entry under the
     * old lower-cased key is taken out and put back under the new one; if the old key is absent,
     * nothing is re-inserted.
     */
    public void setName(String newName) {
        if (isValidNewName(newName)) {
            if (parent != null) {
                Object n = parent.children.remove(name.toLowerCase());
                if (n != null) {
                    parent.children.put(newName.toLowerCase(), n);
                }
            } 
            name = newName;
        }
    }
    
    /**
     * Null and empty names fail first; otherwise each reserved character is searched for in turn.
     */
    protected static boolean isValidName(String name) {
        if (name == null || name.equals("")) {
            return (false);
        }
        
        for (int i = 0; i < invalidChars.length; i++) {
            if (name.indexOf(invalidChars[i]) >= 0) {
                return (false);
            }
        }
        
        return (true);
    }
    
    public void setParent(ConfigNode parent) {
        this.parent = parent;
    }

    public void setProfile(IcaProfileWriter profile) {
        this.profile = profile;
    }

    public boolean isSelectable() {
        return (type == TYPE_NONE || type == TYPE_APPLICATION_SET || type == TYPE_CONNECTION || type == TYPE_SET_FOLDER);
    }

    /**
     * Files the child under its current name before setting its parent, so both links exist once
     * this returns.
     */
    public void attachChild(ConfigNode child) {
        this.addChild(child);
        child.setParent(this);
    }
    
    // a node that is not selectable becomes TYPE_NONE when it gets its first child
    public void addChild(ConfigNode child) {
        // The type reset happens only when the table is created, so a non-selectable node such as
        // TYPE_SERVER_ENTRY becomes TYPE_NONE on its first child, and again after clearChildren on
        // the next one.
        if (children == null) {
            children = new Hashtable();
            if (!isSelectable()) {
                type = TYPE_NONE;
            }
        }
        // A child whose lower-cased name is already present replaces the earlier one, so "Alpha"
        // and "ALPHA" cannot both be children.
        children.put(child.getName().toLowerCase(), child);
    }

    /**
     * Drops the whole table without clearing the former children's parent links.
     */
    public void clearChildren() {
        children = null;
    }

    public void removeChild(ConfigNode node) {
        if (children == null)
            return;
        // The parent link is cleared even when the node is not in this table; removal goes by the
        // node's current lower-cased name.
        node.setParent(null);
        this.children.remove(node.getName().toLowerCase());
    }

    public boolean hasChild(String name) {
        if (children == null)
            return false;
        if (children.get(name.toLowerCase()) == null)
            return false;
        return true;
    }
    
    // note: all children names are in lower case
    public ConfigNode getChild(String name) {
        if (children == null)
            return null;
        return (ConfigNode) children.get(name.toLowerCase());
    }

    /**
     * Enumerates in Hashtable order, not sorted; dump and removeRecursively check for the null
     * result.
     */
    public Enumeration getChildren() {
        if (children == null)
        {
            return null;
        }
        return children.elements();
    }
    
    public ConfigNode[] getSortedChildren() {
        if (children == null)
            return (null);
        // Hashtable methods lock on the table itself, so holding that lock keeps the size and the
        // enumeration consistent while copying.
        synchronized (children) {
            int numChildren = children.size();
            ConfigNode array[] = new ConfigNode[numChildren];
            Enumeration enumChildren = children.elements();
            for (int i = 0; i < numChildren; i++) {
                array[i] = (ConfigNode) enumChildren.nextElement();
            }
        
            // Collator for the default locale, handed to QuickSort together with this node, whose
            // compare2 takes the collator as its third argument.
            Collator coll = Collator.getInstance();         
            QuickSort.sort(array, this, coll);
            return array;
        }
    }
    
    /**
     * Ranks four special entries by exact match against localized labels, from 4 down to 1; every
     * other name gets 0, including a user entry that happens to carry one of those labels.
     */
    public int getSortOrder() {
        if (name.equals(LocaleManager.pnStrings.getString("PN_APP_SET_MGR"))) { 
            return 4;
        } else if (name.equals(LocaleManager.pnStrings.getString("PN_ADD_NEW_APPLICATIONSET"))) { 
            return 3;
        } else if (name.equals(LocaleManager.pnStrings.getString("PN_ADD_ICA_CONNECTION"))) { 
            return 2;
        } else if (name.equals(LocaleManager.pnStrings.getString("PN_CUSTOM_ICA_CONN"))) { 
            return 1;
        }    
        return 0;
    }

    /**
     * If either rank is nonzero the result is rank2 - rank1, so ranks 3 and 1 give -2 and equal
     * nonzero ranks give 0. When both are 0, a selectable node compares below a non-selectable
     * one, and two nodes in the same group fall back to the collator on their names.
     */
    public int compare2(Object o1, Object o2, Object collator) {

        ConfigNode cn1 = (ConfigNode) o1;
        ConfigNode cn2 = (ConfigNode) o2;
        Collator coll = (Collator) collator;
        int rank1 = cn1.getSortOrder();
        int rank2 = cn2.getSortOrder();
        if (rank1 == 0 && rank2 == 0) {
            if (cn1.isSelectable()) {
                if (cn2.isSelectable()) {
                    return coll.compare(cn1.name, cn2.name);
                } else {
                    return -1;
                }
            } else {
                if (cn2.isSelectable()) {
                    return 1;
                } else {
                    return coll.compare(cn1.name, cn2.name);
                }
            }
        }
        return ( rank2 - rank1 );
    }

    public String[] getAttributeNames() {
        return null;
    }

    /**
     * Prints this node, then each child four spaces deeper per level, in enumeration order rather
     * than sorted order.
     */
    public void dump(String prefix) {
        System.out.println(prefix + describeNode());
        prefix = prefix + "    ";
        Enumeration cx = getChildren();
        if (cx == null)
            return;
        while (cx.hasMoreElements()) {
            ConfigNode cn = (ConfigNode) cx.nextElement();
            cn.dump(prefix);
        }
    }

    protected String describeNode() {
        return getClass().getName() + " - " + name;
    }

    /**
     * Removes leaves below a node: a non-selectable node stops the walk for its whole subtree, a
     * node with children or any ProgramNeighborhoodFarm (even childless) is descended into but
     * kept, and a selectable leaf is detached from its parent, which must then be non-null.
     */
    protected void removeRecursively(ConfigNode node) {
        if (node == null)
            return;
        if (!node.isSelectable())
            return;
        if ((node.getChildren() != null && node.getChildren().hasMoreElements())
            || (node instanceof ProgramNeighborhoodFarm)) {
            Enumeration children = node.getChildren();
            while (children != null && children.hasMoreElements()) {
                removeRecursively((ConfigNode) children.nextElement());
            }
        } else {
            node.getParent().removeChild(node);
        }
    }

    /**
     * Unless a subclass overrides clone, Object.clone copies fields only, so the copy shares the
     * children table, parent, image and profile; on CloneNotSupportedException this node itself is
     * returned.
     */
    public ConfigNode copy() {
        ConfigNode clone = null;
        try {
            clone = (ConfigNode) clone();
        } catch (CloneNotSupportedException e) {
            return this;       
        }
        return clone;
    }
    
    public String toString() {
        return this.getName();
    }

    // serialization handling
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        // Default fields go first and the image after, the same order readObject reads them in.
        oos.defaultWriteObject();
        writeImage(oos);
    }
    /**
     * Overridable hook; readImage must stay symmetrical with it or deserialization misreads the
     * stream.
     */
    protected void writeImage(ObjectOutputStream oos) throws IOException
    {
        ImageStreams.writeImage(oos, this.image);
    }
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        ois.defaultReadObject();
        image = readImage(ois);
    }
    protected Image readImage(ObjectInputStream ois) throws IOException
    {
        return ImageStreams.readImage(ois);
    }
    
    
}
