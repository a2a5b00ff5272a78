/*
 * Stand-in for the web engine hook's settings: records whether web speed-up was switched on.
 */
package com.mivaria.operate.dll.WebClient;

public class WebEngineConf {

    private static final WebEngineConf INSTANCE = new WebEngineConf();

    public volatile boolean webSpeedUp;

    public static WebEngineConf getInstance() {
        return INSTANCE;
    }

    public void setIsWebSpeedUp(boolean webSpeedUp) {
        this.webSpeedUp = webSpeedUp;
    }
}
