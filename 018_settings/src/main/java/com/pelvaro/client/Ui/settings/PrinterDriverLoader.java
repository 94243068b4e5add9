/*
 * Background thread that appends each line of the classpath resource /ICAPrinterDrivers.txt, in
 * file order, to the driver list held by a PrinterDriverList. A missing or blocked resource ends
 * the thread with nothing added, and a read error keeps the lines already added.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.Environment;
import com.pelvaro.client.Environment2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import netscape.security.PrivilegeManager;

class PrinterDriverLoader extends Thread {
    private final PrinterDriverList loader;
        
    PrinterDriverLoader(PrinterDriverList parent) {
        loader = parent;
    }
    
    /** 
     * Read the list of drivers and insert them into the
     * PrinterDriverList.
     */
    public void run() {
        InputStream rsrc = null;
        InputStreamReader streamreader = null;
        BufferedReader datafile = null;
        String line;
                
        // The property-read privilege is requested only under Netscape security, and only when the
        // code is not already trusted.
        if (Environment.usesNetscapeSecurity()
            && !Environment2.isTrusted()) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        }
        
        try {
            // The resource is looked up through the PrinterDriverList's class, so that class's
            // loader decides where it is found.
            rsrc = loader.getClass().
                getResourceAsStream("/ICAPrinterDrivers.txt");
        } catch (SecurityException se) {
            rsrc = null;
        }

        if (rsrc == null) {
            // cannot do anything here!
            return;
        }
        
        try {
            // If the JVM does not support the encoding Environment maps for ASCII, the platform
            // default charset is used instead.
            String enc = Environment.getEncoding("ASCII");
            streamreader = new InputStreamReader(rsrc, enc);
        } catch (UnsupportedEncodingException uee) {
            // uses the default decoder instead
            streamreader = new InputStreamReader(rsrc);
        }

        datafile = new BufferedReader(streamreader);
        
        // read all our data, one driver per line
        try {
            // Blank lines are added too, as empty strings.
            while ((line = datafile.readLine()) != null) { 
                PrinterDriverList.getDriverList(loader).addElement(line);
            }
        } catch (IOException ioe) {
            // a read error ends the list early
        } finally {
            // Separate try blocks keep one failed close from skipping the others.
            try {
                datafile.close();
            } catch (IOException ex) {
                // ignored
            }
            try {
                streamreader.close();
            } catch (IOException ex) {
                // ignored
            }
            try {
                rsrc.close();
            } catch (IOException ex) {
                // ignored
            }
        }

    }
}
