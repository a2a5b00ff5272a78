/*
 * Holds the string event names that the report code sends as the "event" parameter, plus a nested
 * holder of mutable static attributes that screens fill in before reporting. EventReport reads
 * those attributes when it builds a payload, so an attribute must be set before the report call
 * and keeps its value until it is overwritten.
 */
package com.mivaria.operate.report;

import com.mivaria.operate.support.Res;

public class EventId {
  public static final String installAppSuccess = "install_app_success";

  public static final String exposureExitDialog = "exposure_exit_dialog";
  public static final String clickExitDialog = "click_exit_dialog";

  public static final String exposureLaunchAdDialog = "exposure_launch_ad_dialog";
  public static final String clickLaunchAdDialog = "click_launch_ad_dialog";

  public static final String exposureTargetAdDialog = "exposure_target_ad_dialog";
  public static final String clickTargetAdDialog = "click_target_ad_dialog";

  public static final String exposureWeihuDialog = "exposure_weihu_dialog";
  public static final String exposureCouponDialog = "exposure_coupon_dialog";

  public static final String netDomainRecovery = "net_domain_recovery";
  public static final String netEnableHttpDns = "net_enable_http_dns";

  public static final String bubbleExposure = "bubble_exposure";
  public static final String bubbleClick = "bubble_click";

  public static final String mailiangActive = "mailiang_active";
  public static final String mailiangRecharge = "mailiang_recharge";

  public static final String clickWeihuDialog = "click_weihu_dialog";
  /**
   * Unlike the other values this one starts with a dollar sign, and it is sent exactly as written.
   */
  public static final String appStart = "$AppStart";
  public static final String openBall = "open_ball";
  public static final String closeBall = "close_ball";
  public static final String loginSuccess = "login_success";
  public static final String loginStatusStorageExternal = "login_status_storage_external";
  public static final String loginAccount = "login_account";
  public static final String createAccount = "create_account";
  public static final String clickCouponDialog = "click_coupon_dialog";
  public static final String policyPopupExposure = "policy_popup_exposure";
  public static final String policyPopupClick = "policy_popup_click";
  public static final String policyUpdatePopupExposure = "policy_update_popup_exposure";
  public static final String policyUpdatePopupClick = "policy_update_popup_click";
  public static final String loginPopupClick = "login_popup_click";
  /**
   * The value is spelled "exsopure", unlike the constant's name, and it is the exact string sent,
   * so anything matching on it must use that spelling; gameUpdatePopupExposure below is spelled
   * the same way.
   */
  public static final String accountStreamerExposure = "account_streamer_exsopure";
  public static final String accountStreamerClick = "account_streamer_click";
  public static final String exposureBall = "exposure_ball";
  public static final String minetabQuit = "minetab_quit";
  public static final String gameUpdatePopupExposure = "game_update_popup_exsopure";
  public static final String realnameSuccess = "realname_success";
  public static final String realnamePopupExposure = "realname_popup_exposure";
  public static final String realnamePopupClick = "realname_popup_click";
  public static final String gameUpdatePopupClick = "game_update_popup_click";
  public static final String gameUpdatePopupInstall = "game_update_popup_install";
  public static final String downloadAppPopupExposure = "download_app_popup_exposure";
  public static final String downloadAppPopupClick = "download_app_popup_click";
  public static final String downloadAppSuccess = "download_app_success";

  /**
   * Fields are plain static writes with no locking, and EventReport reads whatever values are
   * current when an event is built. The first access to any field runs the static initializer,
   * which also loads couponPopEventId from resources.
   */
  @Deprecated(since = "1.11.1")
  public static class EventAttribute {

    public static String exitElementContent = "";

    /**
     * Defaults to "0" and is sent as item_id only for the launch ad dialog events; target ad
     * events leave it out.
     */
    public static String adItemId = "0";
    public static String adItemName = "";
    public static String adItemType = "";
    public static String adThingsType = "";

    /**
     * Read by reportExposureWeihuDialog as item_name and item_type.
     */
    public static String weihuItemName = "";
    public static String weihuItemType = "";

    public static long startTime;
    public static long endTime;

    /**
     * reportLoginSuccess compares this value to a resource string, and on a match it sends an
     * extra login_status_storage_external event first. The value is also the fallback referrer
     * when pendingLoginReferrer is empty. It must not be null, because equals is called on it
     * outside any try.
     */
    public static String loginStorageReferrer = "";
    /**
     * externalReferrer and traceId go out as referrer and trace in that extra storage event.
     */
    public static String externalReferrer = "";
    public static String traceId = "";
    /**
     * One-shot override: reportLoginSuccess uses it instead of loginStorageReferrer when it is
     * non-empty, then resets it to "", so a second login success falls back again.
     */
    public static String pendingLoginReferrer = "";

    public static String defaultAccountReferrer = "";
    /**
     * The same one-shot rule applies in reportLoginAccount: when non-empty it replaces
     * defaultAccountReferrer for one report and is then cleared.
     */
    public static String pendingAccountReferrer = "";

    /**
     * Sent as referrer and element_name by reportPolicyPopupClick.
     */
    public static String policyReferrer = "";
    public static String policyElementName = "";
    /**
     * What was clicked in the login dialog's protocol check, and the login way it was opened for.
     */
    public static String policyAction = "";
    public static String loginWay = "";
    /**
     * Where in the login the account choice happens (module) and which step shows it (scene).
     */
    public static String module = "";
    public static String scene = "";

    /**
     * These two are read by reportLoginPopupClick, together with loginPopupReferrer, and not by
     * the game update popup reports.
     */
    public static String updatePopupElementName = "";
    public static String updatePopupElementContent = "";
    public static String loginPopupReferrer = "";
    public static String accountStreamerReferrer = "";
    /**
     * Sent as element_content by both reportExposureBall and reportOpenBall.
     */
    public static String streamerElementContent = "";

    /**
     * Read together by buildCouponJson; couponNum defaults to 0 and goes out as a JSON number.
     */
    public static String couponIds = "";
    public static int couponNum;
    public static String couponButtonType = "";

    /**
     * realnameReferrer is also the referrer for the game update popup click and exposure, and
     * realnameElementName is the element name of that click.
     */
    public static String realnameReferrer = "";
    public static String gameUpdateItemType = "";
    public static String realnameElementName = "";

    /**
     * Shared by the download click, exposure and success reports and by reportInstallSuccess; the
     * two Tracker-based reports omit referrer when it is empty.
     */
    public static String downloadReferrer = "";
    public static String downloadElementName = "";

    /**
     * Defaults to "0". exitItemId and exitItemName go into both exit dialog events, while the
     * element fields go only into the click.
     */
    public static String exitItemId = "0";
    public static String exitItemName = "";
    public static String exitElementName = "";
    /**
     * Resolved once, when the class is first touched, so the resource lookup must already work at
     * that point.
     */
    public static String couponPopEventId = Res.getString(Res.string("thee_ope_event_id_coupon_pop_sdk_inner"));
  }
}
