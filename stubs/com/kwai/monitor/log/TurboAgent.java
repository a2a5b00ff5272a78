/*
 * Stand-in for Kuaishou's conversion SDK entry (outside code): records what it is told.
 */
package com.kwai.monitor.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TurboAgent {

    /** What the SDK was told, oldest first. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void init(TurboConfig config) {
        calls.add("init:" + config.appId + ":" + config.appName);
    }

    public static void onRegister() {
        calls.add("onRegister");
    }

    public static void onPay(double amount) {
        calls.add("onPay:" + amount);
    }
}
