/*
 * Runs drive detection by looking up a drive mapper class by name and calling its static
 * detectDrives method with the given profile writer. If the class or method is missing or the call
 * fails with a caught exception, it returns quietly.
 */
package com.pelvaro.client.util;

import com.pelvaro.client.icaprofile.IcaProfileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DriveDetectionLoader {
	private DriveDetectionLoader() {
	}
	
	public static void runDriveDetection(IcaProfileWriter ipw) {
		final String clientDriveMapperName = "com.pelvaro.client.module.vd.cdm.ClientDriveMapper";
		// the drive mapper is loaded by reflection; any failure is ignored
		try {
			Class clientDriveMapperClass = Class.forName(clientDriveMapperName);
			Method detectDrivesMethod = clientDriveMapperClass.getMethod(
				"detectDrives", new Class[] { IcaProfileWriter.class });

			// The null receiver requires detectDrives to be static, and anything it throws arrives
			// wrapped in InvocationTargetException.
			detectDrivesMethod.invoke(null, new Object[] { ipw });

		} catch (ClassNotFoundException cnfe) {
			return;

		} catch (ClassFormatError cfe) {
			return;

		} catch (NoSuchMethodException nsme) {
			return;

		} catch (IllegalAccessException iae) {
			return;

		} catch (InvocationTargetException ite) {
			return;

		} catch (IllegalArgumentException iae) {
			return;
		}
	}
}
