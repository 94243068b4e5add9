/*
 * Builds and at once shows a fixed-size window titled from LocaleManager.pnStrings, holding an
 * AboutPanel with the splash image and using a help icon. The window is centered on the screen
 * after packing, and closing it only hides it.
 */
package com.pelvaro.client.help;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.LocaleManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

public class AboutFrame extends Frame {
  private ResourceBundle messages;
  private final class CloseHandler extends WindowAdapter {
    public void windowClosing(WindowEvent e) {
      owner.setVisible(false);
    }

    private final AboutFrame owner;

    CloseHandler() {
      super();
      owner = AboutFrame.this;
    }
  }

  public AboutFrame()
  {
    messages = LocaleManager.pnStrings;
    setTitle(messages.getString("ABOUT_PROGRAM_NEIGHBORHOOD"));
    Image splash = StringUtils.loadImage(this, "com/pelvaro/client/pnsplash.gif", 15938);
    add("Center", new AboutPanel(splash, messages));
	setResizable(false);
	
	Image appIcon = StringUtils.loadImage("com/pelvaro/client/help.gif");
	setIconImage(appIcon);
	
    // pack must come first because the centering below uses the packed size; a 1024x768 screen and
    // a 400x300 frame give a location of (312, 234).
    pack();
	Toolkit tk = this.getToolkit();
	Dimension sz = tk.getScreenSize();
	Dimension dt = this.getSize();
	this.setLocation((sz.width - dt.width)/2,
					 (sz.height - dt.height)/2);
    addWindowListener(new CloseHandler());
    show();
  }


}
