package com.pelvaro.client.util;

import com.pelvaro.client.icaprofile.IcaProfileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Adds the printers of this machine to the profile's client printers, when
 * the printing module is there.
 */
public final class ClientSetup {
	private ClientSetup() {
	}

	public static void apply(IcaProfileWriter ipw) {
		final String printerDetectorName = "com.pelvaro.client.module.vd.printer.JavaxPrint";
		// the printer module is loaded by reflection; any failure is ignored
		try {
			Class printerDetectorClass = Class.forName(printerDetectorName);
			Method detectPrintersMethod = printerDetectorClass.getMethod(
				"detectPrinters", new Class[] { IcaProfileWriter.class });

			detectPrintersMethod.invoke(null, new Object[] { ipw });

		} catch (ClassNotFoundException cnfe) {
			return;
		} catch (LinkageError le) {
			return;
		} catch (NoSuchMethodException nsme) {
			return;
		} catch (IllegalAccessException iae) {
			return;
		} catch (InvocationTargetException ite) {
			return;
		}
	}
}
