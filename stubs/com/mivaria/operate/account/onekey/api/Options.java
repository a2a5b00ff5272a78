/*
 * Stand-in for the carrier one-key sign-in library's init options.
 */
package com.mivaria.operate.account.onekey.api;

import android.content.Context;

public class Options {

    public boolean debug;
    public Context context;

    public Options setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public Options setContext(Context context) {
        this.context = context;
        return this;
    }
}
