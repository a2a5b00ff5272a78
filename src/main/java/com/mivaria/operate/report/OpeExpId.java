/*
 * Dotted string identifiers, grouped by their first segment into init, login, pay, operate, net
 * and fcm, with later segments narrowing to a single step.
 */
package com.mivaria.operate.report;

/**
 * Point identifiers; a %s in an id is filled with the third-party payment name.
 */
public class OpeExpId {
    public static final String INIT_CONFIG = "init.config";

    public static final String INIT_UPDATE = "init.update";

    public static final String INIT_CHECK = "init.check";

    public static final String INIT_OAID = "init.oaid";

    public static final String LOGIN_WEB_REQUEST_URL = "login.web.request_url";

    public static final String LOGIN_WEB_VALIDATE_MAIN = "login.web.validate_main";

    public static final String LOGIN_WEB_VALIDATE_BACKUP = "login.web.validate_backup";

    public static final String LOGIN_WEB_LOAD_URL = "login.web.load_url";

    public static final String LOGIN_WEB_INTERCEPT_URL = "login.web.intercept_url";

    /**
     * The value is spelled "calllback" and is used exactly as written, so anything matching on it
     * must keep that spelling.
     */
    public static final String LOGIN_WEB_CALLBACK = "login.web.calllback";

    public static final String LOGIN_AUTH_LAUNCH_APP = "login.auth.launch_app";

    public static final String PAY_PRECHECK = "pay.precheck";

    public static final String PAY_ORDER = "pay.order";

    /**
     * The QQ and WeChat ids are fixed strings with no placeholder.
     */
    public static final String PAY_THIRD_QQ_LAUNCH_APP = "pay.third.qq.launch_app";

    public static final String PAY_THIRD_WECHAT_REQUEST_SCHEME = "pay.third.wechat.request_scheme";

    public static final String PAY_THIRD_WECHAT_LAUNCH_APP = "pay.third.wechat.launch_app";

    /**
     * Must be formatted before use: String.format(PAY_THIRD_INVOKE_API, "x") yields
     * "pay.third.x.invoke_api". Used raw, the literal %s stays in the id; PAY_THIRD_LOAD_URL works
     * the same way.
     */
    public static final String PAY_THIRD_INVOKE_API = "pay.third.%s.invoke_api";

    public static final String PAY_THIRD_LOAD_URL = "pay.third.%s.load_url";

    public static final String OPERATE_POPWINDOW_CREATE = "operate.popwindow.create";

    public static final String OPERATE_ACTION_LAUNCH_APP = "operate.action.launch_app";

    public static final String OPERATE_WEB_LOAD_URL = "operate.web.load_url";

    /**
     * Dotted, so it is a different string from EventId.netDomainRecovery, which uses underscores.
     */
    public static final String NET_DOMAIN_RECOVERY = "net.domain_recovery";

    public static final String OPERATE_CLOUD_CALL_REMOTE = "operate.cloud.call_remote";

    /**
     * The four fcm ids share the fcm.error prefix, and retry.times adds one more segment than the
     * others.
     */
    public static final String FCM_ERROR_LOGIN = "fcm.error.login";

    public static final String FCM_ERROR_RETRY_TIMES = "fcm.error.retry.times";

    public static final String FCM_ERROR_SIGN = "fcm.error.sign";

    public static final String FCM_ERROR_CONFIG = "fcm.error.config";
}
