package com.mivaria.operate.recharge;

/**
 * Recharge state the user center reads: a recharge that finished while the page was closed is
 * pending until the page has been told of it. The recharge flow that sets it is not part of this
 * build.
 */
public class ApiRecharge {

    private static final ApiRecharge INSTANCE = new ApiRecharge();

    private volatile boolean pendingRecharge;

    public static ApiRecharge getInstance() {
        return INSTANCE;
    }

    public boolean hasPendingRecharge() {
        return pendingRecharge;
    }

    public void clearPendingRecharge() {
        pendingRecharge = false;
    }
}
