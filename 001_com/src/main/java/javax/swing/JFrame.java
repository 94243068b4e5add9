package javax.swing;

import java.awt.Container;
import java.awt.Frame;

/**
 * JFrame is essentially the same as a simple AWT Frame.
 */
public class JFrame extends Frame {
   /**
    * Returns the frame itself; components added to the content pane land directly in the frame.
    */
   public Container getContentPane() { return this; }
   // Close operations are not supported; the call is ignored.
   public void setDefaultCloseOperation(int operation) { 
   }
}
