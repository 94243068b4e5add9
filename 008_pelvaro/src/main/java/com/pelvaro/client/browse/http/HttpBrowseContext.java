/*
 * Carries the server, domain, user and derived domain type that a resolve query sends along with
 * it. The values are fixed at construction and only read back through the package getters.
 */
package com.pelvaro.client.browse.http;

import com.pelvaro.client.browse.BrowseSettings;

// Holds the authentication context used for HTTP browsing.
class HttpBrowseContext {

    static final int AUTH_NONE = 0;
    static final int AUTH_BASIC = 1;
    static final int AUTH_NTLM = 2;
    static final String DOMAIN_TYPE_NT = "NT";
    static final String DOMAIN_TYPE_UNIX = "UNIX";
    static final String DEFAULT_CONTEXT = "ctx1";
    private int authType = AUTH_NTLM;
    private String server;
    private String domain;
    private String context = DEFAULT_CONTEXT;
    private String user;
    private String domainType;

    HttpBrowseContext(BrowseSettings settings) {
        // Settings supply only the server and user, so the domain stays null on this path.
        this(settings.getServer(), null, settings.getUser());
    }

    HttpBrowseContext(String server, String domain, String user) {
        // Both constructors set this, replacing the field's initial value.
        this.authType = AUTH_NONE;
        this.server = server;
        this.domain = domain;
        this.user = user;
        // A non-null user gives NT. A null user, including one taken from settings without a user,
        // gives UNIX.
        this.domainType = (user != null ? DOMAIN_TYPE_NT : DOMAIN_TYPE_UNIX);

    }

    int getAuthType() {
        return authType;
    }

    String getServer() {
        return server;
    }

    String getDomain() {
        return domain;
    }

    String getContext() {
        return context;
    }

    String getUser() {
        return user;
    }

    String getDomainType() {
        return domainType;
    }
}
