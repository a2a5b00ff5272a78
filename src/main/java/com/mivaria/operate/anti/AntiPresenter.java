package com.mivaria.operate.anti;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

/**
 * The anti-addiction check after login. This build holds no real-name verification, so the check
 * passes and the user is not verified.
 */
public class AntiPresenter {

    @SuppressWarnings("unchecked")
    public void check(AlListener<Void> listener) {
        listener.onFinished(AlResult.OK);
    }

    public boolean isVerified() {
        return false;
    }
}
