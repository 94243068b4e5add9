/*
 * A Module that also exposes its own Modules, a title and required and optional flags.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.module.Module;

public interface ModuleContainer extends Module {
   Module[] getModules();

   String getTitle();

   boolean isRequired();

   boolean isOptional();
}
