/*
 * Stand-in for the carrier one-key sign-in library's client credentials.
 */
package com.mivaria.operate.account.onekey.api;

public class Client {

    public String appId;
    public String appKey;

    public Client setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public Client setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }
}
