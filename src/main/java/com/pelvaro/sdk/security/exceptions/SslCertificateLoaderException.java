package com.pelvaro.sdk.security.exceptions;

import java.io.IOException;

/**
 * This exception is thrown when it is not possible to import a certificate to
 * a key store.
 */
public class SslCertificateLoaderException extends SslCertificateException {
    /**
     * The two arrays grow in step and share indexes. Entry i of the exceptions array belongs to
     * file name i.
     */
    private String[] certificateFileNames = new String[0];
    private IOException[] certificateExceptions = new IOException[0];
    private boolean failedToLoadAnyCertificates = false;

    /**
     * The constructor for this class.
     */
    public SslCertificateLoaderException() {
        super(SslException.LOCAL_CERTIFICATE_ERROR);
    }

    /**
     * Add a file name to the list of file names that couldn't be imported and
     * the exception generated in each case
     * @param fileName is the name of the file that couldn't be imported.
     * @param e is the exception generated while trying to import
     * the file.
     */
    public void addCertificateFileName(String fileName, IOException e) {
        // A null name adds nothing, so the exception for that name is dropped too and the two
        // arrays stay the same length.
        if (fileName == null) return;
        String oldList[] = certificateFileNames;
        // Each call copies both arrays to grow them by one. This is cheap for the handful of files
        // a load reports.
        certificateFileNames = new String[oldList.length+1];
        System.arraycopy(oldList, 0, certificateFileNames, 0, oldList.length);
        certificateFileNames[certificateFileNames.length-1] = fileName;

        // Add the exception to the list of exceptions.
        IOException oldExceptions[] = certificateExceptions;
        certificateExceptions = new IOException[oldExceptions.length+1];
        System.arraycopy(oldExceptions, 0, certificateExceptions, 0, oldExceptions.length);
        // The exception may be null. getErrorMessageInserts then lists the file name without a
        // bracketed reason.
        certificateExceptions[certificateExceptions.length-1] = e;
    }

    /**
     * Indicate that no certificates could be loaded
     */
    public void setFailedToLoadAnyCertificates() {
        failedToLoadAnyCertificates = true;
    }

    /**
     * Find out whether we failed to load any certificates
     * @return <b>true</b> if we failed to load any certificates
     */
    public boolean failedToLoadAnyCertificates() {
        return failedToLoadAnyCertificates;
    }

    /**
     * Get the list of names of certificates that couldn't be loaded.
     * @return an array of strings containing the names of certificates that
     * couldn't be loaded, or an empty array if no certificates couldn't be
     * loaded.
     */
    public String[] getCertificateFileNames() {
        return certificateFileNames;
    }

    /**
     * Get the list of exceptions that were generated while trying to load
     * certificates.
     * @return an array of <i>IOExceptions</i> containing the exceptions that
     * were generated while trying to load the certificates specified in the
     * {@link #getCertificateFileNames} method, or an empty array if no
     * certificates couldn't be loaded.
     */
    public IOException[] getCertificateExceptions() {
        return certificateExceptions;
    }

    public String getErrorMessageCode() {
        // The possible keys are noCertificates, failedCertificateNames (when names were recorded),
        // and failedCertificates (when no names were recorded).
        return failedToLoadAnyCertificates?
                    "sslCertificateException.noCertificates" :
                        "sslCertificateException.failedCertificate" +
                        (certificateFileNames.length>0? "Names": "s");
       }

    public Object[] getErrorMessageInserts() {
        // These branches match the keys that take no inserts, so an empty array is returned for
        // them.
        if (failedToLoadAnyCertificates || certificateFileNames.length==0) {
            return new Object[0];
        }
        String errorMessage = "";
        // This builds one line per file. For example, "a.pem [bad format]\nb.pem\n" for two files
        // where only the first has an exception.
        for (int i = 0; i < certificateFileNames.length; i++) {
            errorMessage += certificateFileNames[i];
            if (certificateExceptions[i] !=  null) {
                errorMessage += " [" + certificateExceptions[i].getLocalizedMessage() + "]";
            }
            errorMessage += "\n";
        }
        return new Object[] { errorMessage };
    }

}
