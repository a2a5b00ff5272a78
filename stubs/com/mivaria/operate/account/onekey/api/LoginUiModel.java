/*
 * Stand-in for the carrier one-key sign-in library's page settings.
 */
package com.mivaria.operate.account.onekey.api;

public class LoginUiModel {

    public boolean customUi;

    public LoginUiModel setCustomUi(boolean customUi) {
        this.customUi = customUi;
        return this;
    }
}
