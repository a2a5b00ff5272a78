/*
 * Stand-in for the popup and startup part of the SDK's operations server: the activity popup
 * page, the startup ads and the custom popups of each game, from stubs/server/startup.json (their
 * images are served from stubs/server/files/). Items whose id is in the sent "displayed" list are
 * left out; the popup page is given once per logged-in user.
 */
package com.mivaria.operate.server;

import static com.mivaria.operate.server.OperateServer.fail;
import static com.mivaria.operate.server.OperateServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class StartupActions {

    static void register(OperateServer s) throws Exception {
        JSONObject games = new JSONObject(new String(Files.readAllBytes(
                new File(OperateServer.DATA_DIR, "startup.json").toPath()), StandardCharsets.UTF_8)).getJSONObject("games");

        // The page for a user's first request; later ones get an empty result (no page).
        s.action("activity-PopupInfo", call -> {
            Object user = user(s, call.param("token"));
            if (user == null) {
                return fail(LoginActions.CODE_TOKEN_INVALID, "登录已失效，请重新登录");
            }
            JSONObject game = games.optJSONObject(call.param("game_id"));
            if (game == null || s.state.putIfAbsent("startup.popup." + user, true) != null) {
                return ok(new JSONObject());
            }
            return ok(resolve(s, game.getJSONObject("popup")));
        });
        s.action("startupAd", call -> games.has(call.param("game_id"))
                ? ok(items(s, games, call, "startup")) : fail(1, "unknown game: " + call.param("game_id")));
        s.action("ad-customPopup", call -> user(s, call.param("token")) == null
                ? fail(LoginActions.CODE_TOKEN_INVALID, "登录已失效，请重新登录")
                : ok(new JSONObject().put("list", items(s, games, call, "custom"))));
    }

    /** The sub-account or user a token was issued for, or null. */
    private static Object user(OperateServer s, String token) {
        Object account = s.state.get("login.account." + token);
        return account != null ? account : s.state.get("login.token." + token);
    }

    private static JSONArray items(OperateServer s, JSONObject games, OperateServer.Call call, String kind) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray all = games.has(call.param("game_id")) ? games.getJSONObject(call.param("game_id")).getJSONArray(kind) : new JSONArray();
        List<String> displayed = Arrays.asList(call.param("displayed").split(","));
        for (int i = 0; i < all.length(); i++) {
            if (!displayed.contains(all.getJSONObject(i).getString("id"))) {
                result.put(resolve(s, all.getJSONObject(i)));
            }
        }
        return result;
    }

    private static JSONObject resolve(OperateServer s, JSONObject json) throws Exception {
        return new JSONObject(json.toString().replace("{server}", s.url()));
    }
}
