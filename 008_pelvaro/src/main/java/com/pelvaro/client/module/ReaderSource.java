package com.pelvaro.client.module;

/**
   Provides access to the data reader of a module.
*/
public interface ReaderSource
{
  /**
       @return a DataReader instance or null

       This method returns a DataReader instance appropriate for the current thread.
  */
   DataSource getReader();
}
