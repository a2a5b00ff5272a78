/*
 * Stand-in for the tracking address of the SDK's game-tool part (dynamic resources): it keeps
 * each event it gets under its track_id. The resource files themselves are served from
 * stubs/server/files/dlr/ at /files/dlr/<name>.
 */
package com.mivaria.operate.server;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DlrActions {

    /** The action ImplApiProvider.trackApi() ends in. */
    public static final String TRACK_ACTION = "impl-track";

    /** The events received under one track_id, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> events(OperateServer s, String trackId) {
        return (List<Map<String, String>>) s.state.computeIfAbsent("dlr.events." + trackId, k -> new CopyOnWriteArrayList<>());
    }

    static void register(OperateServer s) {
        // An event needs its name and track_id; the answer counts the events of that track_id.
        s.action(TRACK_ACTION, call -> {
            if (call.param("event").isEmpty() || call.param("track_id").isEmpty()) {
                return OperateServer.fail(1, "no event or track_id");
            }
            List<Map<String, String>> events = events(s, call.param("track_id"));
            events.add(call.params);
            return OperateServer.ok(new JSONObject().put("event", call.param("event")).put("count", events.size()));
        });
    }
}
