/*
 * Stand-in for the anti-addiction (real-name verification) service, which this build doesn't
 * have: the check after login passes and the user is not verified, so the account choice follows.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

public class AntiPresenter {

    @SuppressWarnings("unchecked")
    public void check(AlListener<Void> listener) {
        listener.onFinished(AlResult.OK);
    }

    public boolean isVerified() {
        return false;
    }
}
