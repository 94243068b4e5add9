/*
 * A loadable module whose isLoadable check always reports true.
 */
package com.pelvaro.client.module.pd.encrypt;

public class CanLoad extends com.pelvaro.client.module.LoadableModule
{
  final public boolean isLoadable()
  {
    return true;
  }
}
