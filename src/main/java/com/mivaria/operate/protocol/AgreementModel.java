/*
 * Parses the agreement response into display strings, the OK and cancel button names and actions,
 * a click URL, and a flag telling whether this device matches a list the server sent. isSuccess
 * accepts only a body whose code equals CODE_SUCCESS and whose result is non-empty.
 */
package com.mivaria.operate.protocol;

import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.persist.PublicSetting;

import org.json.JSONObject;

class AgreementModel implements ResponseModel {

  public String title;
  public String content;
  public String readText;
  public String okButtonName;
  public String cancelButtonName;
  public String okFunc;
  public String cancelFunc;
  public String clickUrl;
  public boolean deviceMatched;

  public AgreementModel() {}

  @Override
  public boolean isSuccess(int code, JSONObject payload) {
    return new JSONLint().same(ApiProvider.CODE_SUCCESS, "code").notEmpty("result").on(payload);
  }

  @Override
  public void parse(JSONObject payload) {
    title = payload.optString("title");
    content = payload.optString("content");
    readText = payload.optString("read");
    clickUrl = payload.optString("click_url");
    JSONObject okBtn = payload.optJSONObject("btn_ok");
    // A missing btn_ok or btn_cancel object leaves both of its fields null, not empty.
    okButtonName = okBtn == null ? null : okBtn.optString("name");
    okFunc = okBtn == null ? null : okBtn.optString("func");
    JSONObject cancelBtn = payload.optJSONObject("btn_cancel");
    cancelButtonName = cancelBtn == null ? null : cancelBtn.optString("name");
    cancelFunc = cancelBtn == null ? null : cancelBtn.optString("func");

    // device_eigen is a comma-separated list. deviceMatched is set when any entry is a substring
    // of Device.Model joined with the sdk_simulate_cloud_model setting. For example, "X1,Y2"
    // matches the model "ab-X1". An empty entry between two commas matches every device.
    String deviceEigen = payload.optString("device_eigen","");
    if (!TextUtils.isEmpty(deviceEigen)){
      String cloudModel = PublicSetting.get("sdk_simulate_cloud_model", "");
      String currentDeviceEigen = Device.Model + cloudModel;
      String[] deviceEigenArray = deviceEigen.split(",");
      for (String eigen : deviceEigenArray){
        if (currentDeviceEigen.contains(eigen)){
          deviceMatched = true;
          break;
        }
      }
    }
  }
}
