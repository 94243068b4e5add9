package com.pelvaro.client.module;

/**
   Interface that must be implemented by modules with extended interface.
 */
public interface ExtendedModule extends ModuleInfo
{
  /**
     @return the children of the module.

     Return the children of the module.
  */
   ModuleInfo[] getChildren();
  /**
     @return an entry that has the path of the local module

     Local module path entry.
  */
   String getFileUrl();  
  /**
     @return true if module is visible else false

     Indicate if the module is visible.
  */
   boolean isVisible();  
  /**
     @return true if module is enabled else false

     Indicate if the module is enabled.
  */
   boolean isEnabled();  
}
