/*
 * A named thread whose only work is calling setupApplet on the applet passed in.
 */
package com.pelvaro.client.Ui.applet;

class ProxyWorkerThread extends Thread{
   private final ProxyApplet _parent;

   ProxyWorkerThread(ProxyApplet parent, String name){
      super(name);
      _parent = parent;
   }

   public void run(){
      _parent.setupApplet();
   }
}
