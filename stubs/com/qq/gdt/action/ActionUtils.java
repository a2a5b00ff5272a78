/*
 * Stand-in for Tencent GDT's conversion SDK reports (outside code): records each in GDTAction.calls.
 */
package com.qq.gdt.action;

public class ActionUtils {

    public static void onRegister(String method, boolean success) {
        GDTAction.calls.add("onRegister:" + method + ":" + success);
    }

    public static void onLogin(String method, boolean success) {
        GDTAction.calls.add("onLogin:" + method + ":" + success);
    }

    public static void onPurchase(String type, String name, String id, int num, String channel,
                                  String currency, int amount, boolean success) {
        // This stub drops id and num from the recorded purchase, so they cannot be checked.
        GDTAction.calls.add("onPurchase:" + type + ":" + name + ":" + channel + ":" + currency + ":" + amount + ":" + success);
    }
}
