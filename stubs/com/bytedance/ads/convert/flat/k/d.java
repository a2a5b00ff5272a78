/*
 * Stand-in for an internal (obfuscated) class of the ByteDance ad-conversion SDK (outside code):
 * an OAID lookup's result, the id (a) and an error message (h).
 */
package com.bytedance.ads.convert.flat.k;

public class d {

    public String a;
    public String h;
}
