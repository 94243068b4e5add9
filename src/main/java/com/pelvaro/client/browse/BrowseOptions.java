package com.pelvaro.client.browse;

import com.pelvaro.client.icaprofile.IcaProfileReader;

public final class BrowseOptions {
    private String username;
    private String domain;
    private String password;

    private BrowseOptions(String username, String domain, String password) {
        this.username = username;
        this.domain = domain;
        this.password = password;
    }

    /**
     * Get the browse credentials from the profile
     */
    public final static BrowseOptions fromProfile(IcaProfileReader profile) {
        // Get credentials
        String username = profile.getString("username", null);
        String domain = profile.getString("domain", null);
        String password = null;

        if (username == null) {
            return null;
        }

        return new BrowseOptions(username, domain, password);
    }

    /**
     * Get the username for the credentials
     *
     * @return username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Get the domain for the credentials
     *
     * @return domain
     */
    public String getDomain() {
        return domain;
    }
}
