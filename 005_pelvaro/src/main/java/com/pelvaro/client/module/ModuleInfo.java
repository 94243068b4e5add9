package com.pelvaro.client.module;

import com.pelvaro.client.capability.CapabilityList;

import java.util.Date;

/**
 * This interface defines the data a client module must provide.
 * 
 */
public interface ModuleInfo {

  /**
   * Values for getModuleClass. Nothing in this interface checks that a module returns one of them.
   */
  public static final int MODULE_CLASS_0 = 0;

  public static final int MODULE_CLASS_1 = 1;

  public static final int MODULE_CLASS_2 = 2;

  public static final int MODULE_CLASS_3 = 3;

  public static final int MODULE_CLASS_4 = 4;

  public static final int MODULE_CLASS_5 = 5;

  public static final int MODULE_CLASS_6 = 6;

  public static final int MODULE_CLASS_7 = 7;

  public static final int MODULE_CLASS_8 = 8;

  /**
   * Values for getEncodingType and setEncodingType. Only these two are defined here.
   */
  public static final int ENCODING_TYPE_0 = 0;

  public static final int ENCODING_TYPE_1 = 1;

  /**
   * @return ModuleClass
   */
  public int getModuleClass();

  /**
   * @return version
   */
  public int getVersionL();

  /**
   * @return version
   */
  public int getVersionH();

  /**
   * @return Module name
   */
  public String getModuleName();

  /**
   * @return Host module name
   */
  public String getHostModuleName();

  /**
   * @return Module date
   */
  public Date getModuleDate();

  /**
   * @return Module size
   */
  public int getModuleSize();

  /**
   * @return ModuleEncodingType
   */
  public int getEncodingType();

  /**
   * @param encodingType new encoding
   */
  public void setEncodingType(int encodingType);

  /**
   * @return CapabilityList
   */
  public CapabilityList getCapabilityList();

  /**
   * Set the CapabilityList
   * 
   * @param capabilityList
   */
  public void setCapabilityList(CapabilityList capabilityList);

}
