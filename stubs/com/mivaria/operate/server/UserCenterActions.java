/*
 * Stand-in for the user-center part of the SDK's operations server: the customer-service config
 * (conf, func=customer). The pages themselves are files under stubs/server/files/. Data in
 * stubs/server/usercenter.json.
 */
package com.mivaria.operate.server;

import static com.mivaria.operate.server.OperateServer.fail;
import static com.mivaria.operate.server.OperateServer.ok;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UserCenterActions {

    static void register(OperateServer s) throws Exception {
        JSONObject customer = new JSONObject(new String(Files.readAllBytes(
                new File(OperateServer.DATA_DIR, "usercenter.json").toPath()), StandardCharsets.UTF_8)).getJSONObject("customer");

        // A sub-account token the login issued gets the service page for that account; without
        // one the feedback page. A login token (MTOKEN) that was never issued is refused.
        s.action("conf", call -> {
            if (!"customer".equals(call.param("func"))) {
                return fail(1, "unknown func: " + call.param("func"));
            }
            if (!customer.has(call.param("game_id"))) {
                return fail(1, "unknown game: " + call.param("game_id"));
            }
            String loginToken = call.headers.getOrDefault("mtoken", "");
            if (!loginToken.isEmpty() && !s.state.containsKey("login.token." + loginToken)) {
                return fail(LoginActions.CODE_TOKEN_INVALID, "登录已失效，请重新登录");
            }
            JSONObject game = customer.getJSONObject(call.param("game_id"));
            Object account = s.state.get("login.account." + call.param("token"));
            if (account == null) {
                return ok(new JSONObject().put("use_service", 0).put("navigation", 2)
                        .put("url", s.url() + "/files/" + game.getString("feedback_page")));
            }
            return ok(new JSONObject().put("use_service", 1).put("navigation", game.getInt("navigation"))
                    .put("title", game.getString("title"))
                    .put("url", s.url() + "/files/" + game.getString("service_page") + "?account=" + account));
        });
    }
}
