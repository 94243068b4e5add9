package javax.swing;

import java.applet.Applet;
import java.awt.Container;

/** Swing compatibility: JApplet extends Applet and pretends that it has a
 * content pane.
 * The contentpane will be the same as the applet instance.
 */
public class JApplet extends Applet {
   /**
    * Returns the applet itself, so components added to the content pane go straight onto the
    * applet.
    */
   public Container getContentPane() { return this; }
}
