package com.pelvaro.client.module;

import com.pelvaro.client.icaprofile.IcaProfile;

/**
   Interface that must be implemented by every module.

   The primary function of this interface is to provide facilities that 
   allow to configure a module.
 */
public interface ModuleHandler extends ModuleInfo
{
  /**  
     @param profile the ICA profile

     Load module parameters from the ICA profile.
  */
  void load(IcaProfile profile) throws ModuleException;
}
