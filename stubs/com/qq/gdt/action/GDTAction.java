/*
 * Stand-in for Tencent GDT's conversion SDK entry (outside code): records what it is told.
 */
package com.qq.gdt.action;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GDTAction {

    /** What the SDK was told, oldest first; ActionUtils adds its reports here too. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void init(Context context, String appId, String secret) {
        calls.add("init:" + appId);
    }

    public static void start() {
        calls.add("start");
    }

    public static void logAction(String action) {
        calls.add("logAction:" + action);
    }
}
