package com.mivaria.operate.report;

import android.app.Activity;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.network.Request;

/**
 * One experience point: an id from OpeExpId (or a like "area.step" id), the page it happened on
 * and the outcome's code and message. send() posts it with the common params and drops the reply.
 */
public class OpeExpReport {

    private String event = "";
    private String activity = "";
    private int code;
    private String message = "";

    public OpeExpReport setEvent(String event) {
        this.event = event;
        return this;
    }

    /**
     * Only the activity's class name is sent.
     */
    public OpeExpReport setActivity(Activity activity) {
        this.activity = activity == null ? "" : activity.getClass().getName();
        return this;
    }

    public OpeExpReport setCode(int code) {
        this.code = code;
        return this;
    }

    public OpeExpReport setMessage(String message) {
        this.message = message;
        return this;
    }

    public void send() {
        Request.post().api(ApiProvider.buildStkUrl("ope-exp"))
                .body(OperateProvider.getInstance().getCommonParams())
                .body("event", event)
                .body("activity", activity)
                .body("code", code)
                .body("message", message)
                .commit();
    }
}
