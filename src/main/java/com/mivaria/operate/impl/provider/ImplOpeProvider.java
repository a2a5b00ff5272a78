package com.mivaria.operate.impl.provider;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.provider.OperateProvider;

import java.util.Map;

/**
 * What the game tools take from the SDK: the params every tool request carries.
 */
public class ImplOpeProvider {

    private static final ImplOpeProvider INSTANCE = new ImplOpeProvider();

    private final ParamsProvider paramsProvider = new ParamsProvider();

    public static ImplOpeProvider getInstance() {
        return INSTANCE;
    }

    public ParamsProvider getParamsProvider() {
        return paramsProvider;
    }

    public static class ParamsProvider {

        /**
         * The SDK's common params and the logged-in uid; a new map each call.
         */
        public Map<String, String> getCommonParams() {
            return OperateProvider.getInstance().getCommonParams().chain("uid", DLLImplApk.singleton().getProvider().getUid());
        }

        /**
         * This device's id.
         */
        public String identity() {
            return OperateProvider.getInstance().device().getAndroidId();
        }
    }
}
