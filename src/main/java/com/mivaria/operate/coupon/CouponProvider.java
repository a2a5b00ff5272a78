package com.mivaria.operate.coupon;

import android.text.TextUtils;

import com.mivaria.operate.coupon.couppop.CouponFloat;
import com.mivaria.operate.provider.OperateProvider;

/**
 * The coupon step that ends the startup chain: the config's coupon popup page over the game.
 */
public class CouponProvider {

    private static final CouponProvider INSTANCE = new CouponProvider();

    public static CouponProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the coupon popup on the current activity, unless the config names no coupon page.
     * isCustomPopup tells whether the chain ended in custom-popup mode; the page is the same.
     */
    public void showCoupon(boolean isCustomPopup) {
        if (!TextUtils.isEmpty(OperateProvider.getInstance().getConfig().coupon.myEnterUrlV2)) {
            CouponFloat.getInstance().openCoupPop(OperateProvider.getInstance().getCurrentActivity(), null);
        }
    }
}
