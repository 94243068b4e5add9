package com.pelvaro.client.browse.http;

import com.pelvaro.client.browse.BrowseCredentials;

// Authentication details for a browse request. The OS type is "NT" when a
// domain is given and "UNIX" otherwise.
class AuthInfo {
  /**
   * Both constructors set this to 0, so getState always returns 0.
   */
  private int state = 2;

  private String user;

  private String password;

  private String context = "ctx1";

  private String domain;

  private String osType;

  AuthInfo(BrowseCredentials creds) {
    // The password is never taken from the credentials and is always null here.
    this(creds.getUsername(), null, creds.getDomain());
  }

  AuthInfo(String user, String pass, String domain) {
    state = 0;
    this.user = user;
    this.password = pass;
    this.domain = domain;
    // Any non-null domain gives "NT".
    osType = ((domain != null) ? "NT" : "UNIX");
  }

  int getState() {
    return state;
  }

  String getUser() {
    return user;
  }

  String getPassword() {
    return password;
  }

  String getContext() {
    return context;
  }

  String getDomain() {
    return domain;
  }

  String getOsType() {
    return osType;
  }
}
