package com.mivaria.operate.support.network;

import org.json.JSONObject;

/**
 * A reply body turned into a model. isSuccess sees the HTTP status and the whole body; parse
 * gets "result" when it is an object, else the whole body.
 */
public interface ResponseModel {

    boolean isSuccess(int code, JSONObject body);

    void parse(JSONObject result);
}
