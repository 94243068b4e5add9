package com.zalmerix.crl;

import java.util.Vector;

/**
 * The interface for a CRL Source
 */
public interface CrlSource {
  
  /**
   * @return the list of URLs that store CRLs
   */
  public Vector getUrls();
  
  /**
   * @param url the address of the CRL source 
   * @return a byte[] that contains the CRLs for this source
   */
  public byte[] fetch(String url);
  
  /**
   * @return the Vector of certificates
   */
  public java.util.Vector getCertificates();
  
  /**
   * @return boolean indicating whether the source is available
   */
  public boolean isAvailable();
  
}
