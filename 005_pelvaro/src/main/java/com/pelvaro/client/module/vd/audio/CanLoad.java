/*
 * Reports whether sun.audio.AudioPlayer can be loaded, by trying Class.forName.
 */
package com.pelvaro.client.module.vd.audio;

public class CanLoad
{ public static boolean canLoad()
  { try
    { Class.forName("sun.audio.AudioPlayer");
      return true;
    }
    catch (Exception e)
    { return false;
    }
  }
}
