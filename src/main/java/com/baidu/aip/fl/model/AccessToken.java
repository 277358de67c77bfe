/*
 * Immutable holder of the access_token string that APIService appends to its POST requests.
 */
package com.baidu.aip.fl.model;

public class AccessToken {
    private final String accessToken;

    public AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
