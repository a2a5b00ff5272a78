package com.mivaria.operate.anti;

import com.mivaria.operate.support.AlResult;

/**
 * Reads the anti-addiction check's result: an error, or passed (code PASSED).
 */
public class AgaStatus {

    public static final int PASSED = 0;

    public static boolean isError(AlResult<?> result) {
        return !result.success();
    }

    public static boolean isPassed(AlResult<?> result) {
        return result.success() && result.code() == PASSED;
    }
}
