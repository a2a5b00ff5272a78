package com.mivaria.operate.impl.support;

import com.mivaria.operate.support.ChainedJSON;

/**
 * A ChainedJSON that also chains boolean puts.
 */
public class DLLJson extends ChainedJSON {

    @Override
    public DLLJson put(String name, boolean value) {
        super.put(name, (Object) value);
        return this;
    }
}
