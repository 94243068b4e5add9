/*
 * Default load checks: not loadable, and loading allowed for any profile.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.icaprofile.IcaProfileReader;

public abstract class BaseCanLoad
{
  public boolean isLoadable()
  {
    return false;
  }

  public boolean shouldLoad(IcaProfileReader profile)
  {
    return true;
  }
}
