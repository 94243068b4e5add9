/*
 * Fills an ActionTask's driver list on a separate thread by reading a bundled text resource one
 * line at a time, with each line becoming one entry in file order.
 */
package com.pelvaro.client.gui.j2settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import com.pelvaro.client.ClientConfig;

class PrinterDriverLoader extends Thread {

	private final ActionTask at;

	PrinterDriverLoader(ActionTask actionTask) {
		this.at = actionTask;
	}
	/**
	 * A method to populate driver names by loading the
	 * ICAPrinterDrivers.txt as a resource
	 */
	public void run() {
		InputStream is;
		// The lookup goes through the task's class; a missing resource or a SecurityException ends
		// the thread and leaves the list untouched.
		try {
			is = at.getClass().getResourceAsStream("/ICAPrinterDrivers.txt");
		} catch (SecurityException se) {
			is = null;
		}

		if (is == null) {
			return;
		}

		InputStreamReader isr;
		try {
			// Falls back to the platform default charset when the configured one is unsupported.
			isr = new InputStreamReader(is, ClientConfig.getCharsetName("ASCII"));
		} catch (UnsupportedEncodingException e) {
			isr = new InputStreamReader(is);
		}

		BufferedReader br = new BufferedReader(isr);

		String driverName;
		try {
			// A read error ends the loop and keeps the names already added; the three streams are
			// then closed, each in its own try so that one failure does not skip the rest.
			while ((driverName = br.readLine()) != null) {
				ActionTask.getDriverList(at).addElement(driverName);
			}
		} catch (IOException e) {
			/* ignore */
		} finally {
			try {
				br.close();
			} catch (IOException e1) {
			}
			try {
				isr.close();
			} catch (IOException e1) {
			}
			try {
				is.close();
			} catch (IOException e1) {
			}
		}
	}
}
