package com.mivaria.operate.extension.ics;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The customer-service config that conf (func=customer) answers: the page's url and title, its
 * navigation style, and whether it is the service page (else the feedback page).
 */
public class CustomerModel implements ResponseModel {

    public boolean useService;
    public String title;
    public String url;
    public int navigation;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JSONLint().same(ApiProvider.CODE_SUCCESS, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject result) {
        useService = result.optInt("use_service") == 1;
        title = result.optString("title");
        url = result.optString("url");
        navigation = result.optInt("navigation");
    }
}
