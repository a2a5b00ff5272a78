package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.support.persist.SdkSerialize;

import java.util.Observable;

/**
 * The account store: the platform login (kept on disk for the next auto login), the platform
 * user and the sub-account played with. Observers are told each LoginStatus change.
 */
public class UserProvider extends Observable {

    public enum LoginStatus {
        onLogin, onLogout
    }

    private LoginEntity loginEntity;
    private PlatformUserInfoEntity platformUserInfo;
    private UserInfoEntity userInfo;

    public LoginEntity getLoginEntity() {
        return loginEntity;
    }

    public void setLoginEntity(LoginEntity loginEntity) {
        this.loginEntity = loginEntity;
        if (loginEntity != null) {
            SdkSerialize.serialize(loginEntity);
        }
    }

    /**
     * Keeps a refreshed login token, on disk too.
     */
    public void updateToken(String token) {
        if (loginEntity != null) {
            loginEntity.token = token;
            SdkSerialize.serialize(loginEntity);
        }
    }

    public PlatformUserInfoEntity getPlatformUserInfo() {
        return platformUserInfo;
    }

    public void setPlatformUserInfo(PlatformUserInfoEntity platformUserInfo) {
        this.platformUserInfo = platformUserInfo;
    }

    public UserInfoEntity getUserInfo() {
        return userInfo;
    }

    /**
     * The player the startup chain reads: an empty one, with no token, when nobody is logged in.
     */
    public UserInfoEntity getUser() {
        return userInfo != null ? userInfo : new UserInfoEntity();
    }

    public void setUserInfo(UserInfoEntity userInfo) {
        this.userInfo = userInfo;
    }

    public void onUserInfoLoaded() {
        setChanged();
        notifyObservers(LoginStatus.onLogin);
    }

    /**
     * Forgets the login, the stored one too, so the next login asks again.
     */
    public void clear() {
        loginEntity = null;
        platformUserInfo = null;
        userInfo = null;
        SdkSerialize.serialize(new LoginEntity());
        setChanged();
        notifyObservers(LoginStatus.onLogout);
    }
}
