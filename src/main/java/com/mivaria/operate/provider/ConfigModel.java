/*
 * Turns a server configuration JSON payload into typed section objects, one per top-level key.
 * isSuccess accepts a payload only when JSONLint's notEmpty rule passes for its "result" entry.
 * parse passes the same result object to each nested section constructor together with that
 * section's key. The sections read their own sub-object through getSubObject, which gives back an
 * empty JSONObject for a missing or non-object key, so every section is always built and each
 * field takes the fallback named in its opt call. Login also reads OperateProvider state while it
 * parses, and GameContent hands its object to VendingAppDownload.
 */
package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.action.VendingAppDownload;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.cloud.CloudClient;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All section fields are public and stay null until parse runs; after parse every one of them is
 * non-null, even when the payload lacks that section.
 */
public class ConfigModel implements ResponseModel {

    public Basic basic;
    public Statistics statistics;
    public Maintain maintain;
    public Update update;
    public Login login;
    public Protect protect;
    public Assist assist;
    public GameContent gameContent;
    public Pay pay;
    public Operate operate;
    public Customer customer;
    public Coupon coupon;
    public Fcm fcm;
    public Health health;
    public System system;
    public Im im; // real-time message
    /**
     * Not read from the payload; parse copies it from the TheeOperate options.
     */
    public String gameId;
    public LintPrompt lintPrompt;
    public Cloud cloud; // 云手机
    public SemConfig semConfig; // 推广

    /**
     * Shared by every section and helper below. It never returns null, so callers can chain reads
     * without checks. For example, getSubObject(null, "pay") and a payload whose "pay" value is a
     * string both yield a fresh empty object.
     */
    public static JSONObject getSubObject(JSONObject jsonObject, String key) {
        return optSubObject(jsonObject, key);
    }

    // 缺失或为空时返回空对象，便于链式读取
    private static JSONObject optSubObject(JSONObject jsonObject, String key) {
        // The null check comes first because calling optJSONObject on a null receiver would throw.
        // Each fallback is a new object, so nothing written into it reaches the payload.
        if (jsonObject == null)
            return new JSONObject();
        JSONObject subObject;
        // optJSONObject returns null both when the key is absent and when its value is not an
        // object, such as an array or a number, so both cases end up as an empty object.
        if ((subObject = jsonObject.optJSONObject(key)) == null)
            subObject = new JSONObject();
        return subObject;
    }

    /**
     * The HTTP-level code is ignored; success depends only on the "result" entry of the payload.
     */
    @Override
    public boolean isSuccess(int code, JSONObject payload) {
        return new JSONLint().notEmpty("result").on(payload);
    }

    @Override
    public void parse(JSONObject result) {
        // The value comes from the options as they stand when parse runs, not from the payload.
        gameId = TheeOperate.getOptions().getGameId();

        // Each section receives the whole result object plus its key and extracts its own part, so
        // the order of these calls does not change any field value.
        basic = new Basic(result, "basic");
        statistics = new Statistics(result, "statistics");
        maintain = new Maintain(result, "maintain");
        update = new Update(result, "update");
        login = new Login(result, "login");
        protect = new Protect(result, "protect");
        assist = new Assist(result, "assist");
        // The JSON key "box" fills gameContent. Building it also calls
        // VendingAppDownload.parseConfig, so parse has an effect beyond filling these fields.
        gameContent = new GameContent(result, "box");
        pay = new Pay(result, "pay");
        operate = new Operate(result, "operate");
        customer = new Customer(result, "customer");
        coupon = new Coupon(result, "coupon");
        fcm = new Fcm(result, "fcm");
        health = new Health(result, "health");
        // This is the nested System class below, not java.lang.System.
        system = new System(result, "system");
        im = new Im(result, "im");
        // The JSON key "sdk_check" fills lintPrompt.
        lintPrompt = new LintPrompt(result, "sdk_check");
        cloud = new Cloud(result, "cloud");
        // The JSON key "sem" fills semConfig.
        semConfig = new SemConfig(result, "sem");
    }

    @Override
    public String toString() {
        // Builds a log string in a fixed order; maintain, health, system, im and gameId are not
        // included.
        return "ConfigModelNew{" +
                "basic=" + basic +
                ", statistics=" + statistics +
                ", update=" + update +
                ", login=" + login +
                ", protect=" + protect +
                ", assist=" + assist +
                ", gameContent=" + gameContent +
                ", pay=" + pay +
                ", operate=" + operate +
                ", customer=" + customer +
                ", coupon=" + coupon +
                ", fcm=" + fcm +
                ", lintPrompt=" + lintPrompt +
                ", cloud=" + cloud +
                ", semConfig=" + semConfig +
                '}';
    }

    // 基础配置
    public static class Basic {

        public final String gameName;
        public final String packageName;
        public final String clientId;
        public final String appKey; // 一键登录的appKey
        public final String runtime;
        public final String funcRefresh;
        public final String supportFullScreen;
        public final int activityReqTime;

        public Basic(JSONObject jsonObject, String key) {
            // When "basic" is missing, every string below comes back as "" from optString and the
            // two defaulted fields take their fallbacks.
            JSONObject json = ConfigModel.getSubObject(jsonObject, key);

            gameName = json.optString("name");
            packageName = json.optString("package");
            clientId = json.optString("client_id");
            appKey = json.optString("app_key");
            runtime = json.optString("runtime");
            funcRefresh = json.optString("func_refresh");
            // Kept as the raw string, with "0" when the key is absent; toString prints it under
            // the label notchCompact.
            supportFullScreen = json.optString("support_full_screen", "0");
            // Gives -1 when the key is absent or its value cannot be read as a number.
            activityReqTime = json.optInt("activity_req_time", -1);
        }

        @Override
        public String toString() {
            // appKey and activityReqTime are left out of this string.
            return "Basic{" +
                    "gameName='" + gameName + '\'' +
                    ", gamePackage='" + packageName + '\'' +
                    ", clientId='" + clientId + '\'' +
                    ", runtime='" + runtime + '\'' +
                    ", funcRefresh='" + funcRefresh + '\'' +
                    ", notchCompact='" + supportFullScreen + '\'' +
                    '}';
        }

    }

    /**
     * 集中采集
     */
    public static class Statistics {

        public final String collectUrl;
        public final int heartbeatTime;

        public final int watcherTime;

        public final int foregroundTime;
        public final String clickUrl;

        public Statistics(JSONObject jsonObject, String key) {
            // The three fallbacks below apply only when a key is absent or not numeric. A value of
            // 0 sent by the server is kept as 0, unlike Fcm, which ignores non-positive intervals.
            JSONObject json = ConfigModel.getSubObject(jsonObject, key);
            collectUrl = json.optString("collect_url");
            heartbeatTime = json.optInt("heartbeat_time", 50);
            watcherTime = json.optInt("watcher_time", 5);
            foregroundTime = json.optInt("foreground_time", 30);
            clickUrl = json.optString("click_url");
        }

        @Override
        public String toString() {
            // super.toString() is Object's class-name-and-hash form, appended after the fields;
            // foregroundTime is not printed.
            return "Statistics{" +
                    ", collectUrl='" + collectUrl + '\'' +
                    ", heartbeatTime=" + heartbeatTime +
                    ", watcherTime=" + watcherTime +
                    ", clickUrl=" + clickUrl +
                    "} " + super.toString();
        }
    }

    /**
     * 停服维护
     */
    public static class Maintain {

        /**
         * True only when "state" is exactly 1; for example, 2 or an absent key both give false.
         */
        public final boolean enabled;
        public final String title;
        public final String content;
        /**
         * Gives 0 when absent.
         */
        public final int duration;//倒计时
        public final boolean cancelable;
        /**
         * This field and the next three stay null unless "recommend_games" is present.
         */
        public String recTitle; //推荐标题
        public String recBtnLogo; //推荐游戏按钮logo
        public String recBtnText; //推荐游戏文案
        public JSONObject recEnterJson;//推荐游戏进入的json
        /**
         * Starts empty, so callers can iterate it without a null check even when no games are
         * sent.
         */
        public ArrayList<Recommend> recommends = new ArrayList<>();

        /**
         * Plain holder for one recommended game. enter is null when the entry has no "enter"
         * object.
         */
        public static class Recommend {

            public String id;
            public String name;
            public String logo;
            public String discount;
            public String tag;
            public String playNum;
            public JSONObject enter;

            /**
             * Private, so only Maintain creates these, one per array entry.
             */
            private Recommend(JSONObject jsonObject) {
                id = jsonObject.optString("id");
                name = jsonObject.optString("name");
                logo = jsonObject.optString("logo");
                discount = jsonObject.optString("discount");
                tag = jsonObject.optString("tag");
                playNum = jsonObject.optString("play_num");
                enter = jsonObject.optJSONObject("enter");
            }

        }

        /**
         * Private but still reachable from ConfigModel.parse, because both belong to the same
         * outer class.
         */
        private Maintain(JSONObject jsonObject, String key) {
            JSONObject json = ConfigModel.getSubObject(jsonObject, key);

            enabled = json.optInt("state", 0) == 1;
            title = json.optString("title");
            content = json.optString("content");
            duration = json.optInt("duration");
            // Like enabled, only the value 1 makes the dialog cancelable.
            cancelable = json.optInt("cancelable", 0) == 1;
            // The whole recommendation block is optional. Without it the rec* fields stay null and
            // recommends stays empty.
            JSONObject jobRecommend = json.optJSONObject("recommend_games");
            if (jobRecommend != null) {
                recTitle = jobRecommend.optString("rec_title");
                JSONArray jsonArray = jobRecommend.optJSONArray("recommend");
                if (jsonArray != null && jsonArray.length() > 0) {
                    // Entries are appended in array order, so recommends keeps the server's
                    // ordering.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jobGame = jsonArray.optJSONObject(i);
                        Recommend recommend = new Recommend(jobGame);
                        recommends.add(recommend);
                    }
                }
                // Read from the same recommend_games object as rec_title. An empty recommend array
                // still fills these three.
                recEnterJson = jobRecommend.optJSONObject("rec_enter");
                recBtnLogo = jobRecommend.optString("rec_btn_logo");
                recBtnText = jobRecommend.optString("rec_btn_txt");
            }
        }

        @Override
        public String toString() {
            return "Maintain{" +
                    "state=" + enabled +
                    ", title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    ", duration=" + duration +
                    ", cancelable=" + cancelable +
                    ", recTitle='" + recTitle + '\'' +
                    ", recBtnLogo='" + recBtnLogo + '\'' +
                    ", recBtnText='" + recBtnText + '\'' +
                    ", recBtnEnterJson=" + recEnterJson +
                    ", recGames=" + recommends +
                    '}';
        }

    }

    /**
     * 热更
     */
    public static class Update {

        public final boolean autoUpdate;

        public Update(JSONObject jsonObject, String key) {
            JSONObject json = ConfigModel.getSubObject(jsonObject, key);
            // The JSON key is "switched"; any value other than 1, or an absent key, leaves
            // auto-update off.
            autoUpdate = json.optInt("switched", 0) == 1;
        }

        public boolean isAutoUpdate() {
            return autoUpdate;
        }

        @Override
        public String toString() {
            return "Update{" +
                    ", autoUpdate=" + autoUpdate +
                    "} " + super.toString();
        }
    }

    /**
     * 登录
     */
    public static class Login {

        public final boolean skipLogin;
        public final boolean authLogin;
        public final boolean onlyAuthLogin;
        public final boolean singleLogin;
        public final boolean showAge;
        public final String protocol;
        public String userDomainPrimary;
        public String userDomainSecondary;
        public final boolean defaultAccountLogin;
        public final boolean showRoleServer;
        public boolean showPrivacyPopup;
        public boolean showCloudPrivacyPopup;
        public boolean packageSwitch;
        public VendingLogin platformLogin; // Vending登录配置
        public boolean storageSwitch;
        public boolean quickSwitch; // 一键登录开关

        public Login(JSONObject jsonObject, String key) {
            JSONObject json = ConfigModel.getSubObject(jsonObject, key);

            // Each of these flags is true only when its key holds exactly 1.
            skipLogin = json.optInt("skip_login", 0) == 1;
            authLogin = json.optInt("auth_login", 0) == 1;
            onlyAuthLogin = json.optInt("only_auth_login", 0) == 1;
            singleLogin = json.optInt("single_login", 0) == 1;
            showAge = json.optInt("is_show_age", 0) == 1;
            protocol = json.optString("protocol");
            // userDomainPrimary and userDomainSecondary stay null unless a "user_domain" object is
            // present.
            JSONObject userDomain = json.optJSONObject("user_domain");
            if (userDomain != null) {
                userDomainPrimary = userDomain.optString("s");
                userDomainSecondary = userDomain.optString("r");
            }
            // Needs both the server flag and an unblocked provider. For example,
            // default_account_login=1 while OperateProvider reports a block gives false. The
            // provider is consulted only once, at parse time.
            defaultAccountLogin = json.optInt("default_account_login", 0) == 1
                    && !OperateProvider.getInstance().isDefaultAccountLoginBlocked();
            showRoleServer = json.optInt("show_role_server", 0) == 1;
            // When "login_type_conf" is absent, none of the six fields below is assigned: the
            // booleans stay false and platformLogin stays null.
            JSONObject loginType = json.optJSONObject("login_type_conf");
            if (loginType != null) {
                showPrivacyPopup = loginType.optInt("show_privacy_popup", 0) == 1;
                showCloudPrivacyPopup = loginType.optInt("show_cloud_privacy_popup", 0) == 1;
                JSONObject packageJob = getSubObject(loginType, "package");
                packageSwitch = packageJob.optInt("switch", 0) == 1;
                // Receives loginType and the key "platform", so VendingLogin does its own
                // sub-object lookup.
                platformLogin = new VendingLogin(loginType, "platform");
                JSONObject storageJob = getSubObject(loginType, "storage");
                storageSwitch = storageJob.optInt("switch", 0) == 1;
                JSONObject quickJob = getSubObject(loginType, "quick");
                // This one defaults to on. A missing "quick" object or a missing "switch" gives
                // true, and only an explicit value other than 1 turns it off. It is still false
                // when login_type_conf itself is absent.
                quickSwitch = quickJob.optInt("switch", 1) == 1;
            }
        }

        @Override
        public String toString() {
            return "Login{" +
                    ", authLogin=" + authLogin +
                    ", onlyAuthLogin=" + onlyAuthLogin +
                    ", skipLogin=" + skipLogin +
                    ", isShowAge=" + showAge +
                    "} " + super.toString();
        }

        /**
         * Holds the on/off switch and deny rules for the "platform" login. Both lists start empty
         * and are never null.
         */
        public static class VendingLogin {

            public boolean switched;
            public int denyVersion;
            public List<Integer> denyVersionList = new ArrayList<>();
            public List<String> denyDeviceModels = new ArrayList<>();

            public VendingLogin(JSONObject jsonObject, String key) {
                JSONObject jobVendingLogin = getSubObject(jsonObject, key);
                // No fallback is given, so a missing "switch" reads as 0 and gives false.
                switched = jobVendingLogin.optInt("switch") == 1;
                // Gives 0 when absent.
                denyVersion = jobVendingLogin.optInt("deny_version");
                JSONArray jsonArrayVer = jobVendingLogin.optJSONArray("deny_version_list");
                if (jsonArrayVer != null && jsonArrayVer.length() > 0) {
                    // Entries are copied in order; an entry that cannot be read as a number is
                    // stored as 0 by optInt.
                    for (int i = 0; i < jsonArrayVer.length(); i++) {
                        denyVersionList.add(jsonArrayVer.optInt(i));
                    }
                }
                JSONArray jsonArrayDeny = jobVendingLogin.optJSONArray("deny_device_model");
                if (jsonArrayDeny != null && jsonArrayDeny.length() > 0) {
                    // Device models are copied as strings in array order.
                    for (int i = 0; i < jsonArrayDeny.length(); i++) {
                        denyDeviceModels.add(jsonArrayDeny.optString(i));
                    }
                }
            }

        }

    }

    /**
     * 防沉迷
     */
    public static class Protect {

        public final int everyTime;
        public final boolean kickCheckEnabled;

        public final int captchaType;

        public Protect(JSONObject jsonObject, String key) {
            JSONObject json = ConfigModel.getSubObject(jsonObject, key);
            everyTime = json.optInt("every_time");
            // "captcha_switch" values 2 and 3 both enable the check; 0, 1, other values and an
            // absent key all give false.
            kickCheckEnabled = json.optInt("captcha_switch") == 3 || json.optInt("captcha_switch") == 2;
            // Gives 0 when absent.
            captchaType = json.optInt("captcha_type");
        }

        @Override
        public String toString() {
            return "Protect{" +
                    "everyTime=" + everyTime +
                    ", kickCheckEnabled=" + kickCheckEnabled +
                    ", captchaType=" + captchaType +
                    "} " + super.toString();
        }
    }

    public static class Assist {

        public final boolean switched;
        public final String enterUrl;
        public final String uploadFileUrl;

        public Assist(JSONObject jsonObject, String key) {
            JSONObject json = ConfigModel.getSubObject(jsonObject, key);
            // Only the value 1 turns the assist entry on.
            switched = json.optInt("switched", 0) == 1;
            enterUrl = json.optString("enter_url");
            uploadFileUrl = json.optString("upload_file_url");

        }

        @Override
        public String toString() {
            return "Assist{" +
                    "enterUrl='" + enterUrl + '\'' +
                    "} " + super.toString();
        }

    }

    /**
     * 游戏内容
     */
    public static class GameContent {

        public final String downloadUrl; //启动的H5
        public final String apkDownloadUrl;
        public final boolean registerSwitch;
        public final String mtagId;

        public GameContent(JSONObject jsonObject, String key) {
            JSONObject jsonBox = ConfigModel.getSubObject(jsonObject, key);
            downloadUrl = jsonBox.optString("download_url");
            apkDownloadUrl = jsonBox.optString("apk_download_url");
            // mtagId is "" both when "basic" is absent and when it lacks "mtag_id", so it is never
            // null.
            JSONObject basic = jsonBox.optJSONObject("basic");
            // Defaults to true: only an explicit value other than 1 turns registration off.
            registerSwitch = jsonBox.optInt("register_switch", 1) == 1;
            if (basic != null) {
                mtagId = basic.optString("mtag_id");
            } else {
                mtagId = "";
            }
            // The entire box object is passed on. The new VendingAppDownload is not stored here,
            // so the call is made for its effect, once each time a GameContent is built.
            new VendingAppDownload().parseConfig(jsonBox);
        }

        @Override
        public String toString() {
            return "GameContent{" +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", apkDownloadUrl='" + apkDownloadUrl + '\'' +
                    ", mtagId='" + mtagId + '\'' +
                    "} " + super.toString();
        }

    }

    /**
     * 支付
     */
    public static class Pay {

        public final String enterUrl; //启动的H5
        public final String commonProblemUrl;

        public Pay(JSONObject jsonObject, String key) {
            JSONObject json = ConfigModel.getSubObject(jsonObject, key);

            enterUrl = json.optString("enter_url");
            // Both URLs are "" when the "pay" section or the key is missing.
            commonProblemUrl = json.optString("common_problem_url");
        }

        @Override
        public String toString() {
            return "Pay{" +
                    "enterUrl='" + enterUrl + '\'' +
                    ", commonProblemUrl='" + commonProblemUrl + '\'' +
                    '}';
        }
    }

    /**
     * 运营配置
     */
    public static class Operate {

        public final boolean activationCheck;

        public final boolean shareSwitch;

        public final boolean commentSwitch;

        public Operate(JSONObject jsonObject, String key) {
            JSONObject json = ConfigModel.getSubObject(jsonObject, key);
            // Each operate flag is true only for the value 1.
            activationCheck = json.optInt("activation_check", 0) == 1;
            shareSwitch = json.optInt("share_switch", 0) == 1;
            commentSwitch = json.optInt("comment_switch", 0) == 1;
        }

        @Override
        public String toString() {
            return "Operate{" +
                    ", activationCheck=" + activationCheck +
                    ", shareSwitch=" + shareSwitch +
                    ", commentSwitch=" + commentSwitch +
                    "} " + super.toString();
        }

    }

    /**
     * 客服
     */
    public static class Customer {

        public final String enterUrl; //启动的H5地址
        public final JSONObject configs;

        public Customer(JSONObject jsonObject, String key) {
            JSONObject json = ConfigModel.getSubObject(jsonObject, key);
            enterUrl = json.optString("enter_url");
            // Unlike the string fields, configs is null when the "configs" object is absent.
            configs = json.optJSONObject("configs");
        }

        @Override
        public String toString() {
            return "Customer{" +
                    ", enterUrl='" + enterUrl + '\'' +
                    "} " + super.toString();
        }

    }

    /**
     * 优惠券
     */
    public static class Coupon {

        public final String myEnterUrl; //启动的H5
        public final String moreEnterUrl; //启动的H5
        public final String myEnterUrlV2;//新版本-可使用优惠券主页
        public final String moreEnterUrlV2;//新版本-领取优惠券页

        public Coupon(JSONObject jsonObject, String key) {
            JSONObject json = ConfigModel.getSubObject(jsonObject, key);
            myEnterUrl = json.optString("my_enter_url");
            moreEnterUrl = json.optString("more_enter_url");
            // The V2 URLs come from their own keys and do not fall back to the older URLs; each is
            // "" when missing.
            myEnterUrlV2 = json.optString("my_enter_url_v2");
            moreEnterUrlV2 = json.optString("more_enter_url_v2");
        }

        @Override
        public String toString() {
            return "Coupon{" +
                    ", myEnterUrl='" + myEnterUrl + '\'' +
                    ", moreEnterUrl='" + moreEnterUrl + '\'' +
                    ", myEnterUrlV2='" + myEnterUrlV2 + '\'' +
                    ", moreEnterUrlV2='" + moreEnterUrlV2 + '\'' +
                    "} " + super.toString();
        }

    }

    public static class Fcm {
        public final String ptId;
        public boolean doLogout;
        /**
         * The initial value is replaced only when the payload carries a non-empty secret;
         * secretSet records whether that happened.
         */
        public String secret = "{FCM_SECRET_PLACEHOLDER}";
        public boolean secretSet;
        public int defaultInterval = 75;
        public int underageRetryInterval = 2;
        public int underageRetryTimes;
        public String checkUrl;

        public Fcm(JSONObject jsonObject, String key) {
            JSONObject json = ConfigModel.getSubObject(jsonObject, key);
            ptId = json.optString("ptid");
            // No fallback is given, so an absent "do_logout" gives false.
            doLogout = json.optInt("do_logout") == 1;
            String secret = json.optString("secret");
            if (!TextUtils.isEmpty(secret)) {
                // Wraps the received value in braces, giving the same braced form as the initial
                // value; for example, "xyz" becomes "{xyz}".
                this.secret = "{" + secret + "}";
                secretSet = true;
            }
            // Only a positive value replaces the 75 fallback. For example, 0 or -5 keep 75, while
            // 120 replaces it.
            int interval = json.optInt("default_interval", 0);
            if (interval > 0)
                defaultInterval = interval;
            // The same positive-only rule applies, with 2 kept when the value is not positive.
            interval = json.optInt("underage_retry_interval", 0);
            if (interval > 0 )
                underageRetryInterval = interval;
            // Stored as received, with 0 when absent and no positivity check.
            underageRetryTimes = json.optInt("underage_retry_times", 0);
            checkUrl = json.optString("check_url");
        }

        @Override
        public String toString() {
            return "Fcm{" +
                    ", ptId=" + ptId +
                    "} " + super.toString();
        }

    }

    /**
     * 健康配置
     */
    public static class Health {

        public final boolean switched;
        public final int failTimes;
        public JSONObject dialogConfig;
        public String title, content;

        public Health(JSONObject jsonObject, String key) {
            JSONObject json = ConfigModel.getSubObject(jsonObject, key);
            switched = json.optInt("switched", 0) == 1;
            // Gives 0 when absent.
            failTimes = json.optInt("fail_times");
            // title and content stay null when "config" is absent, and are "" when config is
            // present but lacks them.
            dialogConfig = json.optJSONObject("config");
            if (dialogConfig != null) {
                title = dialogConfig.optString("title");
                content = dialogConfig.optString("content");
            }
        }

        @Override
        public String toString() {
            return "Health{" +
                    ", dialogConfig='" + dialogConfig + '}';
        }
    }

    /**
     * Inside ConfigModel this name hides java.lang.System, so code here that needs the JVM class
     * must write java.lang.System in full.
     */
    public static class System {

        public final String errorUrl;
        public final boolean encodeSwitch;
        public final long restoreTime;
        public StoragePermissionPopup storagePermissionPopup; // 权限弹窗文案

        public System(JSONObject jsonObject, String key) {
            JSONObject jsonSystem = ConfigModel.getSubObject(jsonObject, key);
            this.errorUrl = jsonSystem.optString("error_url");
            this.encodeSwitch = jsonSystem.optInt("encode_switch", 0) == 1;
            // "backup_domain" is nested under "system". A missing object or key gives restoreTime
            // its 3600000 fallback.
            JSONObject jsonDomain = ConfigModel.getSubObject(jsonSystem, "backup_domain");
            this.restoreTime = jsonDomain.optLong("restore_time", 3600000L);
            JSONObject jsonText = getSubObject(jsonSystem, "common_text");
            // Two levels of lookup, "common_text" and then "storage_permission_request_popup". A
            // gap at either level leaves all three popup strings as "".
            this.storagePermissionPopup = new StoragePermissionPopup(jsonText, "storage_permission_request_popup");
        }
    }

    /**
     * 实时消息配置
     */
    public static class Im {

        public final boolean switched;
        public final String appId;
        public final String appSecret;
        public final String uploadFile;

        public Im(JSONObject jsonObject, String name) {
            JSONObject jsonObj = ConfigModel.getSubObject(jsonObject, name);
            // Only the value 1 sets switched, but isEnabled adds further conditions.
            switched = jsonObj.optInt("switched", 0) == 1;
            appId = jsonObj.optString("app_id");
            appSecret = jsonObj.optString("app_secret");
            uploadFile = jsonObj.optString("upload_file");
        }

        /**
         * Needs both the switch and AlText.nonEmpty's acceptance of appId and appSecret, which are
         * "" when absent.
         */
        public boolean isEnabled() {
            return switched && AlText.nonEmpty(appId, appSecret);
        }

        @Override
        public String toString() {
            return "Im{" +
                    "switched=" + switched +
                    ", appId='" + appId + '\'' +
                    ", appSecret='" + appSecret + '\'' +
                    ", uploadFile='" + uploadFile + '\'' +
                    '}';
        }
    }

    /**
     * sdk接入标准提示
     */
    public static class LintPrompt {

        public boolean switched;
        public boolean promptEnabled;
        public String promptTitle;
        public String promptMessage;
        public String issuesUrl;

        /**
         * Null, not an empty array, when "3rd_dep_symbols" is absent. An empty JSON array gives a
         * zero-length array.
         */
        public String[] depSymbols;

        public LintPrompt(JSONObject jsonObject, String name) {
            JSONObject jsonObj = ConfigModel.getSubObject(jsonObject, name);
            // Both switched and promptEnabled are true only for the value 1.
            switched = jsonObj.optInt("switched", 0) == 1;
            promptEnabled = jsonObj.optInt("prompt_enabled", 0) == 1;
            promptTitle = jsonObj.optString("prompt_title");
            promptMessage = jsonObj.optString("prompt_message");
            String issuesUrl = jsonObj.optString("issues_url");
            // An empty or missing issues_url falls back to the fixed default address. Otherwise
            // String.replace rewrites every occurrence of the helper file name so it carries the
            // extra path segment shown, and a URL without that name passes through unchanged.
            this.issuesUrl = TextUtils.isEmpty(issuesUrl) ? "https://sdkftp.vendor.example/external/res/sdk_lint_helper.html" : issuesUrl.replace("sdk_lint_helper.html", "1.13.0/sdk_lint_helper.html");

            JSONArray array = jsonObj.optJSONArray("3rd_dep_symbols");
            if (array != null) {
                int length = array.length();
                // Sized to the JSON array so indexes match one to one.
                depSymbols = new String[length];
                for (int i = 0; i < length; i++) {
                    depSymbols[i] = array.optString(i);
                }
            }
        }

        @Override
        public String toString() {
            return "LintPrompt{" +
                    "switched=" + switched +
                    ", enabled=" + promptEnabled +
                    ", title='" + promptTitle + '\'' +
                    ", message='" + promptMessage + '\'' +
                    ", issuesUrl='" + issuesUrl + '\'' +
                    ", depSymbols=" + Arrays.toString(depSymbols) +
                    '}';
        }

    }

    /**
     * 云手机配置
     */
    public static class Cloud {

        public boolean switched;
        public JSONArray deviceEigen; // 设备子串特征
        public boolean startupAdSwitchAndroid;
        public boolean startupAdSwitchIos;
        public boolean startupAdSwitchPhone; // 云手机上的启动广告
        public boolean startupAdSwitchGame; // 云游戏中的启动广告

        public Cloud(JSONObject jsonObject, String name) {
            JSONObject jsonObj = ConfigModel.getSubObject(jsonObject, name);
            switched = jsonObj.optInt("switched", 0) == 1;
            // Kept as the raw JSONArray, and null when "device_eigen" is absent.
            deviceEigen = jsonObj.optJSONArray("device_eigen");
            // Each startup-ad flag is true only for the value 1.
            startupAdSwitchAndroid = jsonObj.optInt("startup_ad_switch_android", 0) == 1;
            startupAdSwitchIos = jsonObj.optInt("startup_ad_switch_ios", 0) == 1;
            startupAdSwitchPhone = jsonObj.optInt("startup_ad_switch_phone", 0) == 1;
            startupAdSwitchGame = jsonObj.optInt("startup_ad_switch_game", 0) == 1;
        }

        /**
         * Tells whether this device is a cloud phone or runs a cloud game.
         */
        public CloudClient getClient() {
            // A new CloudClient is built from this section on every call; nothing is cached here.
            return new CloudClient(this);
        }

        @Override
        public String toString() {
            return "Cloud{" +
                    "deviceEigen=" + deviceEigen +
                    ", switched=" + switched +
                    '}';
        }

    }

    /**
     * 推广配置
     */
    public static class SemConfig {

        /**
         * sdkOaidStrategy below is stored as the raw int and never compared with these constants
         * in this class, so any other number passes through unchanged.
         */
        public static final int STRATEGY_FORCED = 2;
        public static final int STRATEGY_ENABLED = 1;
        public static final int STRATEGY_DISABLED = 0;

        public boolean baiduSwitch;

        public boolean ttSwitch;
        public boolean ttOaid;
        public boolean ttAndroidId;

        public boolean ksSwitch;
        public String ksAppId;
        public String ksAppName;

        public boolean ksJxSwitch;

        public boolean txSwitch;
        public String txAppId;
        public String txSecret;
        public boolean txCloudSwitch;

        public String certUrl;
        public boolean certUrlSet;
        public boolean sdkAndroidIdSwitch;
        public int sdkOaidStrategy;

        public SemConfig(JSONObject jsonObject, String key) {
            JSONObject jobBase = getSubObject(jsonObject, key);
            // cert_url lives under "oaid", while the two sdk_* settings are read straight from the
            // base object.
            JSONObject jobOaid = getSubObject(jobBase, "oaid");
            sdkOaidStrategy = jobBase.optInt("sdk_oaid_strategy", 0);
            sdkAndroidIdSwitch = jobBase.optInt("sdk_android_id_switch", 0) == 1;
            certUrl = jobOaid.optString("cert_url");
            // certUrlSet is true only for a non-empty cert_url, so callers can test it instead of
            // the string.
            if (!TextUtils.isEmpty(certUrl))
                certUrlSet = true;

            // "sem_config" holds one object per channel. Each channel goes through getSubObject,
            // so a missing channel gives a false switch and "" strings.
            JSONObject json = getSubObject(jobBase, "sem_config");
            JSONObject jsonTT = getSubObject(json, "tt");
            ttSwitch = jsonTT.optInt("switch", 0) == 1;
            ttOaid = jsonTT.optInt("oaid", 0) == 1;
            ttAndroidId = jsonTT.optInt("android_id", 0) == 1;
            JSONObject jsonKS = getSubObject(json, "ks");
            ksSwitch = jsonKS.optInt("switch", 0) == 1;
            ksAppId = jsonKS.optString("appid", "");
            ksAppName = jsonKS.optString("appname", "");
            // The JSON keys differ from the field names: "kszb" fills ksJxSwitch and "bdxxl" fills
            // baiduSwitch.
            ksJxSwitch = getSubObject(json, "kszb").optInt("switch", 0) == 1;
            baiduSwitch = getSubObject(json, "bdxxl").optInt("switch", 0) == 1;
            JSONObject jsonTX = getSubObject(json, "tx");
            txSwitch = jsonTX.optInt("switch", 0) == 1;
            txAppId = jsonTX.optString("appid", "");
            txSecret = jsonTX.optString("secret", "");
            // The key "txCloud" is camel-case, unlike the other channel keys.
            txCloudSwitch = getSubObject(json, "txCloud").optInt("switch", 0) == 1;
        }

        @Override
        public String toString() {
            return "SemConfig{" +
                    "baiduSwitched=" + baiduSwitch +
                    ", ttSwitched=" + ttSwitch +
                    ", ttOAIDEnabled=" + ttOaid +
                    ", ttAndroidIdEnabled=" + ttAndroidId +
                    ", ksZTSwitched=" + ksSwitch +
                    ", ksAppId=" + ksAppId +
                    ", ksAppName=" + ksAppName +
                    ", ksJXSwitched=" + ksJxSwitch +
                    ", txSwitched=" + txSwitch +
                    ", txAppId=" + txAppId +
                    ", txSecret=" + txSecret +
                    ", txCloudSwitched=" + txCloudSwitch +
                    ", certUrl='" + certUrl + '\'' +
                    ", sdkAndroidSwitch=" + sdkAndroidIdSwitch +
                    ", sdkOAIdStrategy=" + sdkOaidStrategy +
                    '}';
        }
    }

    /**
     * Popup texts read from the system section's common_text. All three strings are "" when
     * absent.
     */
    public static class StoragePermissionPopup {
        public String title;
        public String content;
        public String button;

        /**
         * Private, so only the nested System constructor in this file builds it.
         */
        private StoragePermissionPopup(JSONObject jsonObject, String key) {
            final JSONObject json = ConfigModel.getSubObject(jsonObject, key);
            this.title = json.optString("title_text");
            this.content = json.optString("content_text");
            this.button = json.optString("button_text");
        }

        @Override
        public String toString() {
            return "StoragePermissionPopup{" +
                    "title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    ", button='" + button + '\'' +
                    '}';
        }
    }


}
