/*
 * Maps resource keys to absolute file paths; External fills it during load, and DLR afterwards
 * only reads it through contains and getPath.
 */
package com.mivaria.operate.impl.dlr;

import java.util.HashMap;
import java.util.Map;

/**
 * DLR 资源索引，维护 key 到本地绝对路径的映射。
 * <p>初始化时一次性填充，之后只读。</p>
 */
class DLRIndex {

    public final Map<String, String> paths = new HashMap<>();

    public void put(String key, String path) {
        paths.put(key, path);
    }

    public String getPath(String key) {
        return paths.get(key);
    }

    public boolean contains(String key) {
        return paths.containsKey(key);
    }
}
