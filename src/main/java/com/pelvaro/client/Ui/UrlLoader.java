/*
 * Declares loading of a URL given as a string, which may fail with I/O errors.
 */
package com.pelvaro.client.Ui;

import java.io.IOException;
import java.net.MalformedURLException;

public interface UrlLoader {

  void loadUrl(String url) throws MalformedURLException, IOException;
}
