/*
 * Pairs a page URL, fixed at construction, with a position that setPosition can change later.
 */
package com.pelvaro.client.help;

import java.net.URL;

class HistoryEntry {
  public HistoryEntry(URL url, int pos) {
      this.url = url;
      position = pos;
  }

  int getPosition() {
      return position;
  }

  URL getUrl() {
      return url;
  }

  void setPosition(int pos) {
      position = pos;
  }

  private URL url;
  private int position;
}
