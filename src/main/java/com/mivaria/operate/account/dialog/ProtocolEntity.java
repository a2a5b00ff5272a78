package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/**
 * The protocol texts the login dialog asks the user to accept before a login method: a title,
 * the tips for each login way and the accept button's text. Missing keys read as "".
 */
public class ProtocolEntity {

    private final String title;
    private final String quickTips;
    private final String passwordTips;
    private final String oneKeyTips;
    private final String phoneTips;
    private final String acceptText;

    public ProtocolEntity(JSONObject json) {
        title = json.optString("title");
        quickTips = json.optString("quick_tips");
        passwordTips = json.optString("password_tips");
        oneKeyTips = json.optString("onekey_tips");
        phoneTips = json.optString("phone_tips");
        acceptText = json.optString("accept_text");
    }

    public String getTitle() {
        return title;
    }

    public String getQuickTips() {
        return quickTips;
    }

    public String getPasswordTips() {
        return passwordTips;
    }

    public String getOneKeyTips() {
        return oneKeyTips;
    }

    public String getPhoneTips() {
        return phoneTips;
    }

    public String getAcceptText() {
        return acceptText;
    }
}
