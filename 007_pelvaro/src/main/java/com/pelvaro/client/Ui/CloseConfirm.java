package com.pelvaro.client.ui;

public interface CloseConfirm {

   /**
    * Returns whether closing may continue.
    */
   boolean closeConfirm();

}
