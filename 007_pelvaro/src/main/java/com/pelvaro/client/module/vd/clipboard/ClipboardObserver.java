/*
 * Polls the system clipboard once a second on a background thread and notifies registered
 * listeners whenever its text differs from the previous poll. Everything is static: the listener
 * list, the clipboard reference, the last and current text and the single running observer are
 * shared by all callers. addListener registers a listener, notifies it at once and starts the
 * thread if none is running. removeListener clears the observer reference when the last listener
 * leaves, which ends the thread's loop. The shared lock serializes Transferable access between
 * this thread and the driver.
 */
package com.pelvaro.client.module.vd.clipboard;

import com.pelvaro.client.PrivilegeState;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

import netscape.security.PrivilegeManager;

public class ClipboardObserver extends Thread {
    
    /**
     * Guarded by its own monitor, and listener callbacks run while that monitor is held, both on
     * registration and during each notification.
     */
    private static Vector clipboardListeners = new Vector(); 
    
    private static Clipboard systemClipboard;
    
    /**
     * lastText starts null, so the first poll always differs from it (currentText is never null
     * there) and produces one notification even for an empty clipboard.
     */
    private static String lastText = null;
    private static String currentText = null;
    private static Transferable contents;
    
    private static final int POLL_INTERVAL = 1000;
    
    private static ClipboardObserver observer = null;
    
    /**
     * Shared with ClipboardVirtualDriver so that isDataFlavorSupported, getTransferData and
     * getTransferDataFlavors are never called on a Transferable from two threads at once.
     */
    final static Object lock = new Object();
    
    private static final String LOG_PREFIX = "ClipboardVD>        ";
    
    /**
     * Resolves the clipboard lazily under the class monitor; once set, later calls return the
     * cached reference without touching privileges again.
     */
    static synchronized Clipboard getSystemClipboard2() {
        if(systemClipboard == null) {
            if(!PrivilegeState.isClipboardDenied()) {
                boolean clipboardPrivilegeEnabled = false;
                try {
	                if(!PrivilegeState.isClipboardDenied()) {
	                    PrivilegeManager.enablePrivilege("UniversalSystemClipboardAccess");
	                    clipboardPrivilegeEnabled = true;
	                }
	                systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	            } catch(Throwable e) {
	                // On any failure the privilege is reverted only if it was enabled here, and
	                // the field stays null, so a later call tries again.
	                if (clipboardPrivilegeEnabled)
	                    PrivilegeManager.revertPrivilege("UniversalSystemClipboardAccess");
	            }
            }
        }        
        return systemClipboard;
    }
    
    private ClipboardObserver() {
        super("ClipboardObserver");
    }

    /**
     * Does nothing when clipboard access is denied. A listener already in the list is neither
     * added nor notified again, but the observer thread is still started if absent.
     */
    public static void addListener(ClipboardListener listener)
    {
       if(PrivilegeState.isClipboardDenied())
           return;
       
       synchronized(clipboardListeners) {
          // The immediate notification uses the static systemClipboard, which is null unless
          // getSystemClipboard2 succeeded earlier.
          if (!clipboardListeners.contains(listener)) {              
              clipboardListeners.addElement(listener);
              
              //notify the listener right away
              listener.clipboardChanged(new ClipboardEvent(systemClipboard, ClipboardEvent.SOURCE_LOCAL));
          }
          
          // Started only when no observer exists; run() keeps looping while the field refers to its thread.
          if(observer == null) {
             observer = new ClipboardObserver();
             observer.start();
          }          
       }
    }  
    
    /**
     * Removing the last listener nulls the observer field; the polling thread notices on its next
     * loop check and exits, and a later addListener starts a fresh thread.
     */
    public static void removeListener(ClipboardListener listener) {
       if(PrivilegeState.isClipboardDenied())
           return;
       
       synchronized(clipboardListeners) {
          clipboardListeners.removeElement(listener);
          
          if(clipboardListeners.isEmpty())
              observer = null;          
       }
    }
    
    /**
     * Each loop iteration sleeps, reads the clipboard contents, extracts string text (or "" when
     * none) and notifies listeners only when the text changed since the last notification.
     */
    public final void run() {
	
	// isDataFlavorSupported is probed until it throws a NullPointerException once
	boolean isExceptionInGetTransferData = false; 
        
        // Clipboard privilege is requested once for this thread, before the polling loop starts.
        if(!PrivilegeState.isClipboardDenied()) {
            PrivilegeManager.enablePrivilege("UniversalSystemClipboardAccess");
        }


        // Compared by identity, so a thread whose reference was cleared or replaced by a newer
        // observer stops after its current iteration.
        while(observer == this) {
           try {
              Thread.sleep(POLL_INTERVAL);
           } catch(InterruptedException e) {}


           try {
              // A NullPointerException here, for example when systemClipboard was never obtained,
              // is printed and leaves contents at the value from the previous poll.
              contents = systemClipboard.getContents(this); // may throw NullPointerException
           } catch(NullPointerException npe) {
        	   npe.printStackTrace();
           }

           if(contents != null) {

              boolean isDataFlavorSupported = true;
              // After the first NullPointerException from isDataFlavorSupported, the flag stays
              // set for this thread's lifetime and the probe is skipped on every later poll.
              if (!isExceptionInGetTransferData)
              {
            	  try 
            	  {
            		  synchronized(lock) {
            		      isDataFlavorSupported = contents.isDataFlavorSupported(DataFlavor.stringFlavor);
            		  }
				  }
				  catch (NullPointerException e) 
				  {
					  isExceptionInGetTransferData = true;
				  }
              }
              
              String text = null;
              // getTransferData is attempted whatever the probe returned; unsupported flavor, I/O
              // and cast failures all leave text null.
              try {
            	  synchronized(lock) {
            	      text = (String) contents.getTransferData(DataFlavor.stringFlavor);
            	  }
              } catch(UnsupportedFlavorException e) {
              } catch(IOException e) {
              } catch (ClassCastException e) {
                  // getTransferData may throw ClassCastException; ignored
              }

              // Non-text or unreadable contents are reduced to "", so a change between two
              // non-text contents produces no notification.
              if(text != null)
                 currentText = text;
              else
                 currentText = "";

           } else currentText = "";

           // Example: polls yielding "a", "a", "" notify on the first and third poll only.
           if(!currentText.equals(lastText)) {    

              // notify the listeners
              ClipboardEvent cevt = new ClipboardEvent(systemClipboard, ClipboardEvent.SOURCE_LOCAL);  
              // The listener count is read once before the loop, while the list's monitor is held.
              synchronized(clipboardListeners) {
                 for(int i = 0, size = clipboardListeners.size(); i < size; i++)
                     ((ClipboardListener) clipboardListeners.elementAt(i)).clipboardChanged(cevt);
              }

              lastText = currentText;
           }
        }
    }    
}
