package com.pelvaro.client.module;

import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.ModuleHost;
import com.pelvaro.client.ProtocolException;

/**
 * Extends ModuleInfo, so each instance also reports its class, versions, names and capabilities.
 */
public interface ModuleInstance extends ModuleInfo {

  /**
   * Assigns objects that the module needs for its operation.
   * 
   * @param context the context from which the module shall find its I/O objects
   * @throws ProtocolException if initialization fails
   */
  void initialize(ModuleHost context, ProfileReader profileReader)
      throws ProtocolException;

  /**
   * Module callback
   */
  void open();

  /**
   * Module callback
   */
  void close();
}
