/*
 * The replacement server's game-tool actions: the tool conf a logged-in user starts with (data
 * from stubs/server/tool.json, with the user's saved speed-up state over it; clicker and floater
 * sections as the game has them) and tool-speedupSave,
 * which keeps that state per game and uid.
 */
package com.mivaria.operate.server;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class ToolActions {

    static final String[] SAVED = {"rate", "speed_up_rate", "speed_down_rate", "open", "minimal", "is_speed_up"};

    static void register(OperateServer s) throws Exception {
        JSONObject tool = new JSONObject(new String(Files.readAllBytes(new File(OperateServer.DATA_DIR, "tool.json").toPath()), StandardCharsets.UTF_8));
        s.action("tool-conf", call -> {
            JSONObject game = tool.getJSONObject("games").optJSONObject(call.param("game_id"));
            if (game == null || call.param("uid").isEmpty()) {
                return OperateServer.fail(1, "unknown game or user");
            }
            JSONObject speedup = new JSONObject(game.getJSONObject("speedup").toString());
            JSONObject saved = (JSONObject) s.state.get(savedKey(call));
            for (String key : saved == null ? new String[0] : SAVED) {
                speedup.put(key, saved.get(key));
            }
            return OperateServer.ok(new JSONObject().put("speedup", speedup)
                    .put("clicker", game.opt("clicker")).put("floater", game.opt("floater")));
        });
        s.action("tool-speedupSave", call -> {
            if (call.param("uid").isEmpty()) {
                return OperateServer.fail(1, "not logged in");
            }
            JSONObject saved = new JSONObject();
            for (String key : SAVED) {
                saved.put(key, call.param(key));
            }
            s.state.put(savedKey(call), saved);
            return OperateServer.ok(saved);
        });
    }

    /** The state key of one user's saved speed-up state. */
    static String savedKey(OperateServer.Call call) {
        return "speedup:" + call.param("game_id") + ":" + call.param("uid");
    }
}
