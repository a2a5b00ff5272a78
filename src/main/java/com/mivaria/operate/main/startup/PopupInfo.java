/*
 * Asks the server, with the common parameters plus the user's token, whether a web popup should be
 * shown, and shows it through GeneralHtmlFragment when the response carries a non-empty url. Every
 * other outcome falls through to Startup.showStartup on the activity current at that moment. That
 * includes a JSON error while preparing the popup. When a popup is shown, a snap listener on
 * PublicEvent.tag(3) is registered first, so the startup chain continues through showStartup once
 * that event fires.
 */
package com.mivaria.operate.main.startup;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.component.web.GeneralHtmlFragment;
import com.mivaria.operate.main.PublicEvent;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.xbus.XBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupInfo {

  public static String apkUrl;
  public final static String popupUrl = ApiProvider.stkBaseUrl + "activity-PopupInfo";

  public static void requestPopup() {
    // Captured before the request, so the popup attaches to the activity current at call time. The
    // fallback paths look the current activity up again when the response arrives.
    Activity activity = OperateProvider.getInstance().getCurrentActivity();
    HashMap params = OperateProvider.getInstance().getCommonParams();
    String token = OperateProvider.getInstance().getUserProvider().getUser().getToken();
    params.put("token", token);
    Request.post().api(popupUrl).body(params).execute(PopupModel.class, result -> {
      if (result.data() != null) {
        PopupModel popupModel = result.data();
        JSONObject json = popupModel.json;
        // The url check needs json to be non-null; PopupModel.isSuccess requires the code field to
        // be CODE_SUCCESS and result to be non-empty.
        if (result.success() && result.code() == ApiProvider.CODE_SUCCESS && !TextUtils.isEmpty(json.optString("url"))) {

          // Registered before the popup is shown, so the event that resumes the startup chain
          // can't fire before anyone listens.
          XBus.singleton().registerSnap(PublicEvent.tag(3), args -> {
            Startup.showStartup(OperateProvider.getInstance().getCurrentActivity());
          });

          try {
            // Added to the response JSON itself, which is then passed whole to the fragment as its
            // configuration.
            json.put("transparent", true);
            json.put("progress", "none");
            GeneralHtmlFragment.show(activity, json);
          } catch (JSONException e) {
            Startup.showStartup(OperateProvider.getInstance().getCurrentActivity());
            e.printStackTrace();
          }
        } else {
          Startup.showStartup(OperateProvider.getInstance().getCurrentActivity());
        }
      } else {
        Startup.showStartup(OperateProvider.getInstance().getCurrentActivity());
      }
    });
  }

  public static class PopupModel implements ResponseModel {
    public JSONObject json;
    public String apkUrl;

    @Override
    public boolean isSuccess(int code, JSONObject payload) {
      // Looks only at the payload's code and result fields; the HTTP code argument is not
      // consulted.
      return new JSONLint().same(ApiProvider.CODE_SUCCESS, "code").notEmpty("result").on(payload);
    }

    @Override
    public void parse(JSONObject payload) {
      // Keeps the whole payload, which requestPopup reads url from and hands to the fragment.
      this.json = payload;
      this.apkUrl = payload.optString("apk_url");
    }
  }
}
