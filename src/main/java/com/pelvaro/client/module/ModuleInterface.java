package com.pelvaro.client.module;

/**
   Base interface that must be implemented by every module.

   The primary function of this interface is to provide facilities that 
   allow to configure a module.
 */
public interface ModuleInterface
{
  /**
     @param sink notification sink.

     Register a notification sink.
  */
   void setSink(ErrorHandler sink);
}
