package com.pelvaro.client.module;

import com.pelvaro.client.capability.CapabilitySet;

import java.util.Date;

/**
   Interface that must be implemented by every module handler.

   The primary function of this interface is to provide facilities that 
   allow to configure a module.
 */
public interface ModuleInfo
{
  /**
     @return the type of the module represented by this handler.

     Return the type of the module represented by this handler.
  */
   int getKind();
  /**
     @return the priority of the module.

     Return the priority of the module.
  */
   int getPriority();
  /**
     @return the modifier flags of the module.

     Return the modifier flags of the module.
  */
   int getFlags();
  /**
     @return the name of the module.

     Name of the module.
  */
   String getName();
  /**
     @return the name of the module file

     Name of the module file.
  */
   String getFileName();
  /**
     @return the help text of the module

     Help text of the module.
  */
   String getHelpText();
  /**
     @return the time stamp of the module

     Time stamp of the module.
  */
   java.util.Date getTimestamp();
  /**
     @return the state of the module 0:Idle, 1:active

     Return the state of the module.
     0:Idle, 1:active
  */
   int getState();
  /**
     @return the status of the module 0:Idle, 1:active

     Return the status of the module.
     0:Idle, 1:active
  */
   int getStatus();
  /**
     @param state the status of the handler 0:Idle, 1:active

     Set the status of the handler.
     0:Idle, 1:active
  */
   void setState(int state);
  /**
     @return the capabilities of the module.

     Return the capabilities of the module.
  */
   CapabilitySet getCapability();
  /**
     @param capability capabilities of the module.

     Set the capabilities of the module.
  */
   void setCapability(CapabilitySet capability);
  
  /*
    Known kind of modules
   */
  static final int KIND_0 = 0x00;
  /**
   * Kind values are plain integers. DriverDescriptor always uses KIND_4, and UserInterfaceModule
   * uses KIND_0.
   */
  static final int KIND_1 = 0x01;
  static final int KIND_2 = 0x02;
  static final int KIND_3 = 0x03;
  static final int KIND_4 = 0x04;
  static final int KIND_5 = 0x05;
  static final int KIND_6 = 0x06;
  static final int KIND_7 = 0x07;
  static final int KIND_8 = 0x08;
  
  /*
    Known module states
  */
  static final int STATE_IDLE   = 0x0;   // Module initial state
  /**
   * ProtocolDriver starts its status at STATE_ACTIVE. In the implementations shown, setState
   * changes getStatus, not getState.
   */
  static final int STATE_ACTIVE = 0x1;   // Module active state
}
