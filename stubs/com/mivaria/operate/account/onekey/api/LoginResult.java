/*
 * Stand-in for the carrier one-key sign-in library's login result: the carrier's token, the kind
 * of one-key login it came from and whether the library fell back from its own page.
 */
package com.mivaria.operate.account.onekey.api;

public class LoginResult {

    private final String token;
    private final String onekeyType;
    private final boolean fallback;

    public LoginResult(String token, String onekeyType, boolean fallback) {
        this.token = token;
        this.onekeyType = onekeyType;
        this.fallback = fallback;
    }

    public String getToken() {
        return token;
    }

    public String getOnekeyType() {
        return onekeyType;
    }

    public boolean isFallback() {
        return fallback;
    }
}
