package com.mivaria.operate.impl.provider;

import com.mivaria.operate.provider.ApiProvider;

/**
 * Addresses of the game-tool part, built from the SDK's api domain ({@link ApiProvider}).
 */
public class ImplApiProvider {

    /**
     * Where the game-tool part sends its tracking events (DLR).
     */
    public static String trackApi() {
        return ApiProvider.buildStkUrl("impl-track");
    }
}
