package com.pelvaro.client.module;

import com.pelvaro.client.icaprofile.IcaProfile;

public abstract class BaseCanLoad
{
  public boolean isLoadable()
  {
    return false;
  }

  public boolean shouldLoad(IcaProfile profile)
  {
    return true;
  }
}
