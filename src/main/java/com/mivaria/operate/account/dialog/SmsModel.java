package com.mivaria.operate.account.dialog;

import com.mivaria.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * Answer to sending an SMS code: code 0 gives the countdown; CODE_SMS_REQUIRED gives the number
 * and content of the SMS the user must send instead. Both count as success.
 */
public class SmsModel implements ResponseModel {

    public int countdown;
    public String number;
    public String content;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        int serverCode = body.optInt("code", -1);
        return serverCode == 0 || serverCode == LoginPresenter.CODE_SMS_REQUIRED;
    }

    @Override
    public void parse(JSONObject result) {
        countdown = result.optInt("countdown", 60);
        number = result.optString("number");
        content = result.optString("content");
    }

    public int getCountdown() {
        return countdown;
    }

    public String getNumber() {
        return number;
    }

    public String getContent() {
        return content;
    }
}
