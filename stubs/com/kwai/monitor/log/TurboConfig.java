/*
 * Stand-in for Kuaishou's conversion SDK config (outside code): holds what it was built with.
 */
package com.kwai.monitor.log;

import android.content.Context;

public class TurboConfig {

    public final String appId;
    public final String appName;
    public final boolean enableDebug;

    private TurboConfig(TurboConfigBuilder builder) {
        appId = builder.appId;
        appName = builder.appName;
        enableDebug = builder.enableDebug;
    }

    public static class TurboConfigBuilder {

        private String appId;
        private String appName;
        private boolean enableDebug;

        /**
         * The context is ignored in this stub, unlike Kuaishou's builder, which keeps it in the
         * config for the SDK's init.
         */
        public static TurboConfigBuilder create(Context context) {
            return new TurboConfigBuilder();
        }

        public TurboConfigBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TurboConfigBuilder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public TurboConfigBuilder setEnableDebug(boolean enableDebug) {
            this.enableDebug = enableDebug;
            return this;
        }

        public TurboConfig build() {
            return new TurboConfig(this);
        }
    }
}
