/*
 * Checked exception labelled with the EXC_UNSUPPORTED_TW1_VERSION locale string, thrown when
 * opcode 131 arrives without a thinwire 1 decoder.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.util.Labeled;
import com.pelvaro.client.util.Marker;

public class ThinwireUnsupportedVersionException
    extends Exception
    implements Labeled, Marker {

  public String getLabel() {
    return LocaleStrings.engineStrings.getString("EXC_UNSUPPORTED_TW1_VERSION");
  }

}
