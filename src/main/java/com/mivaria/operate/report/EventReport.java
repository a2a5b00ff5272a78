/*
 * Builds analytics events from the static fields of EventId.EventAttribute and sends them as GET
 * requests. Most report methods assemble a small JSON object and pass it to reportWithTimeline,
 * which stamps a TIMELINE millis value and routes the event to the configured collect url.
 * postEventParams then flattens the JSON into the common request params, posts an optional toast
 * notice on XBus and adds the event id. A few methods use Tracker instead, and some pending
 * referrers are cleared once they have been sent.
 */
package com.mivaria.operate.report;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.main.PublicEvent;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.persist.PublicSetting;
import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;
import com.mivaria.operate.support.xbus.XBus;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; the only mutable state of its own is lastInstallReportTime, while
 * everything else it reports lives in EventId.EventAttribute.
 */
@Deprecated(since = "1.11.1")
public class EventReport {
  public static final String keyReferrer = "referrer";
  public static final String keyElementName = "element_name";
  public static final String keyElementContent = "element_content";
  public static final String keyAdditionalInformation = "additional_information";
  public static final String traceKey = "YOUR_TRACE_KEY";
  public static final String keyToastOpen = "key_set_toast_open";
  /**
   * Bound to the main looper, so delayed reports from reportDelayed run on the main thread
   * whatever thread posted them.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Time in millis of the last install report that passed the duplicate check; starting at 0 lets
   * the first call through.
   */
  public static long lastInstallReportTime = 0;


  /**
   * With immediate true the event is sent at once on the caller's thread and delay is ignored;
   * otherwise it is posted to the main handler and sent after delay ms. reportEvent sends no
   * attributes, so the payload is only the TIMELINE taken when the report finally runs.
   */
  public static void reportDelayed(String event, boolean immediate, int delay) {
    if (immediate) {

      reportEvent(event);
    } else {

      mainHandler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              AlLog.v("delay report event '%s' after %s(ms)", event, delay);
              reportEvent(event);
            }
          },
          delay);
    }
  }

  /**
   * Sends an empty payload; reportWithTimeline then adds only TIMELINE.
   */
  public static void reportEvent(String event) {
    reportWithTimeline(event, "");
  }

  public static void reportCouponExposure() {
    reportWithTimeline(EventId.exposureCouponDialog, buildCouponJson());
  }

  /**
   * Goes through Tracker rather than the GET path below. referrer is left out when it is empty,
   * while element_name is always put.
   */
  public static void reportDownloadAppClick() {
    TrackEvent event = Tracker.make(EventId.downloadAppPopupClick);
    if (!TextUtils.isEmpty(EventId.EventAttribute.downloadReferrer)) {
      event.put("referrer", EventId.EventAttribute.downloadReferrer);
    }
    event.put(keyElementName, EventId.EventAttribute.downloadElementName).commit();
  }

  public static void reportDownloadAppExposure() {
    JSONObject jsonObj = new JSONObject();
    try {
      // Unlike the click report, referrer is always put here, even as an empty string.
      jsonObj.put("referrer", EventId.EventAttribute.downloadReferrer);
    } catch (Exception e) {
      e.printStackTrace();
    }
    reportWithTimeline(EventId.downloadAppPopupExposure, jsonObj.toString());
  }

  public static void reportDownloadAppSuccess() {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("referrer", EventId.EventAttribute.downloadReferrer);
    } catch (Exception e) {
      e.printStackTrace();
    }
    reportWithTimeline(EventId.downloadAppSuccess, jsonObj.toString());
  }

  public static void reportClickExitDialog() {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("item_id", EventId.EventAttribute.exitItemId);
      jsonObj.put("item_name", EventId.EventAttribute.exitItemName);
      jsonObj.put(keyElementName, EventId.EventAttribute.exitElementName);
      jsonObj.put(keyElementContent, EventId.EventAttribute.exitElementContent);
    } catch (Exception e) {
      e.printStackTrace();
    }
    reportWithTimeline(EventId.clickExitDialog, jsonObj.toString());
  }

  public static void reportExposureExitDialog() {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("item_id", EventId.EventAttribute.exitItemId);
      jsonObj.put("item_name", EventId.EventAttribute.exitItemName);
    } catch (Exception e) {
      e.printStackTrace();
    }
    reportWithTimeline(EventId.exposureExitDialog, jsonObj.toString());
  }

  public static void reportExposureBall() {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put(keyElementName, "");
      jsonObj.put(keyElementContent, EventId.EventAttribute.streamerElementContent);
    } catch (Exception e) {
      e.printStackTrace();
    }
    reportWithTimeline(EventId.exposureBall, jsonObj.toString());
  }

  public static void reportInstallSuccess() {
    long currentTime = System.currentTimeMillis();
    // Drops a call made less than 3000 ms after the last accepted one, and a blocked call does not
    // move the timestamp. Accepted at 10000, a call at 12000 is dropped (2000 < 3000), and one at
    // 13000 passes because 3000 is not less than 3000.
    if (currentTime - lastInstallReportTime < 3000) {
      AlLog.e("reportInstallVendingSuccess BLOCKED, duplicate within 5s");
      return;
    }
    lastInstallReportTime = currentTime;
    TrackEvent event = Tracker.make(EventId.installAppSuccess);
    if (!TextUtils.isEmpty(EventId.EventAttribute.downloadReferrer)) {
      event.put("referrer", EventId.EventAttribute.downloadReferrer);
    }
    event.commit();
  }

  public static void reportLoginAccount() {
    JSONObject jsonObj = new JSONObject();
    String lastReferrerId = EventId.EventAttribute.defaultAccountReferrer;
    try {
      // The pending referrer, if set, wins over the default and is consumed by this call.
      if (!TextUtils.isEmpty(EventId.EventAttribute.pendingAccountReferrer)) {
        lastReferrerId = EventId.EventAttribute.pendingAccountReferrer;
        EventId.EventAttribute.pendingAccountReferrer = "";
      }
      jsonObj.put("referrer", lastReferrerId);
    } catch (Exception e) {
      e.printStackTrace();
    }
    reportWithTimeline(EventId.loginAccount, jsonObj.toString());
  }

  /**
   * Shares the login_popup_click event id with reportLoginDialogClick below; only the fields
   * differ.
   */
  public static void reportLoginPopupClick() {
    try {
      JSONObject jsonObj = new JSONObject();
      jsonObj.put(keyElementName, EventId.EventAttribute.updatePopupElementName);
      jsonObj.put(keyReferrer, EventId.EventAttribute.loginPopupReferrer);
      jsonObj.put(keyElementContent, EventId.EventAttribute.updatePopupElementContent);
      reportWithTimeline(EventId.loginPopupClick, jsonObj.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * A click in the login dialog's protocol check: policyAction as the element, loginWay as the
   * referrer.
   */
  public static void reportLoginDialogClick() {
    try {
      JSONObject jsonObj = new JSONObject();
      jsonObj.put(keyElementName, EventId.EventAttribute.policyAction);
      jsonObj.put(keyReferrer, EventId.EventAttribute.loginWay);
      reportWithTimeline(EventId.loginPopupClick, jsonObj.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void reportLoginSuccess() {
    JSONObject jsonObj = new JSONObject();
    String lastReferrerId = EventId.EventAttribute.loginStorageReferrer;
    // The match test uses loginStorageReferrer itself, before any pending override, and the
    // storage event is sent ahead of login success.
    if (lastReferrerId.equals(Res.getString(Res.string("thee_ope_event_id_login_storage")))) {
      reportLoginStorageExternal();
    }
    try {
      if (!TextUtils.isEmpty(EventId.EventAttribute.pendingLoginReferrer)) {
        lastReferrerId = EventId.EventAttribute.pendingLoginReferrer;
        EventId.EventAttribute.pendingLoginReferrer = "";
      }
      jsonObj.put("referrer", lastReferrerId);
      // login_type comes from the stored KEY_LOGIN_SOURCE preference, or "" when it is unset.
      jsonObj.put("login_type", SdkPreference.get("KEY_LOGIN_SOURCE", ""));
    } catch (Exception e) {
      e.printStackTrace();
    }

    reportWithTimeline(EventId.loginSuccess, jsonObj.toString());
  }

  public static void reportExposureWeihuDialog() {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("item_name", EventId.EventAttribute.weihuItemName);
      jsonObj.put("item_type", EventId.EventAttribute.weihuItemType);
    } catch (Exception e) {
      e.printStackTrace();
    }
    reportWithTimeline(EventId.exposureWeihuDialog, jsonObj.toString());
  }

  public static void reportOpenBall() {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put(keyElementName, "");
      jsonObj.put(keyElementContent, EventId.EventAttribute.streamerElementContent);
    } catch (Exception e) {
      e.printStackTrace();
    }
    reportWithTimeline(EventId.openBall, jsonObj.toString());
  }

  public static void reportLoginStorageExternal() {
    JSONObject jsonObj;
    try {
      jsonObj = new JSONObject();
      jsonObj.put(keyReferrer, EventId.EventAttribute.externalReferrer);
      jsonObj.put("trace", EventId.EventAttribute.traceId);
      reportWithTimeline(EventId.loginStatusStorageExternal, jsonObj.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void reportGameUpdatePopupClick() {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put(keyReferrer, EventId.EventAttribute.realnameReferrer);
      jsonObj.put(keyElementName, EventId.EventAttribute.realnameElementName);
    } catch (Exception e) {
      e.printStackTrace();
    }
    reportWithTimeline(EventId.gameUpdatePopupClick, jsonObj.toString());
  }

  public static void reportGameUpdatePopupExposure() {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put(keyReferrer, EventId.EventAttribute.realnameReferrer);
      jsonObj.put("item_type", EventId.EventAttribute.gameUpdateItemType);
    } catch (Exception e) {
      e.printStackTrace();
    }

    reportWithTimeline(EventId.gameUpdatePopupExposure, jsonObj.toString());
  }

  public static void reportExposureAdDialog(boolean isTarget) {
    JSONObject jsonObj = new JSONObject();
    try {
      // Target ad dialogs carry no item_id, and the event id also switches on isTarget.
      if (!isTarget) {
        jsonObj.put("item_id", EventId.EventAttribute.adItemId);
      }
      jsonObj.put("item_name", EventId.EventAttribute.adItemName);
      jsonObj.put("item_type", EventId.EventAttribute.adItemType);
      jsonObj.put("things_type", EventId.EventAttribute.adThingsType);
    } catch (Exception e) {
      e.printStackTrace();
    }
    reportWithTimeline(
        isTarget ? EventId.exposureTargetAdDialog : EventId.exposureLaunchAdDialog,
        jsonObj.toString());
  }

  /**
   * Posts to the caller's apiUrl instead of the configured collect url; TIMELINE is still added.
   */
  public static void reportPolicyPopupClick(String apiUrl) {
    try {
      JSONObject jsonObj = new JSONObject();
      jsonObj.put(keyReferrer, EventId.EventAttribute.policyReferrer);
      jsonObj.put(keyElementName, EventId.EventAttribute.policyElementName);

      reportWithTimelineAndEvent(apiUrl, EventId.policyPopupClick, jsonObj.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void reportClickAdDialog(boolean isTarget) {
    JSONObject jsonObj = new JSONObject();
    try {
      // Same payload rule as the exposure report: target dialogs carry no item_id.
      if (!isTarget) {
        jsonObj.put("item_id", EventId.EventAttribute.adItemId);
      }
      jsonObj.put("item_name", EventId.EventAttribute.adItemName);
      jsonObj.put("item_type", EventId.EventAttribute.adItemType);
      jsonObj.put("things_type", EventId.EventAttribute.adThingsType);
    } catch (Exception e) {
      e.printStackTrace();
    }
    reportWithTimeline(
        isTarget ? EventId.clickTargetAdDialog : EventId.clickLaunchAdDialog, jsonObj.toString());
  }

  public static void reportPolicyUpdatePopupClick(String elementName) {
    try {
      JSONObject jsonObj = new JSONObject();
      jsonObj.put(keyElementName, elementName);
      reportWithTimeline(EventId.policyUpdatePopupClick, jsonObj.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The three realname reports take the referrer as an argument instead of reading EventAttribute.
   */
  public static void reportRealnamePopupClick(String referrer) {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put(keyReferrer, referrer);
    } catch (Exception e) {
      e.printStackTrace();
    }

    reportWithTimeline(EventId.realnamePopupClick, jsonObj.toString());
  }

  public static void reportRealnamePopupExposure(String referrer) {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put(keyReferrer, referrer);
    } catch (Exception e) {
      e.printStackTrace();
    }

    reportWithTimeline(EventId.realnamePopupExposure, jsonObj.toString());
  }

  public static void reportRealnameSuccess(String referrer) {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put(keyReferrer, referrer);
    } catch (Exception e) {
      e.printStackTrace();
    }

    reportWithTimeline(EventId.realnameSuccess, jsonObj.toString());
  }

  public static void reportClickCouponDialog() {
    reportWithTimeline(EventId.clickCouponDialog, buildCouponJson());
  }

  /**
   * Shared payload for coupon exposure and click. With couponIds "a,b", couponNum 2 and
   * couponButtonType "x" it returns {"coupon_ids":"a,b","coupon_num":2,"button_type":"x"}.
   */
  public static String buildCouponJson() {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("coupon_ids", EventId.EventAttribute.couponIds);
      jsonObj.put("coupon_num", EventId.EventAttribute.couponNum);
      jsonObj.put("button_type", EventId.EventAttribute.couponButtonType);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return jsonObj.toString();
  }

  public static void reportWithTimeline(String eventId, String jsonString) {
    try {
      JSONObject jsonObject = new JSONObject();
      // An empty jsonString starts a fresh object; otherwise the string is parsed, and a parse
      // error is caught below so the event is not sent.
      if (!TextUtils.isEmpty(jsonString)) {
        jsonObject = new JSONObject(jsonString);
      }
      // Replaces any TIMELINE already in the payload with the current millis.
      jsonObject.put("TIMELINE", System.currentTimeMillis());
      sendToDefaultApi(eventId, jsonObject);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void reportWithTimelineAndEvent(
      String apiUrl, String eventId, String jsonString) {
    try {
      JSONObject jsonObject = new JSONObject();
      if (!TextUtils.isEmpty(jsonString)) {
        jsonObject = new JSONObject(jsonString);
      }
      jsonObject.put("TIMELINE", System.currentTimeMillis());

      postEventParams(apiUrl, eventId, jsonObject);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void sendToDefaultApi(String eventId, JSONObject jsonParams) {
      // The collect url is read from the config on every call.
      postEventParams(OperateProvider.getInstance().getConfig().statistics.collectUrl, eventId, jsonParams);

  }


  public static void postEventParams(String apiUrl, String eventId, JSONObject jsonParams) {

    Map<String, String> requestParams = OperateProvider.getInstance().getCommonParams();
    // JSON keys are merged over the common params, so a payload key with the same name wins.
    mergeJsonParams(jsonParams, requestParams);
    // The toast notice is posted before the request is issued.
    postToastEvent(eventId);
    // event is put last, so it overrides any event key that came from the payload.
    requestParams.put("event", eventId);
    Request.get().api(apiUrl).params(requestParams).commit();
  }

  // Flattens the JSON into the map; values that look like nested objects are merged recursively.
  public static void mergeJsonParams(JSONObject jsonParams, Map<String, String> requestParams) {
    if (jsonParams.length() > 0) {
      Iterator<String> keys = jsonParams.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // optString turns numbers and nested objects into text, so TIMELINE and coupon_num arrive
        // as strings and a nested object arrives as its JSON text.
        String value = jsonParams.optString(key);
        // Any value containing "{" is tried as JSON, and its inner keys are added without a
        // prefix, so they can overwrite earlier ones. When the parse fails, the key is dropped: it
        // is neither merged nor put. For {"a":"1","b":"{\"c\":\"2\"}"} the map gets a=1 and c=2,
        // and no b.
        if (value.contains("{")) {
          try {
            mergeJsonParams(new JSONObject(value), requestParams);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          requestParams.put(key, value);
        }
      }
    }
  }

  public static void postToastEvent(String eventId) {
    // Only when the keyToastOpen public setting is true; the posted event carries code 1 with the
    // event id as its data.
    if (PublicSetting.get(keyToastOpen, false)) {
      XBus.singleton().post(PublicEvent.obtain(1).data(eventId));
    }
  }
}
