/*
 * Runs Runnables handed over by other threads one at a time on this thread. handOff waits for the
 * single slot to empty, fills it, wakes run, then waits again until run has executed the task and
 * cleared the slot, so the caller returns only after its task finished. Both methods lock this
 * thread object and swallow interrupts; only the stop flag set by shutdown ends the loop.
 */
package com.pelvaro.client.Ui.applet;

public class HandoffThread extends Thread {
   private volatile Runnable runnable = null;
   private volatile boolean stop = false;
   
   synchronized void handOff(Runnable r) {
      while (runnable != null) {
         try {
            wait();
         }
         catch (InterruptedException e) {}
      }
      runnable = r;
      notifyAll();
      while (runnable != null) {
         try {
            wait();
         }
         catch (InterruptedException e) {}
      }
   }
   
   public synchronized void run() {
      while (!stop) {
         try {
            if (runnable == null) {
               wait();
            }
         }
         catch (InterruptedException e) {}
         if (runnable != null) {
            try {
               runnable.run();
            }
            catch (RuntimeException e) {
               // The exception is printed rather than rethrown so the slot is still cleared and
               // the blocked caller is released.
               e.printStackTrace();
            }
            runnable = null;
            notifyAll();
         }
      }
   }
   
   public void shutdown() {
      stop = true;
      interrupt();
   }
}
