/*
 * Stand-in for the sign-in part of the SDK's operations server (the udb login, SMS, user info and
 * sub-account actions). Data in stubs/server/account.json: users with their account, password,
 * phone number and sub-accounts, and the login dialog's content. Issued tokens, SMS and
 * verification codes and device pass tokens are kept in the server's state.
 */
package com.mivaria.operate.server;

import static com.mivaria.operate.server.OperateServer.fail;
import static com.mivaria.operate.server.OperateServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;

public class LoginActions {

    public static final int CODE_SMS_TIPS = 100002;
    public static final int CODE_PHONE_INVALID = 100003;
    public static final int CODE_DEVICE_VERIFY = 100004;
    public static final int CODE_PASSWORD_ERROR = 100005;
    public static final int CODE_CODE_ERROR = 100006;
    public static final int CODE_ONEKEY_ERROR = 100007;
    public static final int CODE_ERROR_TIPS = 100101;
    public static final int CODE_TOKEN_INVALID = 100103;
    public static final int CODE_ACCOUNT_INVALID = 100201;

    /** The token the carrier stand-in hands out for a phone number. */
    public static final String CARRIER_TOKEN_PREFIX = "carrier:";

    private static final Random RANDOM = new Random();

    /** The SMS code last sent to a phone, as its owner would read it. */
    public static String smsCode(OperateServer s, String phone) {
        return (String) s.state.get("login.sms." + phone);
    }

    /** The verification code last sent for an account or phone and a type. */
    public static String verifyCode(OperateServer s, String type, String source) {
        return (String) s.state.get("login.verify." + type + "." + source);
    }

    static void register(OperateServer s) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                new File(OperateServer.DATA_DIR, "account.json").toPath()), StandardCharsets.UTF_8));
        JSONArray users = data.getJSONArray("users");

        s.action("login-conf", call -> ok(new JSONObject(data.getJSONObject("login_conf").toString().replace("{server}", s.url()))));

        // A known account (or phone) with its password logs in; a locked one gets its tips, a
        // device that must verify gets 100004 until it sends the pass token it was given.
        OperateServer.Action password = call -> {
            JSONObject user = find(users, call.param("account"));
            if (user == null || !user.getString("password").equals(call.param("password"))) {
                return fail(CODE_PASSWORD_ERROR, "账号或密码错误");
            }
            if (user.has("locked")) {
                return fail(CODE_ERROR_TIPS, user.getString("locked"));
            }
            if (user.optBoolean("device_verify") && !call.param("pass_token").equals(s.state.get("login.pass." + user.getString("uid")))) {
                return fail(CODE_DEVICE_VERIFY, "当前设备需要验证");
            }
            return login(s, user, false);
        };
        s.action("login-password", password);
        s.action("login-app", password);

        s.action("sms-send", call -> {
            String phone = call.param("phone");
            if (!phone.matches("\\d{11}")) {
                return fail(CODE_PHONE_INVALID, "请输入正确的手机号");
            }
            JSONObject tips = data.getJSONObject("sms_tips").optJSONObject(phone);
            if (tips != null) {
                return new JSONObject().put("code", CODE_SMS_TIPS).put("msg", "请发送短信完成验证").put("result", tips);
            }
            s.state.put("login.sms." + phone, newCode());
            return ok(new JSONObject().put("countdown", data.getInt("sms_countdown"))).put("msg", "验证码已发送");
        });
        s.action("login-phone", call -> {
            String phone = call.param("phone");
            if (call.param("code").isEmpty() || !call.param("code").equals(s.state.remove("login.sms." + phone))) {
                return fail(CODE_CODE_ERROR, "验证码错误");
            }
            return loginPhone(s, users, phone, null);
        });
        s.action("login-onekey", call -> {
            if (!call.param("token").startsWith(CARRIER_TOKEN_PREFIX)) {
                return fail(CODE_ONEKEY_ERROR, "一键登录认证失败");
            }
            return loginPhone(s, users, call.param("token").substring(CARRIER_TOKEN_PREFIX.length()), null);
        });
        s.action("login-source", call -> {
            JSONObject user = byToken(s, users, call.param("token"));
            return user == null ? fail(CODE_TOKEN_INVALID, "登录已失效，请重新登录") : login(s, user, false);
        });

        s.action("verify-send", call -> {
            if (find(users, call.param("source")) == null) {
                return fail(CODE_PASSWORD_ERROR, "账号不存在");
            }
            s.state.put("login.verify." + call.param("type") + "." + call.param("source"), newCode());
            return ok(new JSONObject().put("countdown", data.getInt("sms_countdown")));
        });
        // A right code for a device check gives the pass token the next password login sends.
        s.action("verify-check", call -> {
            if (!checkCode(s, call)) {
                return fail(CODE_CODE_ERROR, "验证码错误");
            }
            JSONObject result = new JSONObject();
            JSONObject user = find(users, call.param("source"));
            if ("device".equals(call.param("type")) && user != null) {
                String pass = UUID.randomUUID().toString();
                s.state.put("login.pass." + user.getString("uid"), pass);
                result.put("pass_token", pass);
            }
            return ok(result);
        });
        s.action("user-register", call -> {
            if (!checkCode(s, call)) {
                return fail(CODE_CODE_ERROR, "验证码错误");
            }
            JSONObject user = find(users, call.param("source"));
            if (user == null) {
                return loginPhone(s, users, call.param("source"), call.param("password"));
            }
            user.put("password", call.param("password"));
            return ok(new JSONObject());
        });

        s.action("user-info", call -> {
            JSONObject user = byToken(s, users, call.param("token"));
            if (user == null) {
                return fail(CODE_TOKEN_INVALID, "登录已失效，请重新登录");
            }
            String mobile = user.getString("mobile");
            return ok(new JSONObject().put("uid", user.getString("uid")).put("nickname", user.getString("nickname"))
                    .put("avatar", s.url() + "/files/avatar.png")
                    .put("mobile", mobile.substring(0, 3) + "****" + mobile.substring(7)));
        });
        s.action("user-extra", call -> {
            JSONObject user = byToken(s, users, call.param("token"));
            return user == null ? fail(CODE_TOKEN_INVALID, "登录已失效，请重新登录")
                    : ok(new JSONObject().put("uid", user.getString("uid")).put("account", user.getString("account")));
        });

        s.action("account-list", call -> {
            JSONObject user = byToken(s, users, call.param("token"));
            return user == null ? fail(CODE_TOKEN_INVALID, "登录已失效，请重新登录")
                    : ok(new JSONObject().put("list", user.getJSONArray("accounts")));
        });
        s.action("account-authorize", call -> {
            JSONObject user = byToken(s, users, call.param("token"));
            if (user == null) {
                return fail(CODE_TOKEN_INVALID, "登录已失效，请重新登录");
            }
            JSONArray accounts = user.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (account.getString("account_id").equals(call.param("account_id"))) {
                    return authorized(s, user, account);
                }
            }
            return fail(CODE_ACCOUNT_INVALID, "该小号不可用");
        });
        s.action("account-add", call -> {
            JSONObject user = byToken(s, users, call.param("token"));
            if (user == null) {
                return fail(CODE_TOKEN_INVALID, "登录已失效，请重新登录");
            }
            JSONArray accounts = user.getJSONArray("accounts");
            JSONObject account = new JSONObject().put("account_id", "a-" + user.getString("uid") + "-" + (accounts.length() + 1))
                    .put("account_name", "小号" + (accounts.length() + 1));
            accounts.put(account);
            return authorized(s, user, account);
        });
        s.action("account-tips", call -> ok(data.getJSONObject("account_tips")));
    }

    private static JSONObject login(OperateServer s, JSONObject user, boolean registered) throws Exception {
        String token = UUID.randomUUID().toString();
        s.state.put("login.token." + token, user.getString("uid"));
        return ok(new JSONObject().put("token", token).put("uid", user.getString("uid")).put("is_register", registered ? 1 : 0));
    }

    /** Logs the phone's user in, registering a new user with one sub-account for a new phone. */
    private static JSONObject loginPhone(OperateServer s, JSONArray users, String phone, String password) throws Exception {
        JSONObject user = find(users, phone);
        if (user != null) {
            return login(s, user, false);
        }
        synchronized (users) {
            String uid = String.valueOf(30000 + users.length());
            user = new JSONObject().put("uid", uid).put("account", phone).put("mobile", phone)
                    .put("password", password == null ? UUID.randomUUID().toString() : password)
                    .put("nickname", "玩家" + phone.substring(phone.length() - 4))
                    .put("accounts", new JSONArray().put(new JSONObject().put("account_id", "a-" + uid + "-1").put("account_name", "小号1")));
            users.put(user);
        }
        return login(s, user, true);
    }

    private static JSONObject authorized(OperateServer s, JSONObject user, JSONObject account) throws Exception {
        String token = UUID.randomUUID().toString();
        s.state.put("login.account." + token, account.getString("account_id"));
        return ok(new JSONObject().put("account", account.getString("account_id")).put("token", token)
                .put("name", account.getString("account_name")).put("uid", user.getString("uid")));
    }

    private static boolean checkCode(OperateServer s, OperateServer.Call call) {
        String code = verifyCode(s, call.param("type"), call.param("source"));
        return code != null && code.equals(call.param("code"));
    }

    private static JSONObject find(JSONArray users, String key) throws Exception {
        synchronized (users) {
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (!key.isEmpty() && (key.equals(user.getString("account")) || key.equals(user.getString("mobile")))) {
                    return user;
                }
            }
        }
        return null;
    }

    private static JSONObject byToken(OperateServer s, JSONArray users, String token) throws Exception {
        Object uid = s.state.get("login.token." + token);
        synchronized (users) {
            for (int i = 0; uid != null && i < users.length(); i++) {
                if (uid.equals(users.getJSONObject(i).getString("uid"))) {
                    return users.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private static String newCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }
}
