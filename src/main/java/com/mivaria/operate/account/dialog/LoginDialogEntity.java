package com.mivaria.operate.account.dialog;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The login dialog's content: its login types with their tab titles, in order, the protocol texts
 * asked before each login way and the device check's texts.
 */
public class LoginDialogEntity implements ResponseModel {

    public final ArrayList<String> loginTypes = new ArrayList<>();
    public final ArrayList<String> titles = new ArrayList<>();
    public ProtocolEntity protocol;
    public CheckEntity check;
    /**
     * The masked number the one-key tab shows.
     */
    public String mobile = "";

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JSONLint().same(ApiProvider.CODE_SUCCESS, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject result) {
        JSONArray types = result.optJSONArray("login_types");
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject type = types.optJSONObject(i);
            loginTypes.add(type.optString("type"));
            titles.add(type.optString("title"));
        }
        protocol = new ProtocolEntity(ConfigModel.getSubObject(result, "protocol"));
        check = new CheckEntity(ConfigModel.getSubObject(result, "device_check"));
    }

    /**
     * A copy for one dialog, with the one-key tab only when one-key login can be used.
     */
    public LoginDialogEntity withQuickLogin(boolean isOneKey, String mobile) {
        LoginDialogEntity entity = new LoginDialogEntity();
        for (int i = 0; i < loginTypes.size(); i++) {
            if (isOneKey || !LoginPresenter.TYPE_ONEKEY.equals(loginTypes.get(i))) {
                entity.loginTypes.add(loginTypes.get(i));
                entity.titles.add(titles.get(i));
            }
        }
        entity.protocol = protocol;
        entity.check = check;
        entity.mobile = mobile;
        return entity;
    }
}
