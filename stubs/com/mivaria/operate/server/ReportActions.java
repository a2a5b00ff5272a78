/*
 * Stand-in for the reporting part of the SDK's operations server: the channel (sem) logs and
 * switch, the order log, the event API and experience points. Data in stubs/server/report.json.
 */
package com.mivaria.operate.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReportActions {

    /** The event API's action: the config's statistics.collect_url ends in it. */
    public static final String EVENT_ACTION = "collect";

    @SuppressWarnings("unchecked")
    public static Set<String> orders(OperateServer s) {
        return (Set<String>) s.state.computeIfAbsent("report.orders", k -> ConcurrentHashMap.newKeySet());
    }

    static void register(OperateServer s) throws Exception {
        JSONObject sem = new JSONObject(new String(Files.readAllBytes(
                new File(OperateServer.DATA_DIR, "report.json").toPath()), StandardCharsets.UTF_8)).getJSONObject("sem");

        // The vid log of a known game is kept; the SDK ignores the answer.
        s.action("sem-recordVidLog", call -> {
            if (!sem.has(call.param("game_id"))) {
                return OperateServer.fail(1, "unknown game: " + call.param("game_id"));
            }
            s.state.put("report.vid." + call.param("game_id"), call.param("vid") + "/" + call.param("channel_id"));
            return OperateServer.ok(new JSONObject());
        });
        // The game's switch, off for a channel listed in channels_off.
        s.action("sem-config", call -> {
            if (!sem.has(call.param("game_id"))) {
                return OperateServer.fail(1, "unknown game: " + call.param("game_id"));
            }
            JSONObject game = sem.getJSONObject(call.param("game_id"));
            JSONArray off = game.getJSONArray("channels_off");
            int on = game.getInt("switch");
            for (int i = 0; i < off.length(); i++) {
                if (off.getString(i).equals(call.param("channel_id"))) {
                    on = 0;
                }
            }
            return OperateServer.ok(new JSONObject().put("switch", on));
        });
        // Each order is logged once.
        s.action("sem-addVidOrderLog", call -> {
            if (call.param("order_id").isEmpty()) {
                return OperateServer.fail(1, "no order_id");
            }
            if (!orders(s).add(call.param("order_id"))) {
                return OperateServer.fail(2, "order already logged: " + call.param("order_id"));
            }
            return OperateServer.ok(new JSONObject().put("order_id", call.param("order_id")));
        });
        // The event API; calls(EVENT_ACTION) keeps every event with what came with it.
        s.action(EVENT_ACTION, call -> {
            if (call.param("event").isEmpty()) {
                return OperateServer.fail(1, "no event");
            }
            return OperateServer.ok(new JSONObject().put("event", call.param("event")));
        });
        s.action("ope-exp", call -> {
            if (call.param("event").isEmpty()) {
                return OperateServer.fail(1, "no event");
            }
            return OperateServer.ok(new JSONObject().put("event", call.param("event")));
        });
    }
}
