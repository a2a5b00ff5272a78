package com.mivaria.operate.support.network;

/**
 * Where the SDK's network addresses are served from.
 */
public class NetworkContext {

    private static final Recovery RECOVERY = new Recovery();

    public static Recovery recovery() {
        return RECOVERY;
    }

    /**
     * Maps an address to the one it is served from after a domain recovery. No backup domain is
     * configured, so every address is served from itself.
     */
    public static class Recovery {

        public String lookup(String url) {
            return url;
        }
    }
}
