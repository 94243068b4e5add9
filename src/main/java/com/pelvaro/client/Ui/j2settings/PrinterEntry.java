package com.pelvaro.client.Ui.j2settings;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import com.pelvaro.client.StringUtils;

/**
 * This class models a line in the list of printers.
 */
class PrinterEntry
{
   /**  The possible printer types. */
   static final int TYPE_FILE = 0;
   static final int TYPE_LPR = 1;
   static final int TYPE_JAVA = 2;

   /** The possible printer states. */
   static final int STATE_NONE = 0;
   static final int STATE_ENABLED = 1;
   static final int STATE_DISABLED = 2;
   static final int STATE_UNAVAILABLE = 3;

   /** An icon for the printer. */
   private static final ImageIcon printerIcon = new ImageIcon(StringUtils.loadImage("com/pelvaro/client/printer.gif"));

   /** An icon for the default printer. */
   private static final ImageIcon defaultPrinterIcon = new ImageIcon(StringUtils.loadImage("com/pelvaro/client/printer_default.gif"));

   /** An icon for the auto detected printer. */
   private static final ImageIcon autoPrinterIcon = new ImageIcon(StringUtils.loadImage("com/pelvaro/client/printer_auto.gif"));

   /** An icon for the auto detected default printer. */
   private static final ImageIcon autoDefaultPrinterIcon = new ImageIcon(StringUtils.loadImage("com/pelvaro/client/printer_auto_default.gif"));

   /** An icon for the unavailable printer. */
   private static final ImageIcon unavailablePrinterIcon = new ImageIcon(StringUtils.loadImage("com/pelvaro/client/printer_unavailable.gif"));

   /* The message bundle shared by all PrinterEntry instances. It is
    * set when the first PrinterEntry is created.
    */
   private static ResourceBundle messages;

   /** The printer name. */
   private String displayName;

   /** The label with the assigned printer name. */
   private JLabel label;

   /** The assigned printer location. */
   private String location;

   /* The assigned printer driver. */
   private String driver;

   /* Whether this printer is default. */
   private boolean isDefault;

   /* Shown as enabled or disabled in the status column. */
   private boolean canToggle;

   /* Whether this printer is available. */
   private boolean available;

   /* Whether this printer is ready. */
   private boolean ready;

   /* The printer mode: 1 - PostScript
    *                   2 - PCL4
    */
   private int mode;

   /* The printer type: 0 - file
    *                   1 - lpr
    *                   2 - java
    */
   private int type;

   /* Printer's file path, used for the file type. */
   private String filePath;

   /* Printer's host */
   private String host;

   /* Printer's queue  */
   private String queue;

   /* Printer's java printer name */
   private String javaPrinterName;



   /**
    * A partial constructor, defaults the ready property
    *
    * @param name
    * @param location
    * @param driver
    * @param isDefault
    * @param canToggle
    */
   public PrinterEntry(String name, String location, String driver, boolean isDefault, boolean canToggle)
   {
      displayName = name;
      this.location = location;
      this.driver = driver;
      this.isDefault = isDefault;
      this.canToggle = canToggle;
      this.available = true;
      this.mode = 0;

      // The label is opaque so that its own background is painted when it is used to render a
      // cell.
      label = new JLabel(name, SwingConstants.LEFT);
      label.setOpaque(true);

      // The first instance to be created sets the shared bundle, which refreshIcon needs for its
      // tooltips.
      if (messages == null)
         messages = com.pelvaro.client.LocaleManager.configStrings;

      // parseLocation must run before refreshIcon, because the icon depends on the type it sets.
      parseLocation(location);

      refreshIcon();
   }


   private void refreshIcon()
   {
      ImageIcon icon;
      String tooltip;

      // Unavailable takes precedence over the type; Java printers get the auto-detected icons, all
      // other types the manual ones.
      if (!this.available)
      {
         icon = unavailablePrinterIcon;
         tooltip = messages.getString("SP_PRINTING_AUTO_DETECTED_UNAVAILABLE");
      }
      else if (this.type == TYPE_JAVA)
      {
         icon = (isDefault) ? autoDefaultPrinterIcon : autoPrinterIcon;
         tooltip = messages.getString("SP_PRINTING_AUTO_DETECTED");
      }
      else
      {
         icon = (isDefault) ? defaultPrinterIcon : printerIcon;
         tooltip = messages.getString("SP_PRINTING_MANUALLY_CONFIGURED");
      }

      label.setIcon(icon);
      label.setToolTipText(tooltip);
   }

   /**
    * Parses the specified location string and fills:
    * type, filePath, host, queue, javaPrinterName
    * @param locString the location string in the form: type#path
    */
   private void parseLocation(String locString)
   {
      // Parse the location string

      int typePoint = locString.indexOf('#');
      // Known prefixes are "javaprinter#", "file#" and "lpr#", matched without regard to case; any
      // other prefix is dropped and the rest is parsed as if it had none.
      if (typePoint >= 0)
      {
         String front = locString.substring(0, typePoint);

         if ("javaprinter".equalsIgnoreCase(front))
         {
            type = TYPE_JAVA;
            javaPrinterName = locString.substring(typePoint+1);
            return;
         }
         else if ("file".equalsIgnoreCase(front))
         {
            type = TYPE_FILE;
            filePath = locString.substring(typePoint+1);
            return;
         }
         else if (!"lpr".equalsIgnoreCase(front))
         {
            // Drop prefix not of known type

            locString = locString.substring(typePoint+1);
         }
         else
         {
            front = locString.substring(typePoint+1);
            type = TYPE_LPR;

            typePoint = front.indexOf(':');
            // A colon that is missing or is the last character leaves both host and queue null.
            // Example: "lpr#h:q" gives host "h" and queue "q".
            if (typePoint < 0 || typePoint >= front.length() - 1)
            {
               host = null;
               queue = null;
            }
            else
            {
               host = front.substring(0, typePoint);
               queue = front.substring(typePoint + 1);
            }
            return;
         }
      }

      // Parse if no known prefix was matched

      typePoint = locString.indexOf(':');
      // Without a prefix, "host:queue" with something after the colon means LPR; anything else is
      // a file path. Example: "out.prn" is a file.
      if (typePoint < 0 || typePoint >= locString.length() - 1)
      {
         type = TYPE_FILE;
         filePath = locString;
      }
      else
      {
         type = TYPE_LPR;
         host = locString.substring(0, typePoint);
         queue = locString.substring(typePoint + 1);
      }
   }

   public String getName()
   {
      return this.displayName;
   }

   public JLabel getLabel()
   {
      return label;
   }

   /**
    * Returns this printer entry type.
    * @return 0 - File type
    *         1 - LPR type
    *         2 - Java type
    */
   public int getType()
   {
      return type;
   }

   public String getFilePath()
   {
      return filePath;
   }

   public String getDestination()
   {
      switch (type)
      {
         case TYPE_FILE:
            return filePath;

         case TYPE_LPR:
            if (host == null && queue == null)
               return "";
            // When only one of host and queue is null, StringBuffer appends it as the text "null".
            return new StringBuffer().append(host).append(":").append(queue).toString();

         case TYPE_JAVA:
            return javaPrinterName;

         default:
            return null;
      }
   }

   public String getHost()
   {
      return host;
   }

   public String getQueue()
   {
      return queue;
   }

   public String getJavaPrinterName()
   {
      return javaPrinterName;
   }

   public String getDriver()
   {
      return driver;
   }

   public int getMode()
   {
      return mode;
   }

   public boolean isAvailable()
   {
      return available;
   }

   public boolean isDefault()
   {
      return this.isDefault;
   }

   public boolean isEnabled()
   {
      return this.canToggle;
   }

   public boolean isReady()
   {
      return this.ready;
   }

   // Setters

   public void setAvailable(boolean available)
   {
      this.available = available;
      refreshIcon();
   }

   public void setDefault(boolean def)
   {
      isDefault = def;
      refreshIcon();
   }

   public void setReady(boolean ready)
   {
      this.ready = ready;
   }

   public void setMode(int mode)
   {
      this.mode = mode;
   }

   /**
    * The fields set by parseLocation for an earlier type are not cleared. refreshIcon runs before
    * parseLocation, so a change of type shows the old icon until the next refresh.
    */
   public void update(String name, String location, String driver, boolean isDefault, boolean canToggle) {
      displayName = name;
      this.location = location;
      this.driver = driver;
      this.isDefault = isDefault;
      this.canToggle = canToggle;
      label.setText(name);
      refreshIcon();
      parseLocation(location);
   }
}
