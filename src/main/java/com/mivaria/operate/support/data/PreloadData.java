package com.mivaria.operate.support.data;

/**
 * Something loaded ahead of need through PreloadDataProvider.
 */
public abstract class PreloadData {

    public abstract void load(DataListener<Object> dataListener);
}
