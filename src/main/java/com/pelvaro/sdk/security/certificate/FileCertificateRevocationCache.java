/*
 * Keeps CRLs as files in one directory and answers revocation lookups from them. getCRL loads
 * every regular file, keeps the last CRL that covers the certificate and is current, and rewrites
 * it through addCRL. addCRL deletes any file holding an equal CRL, writes the new encoding under
 * an issuer-derived name, then purges old files. The directory is the only shared state; no CRL is
 * held in memory between calls.
 */
package com.pelvaro.sdk.security.certificate;

import com.pelvaro.sdk.security.exceptions.SslCertificateLoaderException;
import com.pelvaro.sdk.security.ssl.SslRevocationLookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A FileCertificateRevocationCache is simple a collection of CRLs in a
 * specified directory.
 */
class FileCertificateRevocationCache implements SslRevocationLookup
{
  /** The maximum age of a CRL in hours. */
  public static final int MAX_AGE_HOURS = 2880; // 120 days.
  
  /** Directory holding the cached CRL files. */
  File directory = null;
 
  /**
   * Constructs a FileCertificateRevocationCache with a directory base.
   * 
   * @param cacheDir     cache directory
   */
  public FileCertificateRevocationCache (File cacheDir ) {
	// The directory must be non-null, since exists() is called on it straight away.
	directory = cacheDir;
	
    if( !directory.exists() ) {
      directory.mkdir();	
    }
  
  }
  
  /**
   * Implementation of SslRevocationLookup.
   */
  public X509CRL getCRL (X509Certificate certificate, String uris[]) 
    throws SslCertificateLoaderException, IOException {
    X509CRL crl = null;

    // Lookup in the cache
    String dirList[] = directory.list();
    // Only the latest read failure is kept, and it is rethrown only when no current CRL was found,
    // so one unreadable file does not hide a good match in another.
    IOException lastException = null;
    
    for( int i = 0; i < dirList.length; i++ ){
    	try{
    		File crlFile = new File(directory, dirList[i]);
    		if(!crlFile.isDirectory()){
    			    FileInputStream inputStream = new FileInputStream(crlFile);
    				X509CRL crls[] = X509CertificateLoader.loadCRLs(inputStream);
    				inputStream.close();

    				for (int j = 0; j < crls.length; ++j) {

    				      if (crls[j].isCrlForCertificate(certificate)) {
    				        Date boundary = new Date();
    				        // Both bounds are strict: with thisUpdate yesterday and nextUpdate
    				        // tomorrow the CRL is accepted, while a nextUpdate an hour ago skips
    				        // it as stale.
    				        if (crls[j].getNextUpdate().after(boundary)
    				            && crls[j].getThisUpdate().before(boundary)) {
    				          crl = crls[j];
    				          // Re-adding deletes the old file and writes a fresh copy, so its
    				          // modification time becomes now and purgeUnusedCRLs keeps it.
    				          addCRL(crl, null);
    				        }

    				        
    				      }
    				    }
    		}
    		
    	}
    	catch (IOException x) {
    	    lastException = x;
    	}
    }

    if(crl == null && lastException != null){
    	throw lastException;
    }

    return crl;
  }

  /**
   * Implementation of SslRevocationLookup.
   */
  public void removeCRL (X509Certificate certificate) {
	  
	X509CRL crl;
	    
	// Lookup and removal failures are swallowed, so this method never throws.
	try {
		crl = getCRL( certificate, null );
		removeCRL(crl);
	}
	catch (Exception x){
		
	}
	  

  }
  
  /**
   * Implementation of SslRevocationLookup.
   */
  public void removeCRL (X509CRL cert) {
	  String dirList[] = directory.list();
	    for( int i = 0; i < dirList.length; i++ ){
	    	try{
	    		File crlFile = new File(directory, dirList[i]);
	    		if(!crlFile.isDirectory()){
	    			    FileInputStream inputStream = new FileInputStream(crlFile);
	    				X509CRL crls[] = X509CertificateLoader.loadCRLs(inputStream);
	    				inputStream.close();

	    				for (int j = 0; j < crls.length; ++j) {

	    				      // The break stops reading a file already deleted; later files are
	    				      // still checked, so equal CRLs in several files are all removed.
	    				      if (crls[j].equals(cert) ) {
	    				    	//delete the file
	    				       crlFile.delete();
	    				       break;
	    				      }
	    				}
	    		}
	    		
	    	}
	    	catch (IOException x) {
	    		//Just ignore
	    	}
	    }
    
  }

  /**
   * Implementation of SslRevocationLookup.
   */
  public void addCRL (X509CRL crl, String uri) throws IOException {

    removeCRL(crl);
       
    String crlName = toFileName(crl.getIssuerDN().getName());
    
    int index = 0;
    String fileName;
    File file;
    
    // Tries suffixes from 0 upward: if name_0.crl and name_1.crl exist, it writes name_2.crl. The
    // increment comes after the File is built, so file keeps the free name.
    while(true){
    	fileName= crlName + "_" + index + ".crl";
    	
    	file = new File(directory, fileName);
    	
    	index++;
    	
    	if(!file.exists()){
    		break;
    	}
    }
    
    FileOutputStream cacheFile = new FileOutputStream(file);
    cacheFile.write(crl.getEncoded());
    cacheFile.close();
    
    //Purge old CRLs
    
    purgeUnusedCRLs();
  }
  
  /**
   * Maps an issuer name to a single file name component within the cache
   * directory.
   */
  private static String toFileName(String name) {
    StringBuffer buf = new StringBuffer(name.length());
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      // Separators, colons and control characters become underscores, so "CN=A/B" becomes "CN=A_B"
      // and the name stays one component within the directory.
      if (c == '/' || c == '\\' || c == ':' || c == File.separatorChar || c < 0x20) {
        c = '_';
      }
      buf.append(c);
    }
    return buf.toString();
  }

  public void purgeUnusedCRLs(){
  	
	Calendar oldestAllowed = new GregorianCalendar();
    oldestAllowed.setTime(new Date());
    // Age is judged by file modification time, not CRL dates; a file last written more than 2880
    // hours ago is deleted.
    oldestAllowed.add(Calendar.HOUR,-MAX_AGE_HOURS);
  	
    Date oldestDate = oldestAllowed.getTime();

	  
    String dirList[] = directory.list();
    
    for( int i = 0; i < dirList.length; i++ ){
    	
    	File crlFile = new File(directory, dirList[i]);
    	
    	if(!crlFile.isDirectory()){
    		
    		Date fileModified = new Date(crlFile.lastModified());
    		if(oldestDate.after(fileModified)){
    			crlFile.delete();
    		}
    	}
    }
  }
  
}
