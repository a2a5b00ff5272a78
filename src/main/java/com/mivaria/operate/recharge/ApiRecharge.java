package com.mivaria.operate.recharge;

/**
 * Recharge state the user center reads: a recharge that finished while the page was closed is
 * pending until the page has been told of it.
 */
public class ApiRecharge {

    private static final ApiRecharge INSTANCE = new ApiRecharge();

    private volatile boolean pendingRecharge;

    public static ApiRecharge getInstance() {
        return INSTANCE;
    }

    /**
     * Called by the recharge flow when a payment finished.
     */
    public void markPendingRecharge() {
        pendingRecharge = true;
    }

    public boolean hasPendingRecharge() {
        return pendingRecharge;
    }

    public void clearPendingRecharge() {
        pendingRecharge = false;
    }
}
