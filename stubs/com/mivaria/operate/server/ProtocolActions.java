/*
 * Stand-in for the protocol part of the SDK's operations server: the agreement labels
 * (label-single, on the v1.0 and v2.0 paths), the consent log (gameAgreement-saveLog) and the
 * upgrade notice (gameAgreement-index). Data in stubs/server/protocol.json.
 */
package com.mivaria.operate.server;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProtocolActions {

    /** The label of the init protocol; answered with PASSED_CODE once the device agreed. */
    public static final String INIT_KEY = "sdk_popup_init_protocol_passed";
    public static final int PASSED_CODE = 10000;

    /** The device_id of each device whose consent (type 2) to the init protocol was logged. */
    @SuppressWarnings("unchecked")
    public static Set<String> passed(OperateServer s) {
        return (Set<String>) s.state.computeIfAbsent("protocol.passed", k -> ConcurrentHashMap.newKeySet());
    }

    /** "device_id/id/version" of each accepted upgrade. */
    @SuppressWarnings("unchecked")
    public static Set<String> accepted(OperateServer s) {
        return (Set<String>) s.state.computeIfAbsent("protocol.accepted", k -> ConcurrentHashMap.newKeySet());
    }

    static void register(OperateServer s) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                new File(OperateServer.DATA_DIR, "protocol.json").toPath()), StandardCharsets.UTF_8));
        JSONObject labels = data.getJSONObject("labels");
        JSONObject upgrades = data.getJSONObject("upgrade");

        // A label by key, in its channel's form if it has one; "{server}" is this server's url().
        s.action("label-single", call -> {
            String key = call.param("key");
            if (!labels.has(key)) {
                return OperateServer.fail(1, "unknown label: " + key);
            }
            if (INIT_KEY.equals(key) && passed(s).contains(call.param("device_id"))) {
                return OperateServer.fail(PASSED_CODE, "protocol already passed");
            }
            JSONObject forms = labels.getJSONObject(key);
            JSONObject label = forms.has(call.param("channel_id")) ? forms.getJSONObject(call.param("channel_id")) : forms.getJSONObject("");
            return OperateServer.ok(new JSONObject(label.toString().replace("{server}", s.url())));
        });
        // Every log is kept in calls(); type 2 is consent: to an upgrade when it names the
        // upgrade's id and version, else to the init protocol.
        s.action("gameAgreement-saveLog", call -> {
            if (call.param("type").isEmpty() || call.param("device_id").isEmpty()) {
                return OperateServer.fail(1, "type and device_id required");
            }
            if ("2".equals(call.param("type"))) {
                if (call.param("id").isEmpty()) {
                    passed(s).add(call.param("device_id"));
                } else {
                    accepted(s).add(call.param("device_id") + "/" + call.param("id") + "/" + call.param("version"));
                }
            }
            return OperateServer.ok(new JSONObject().put("type", call.param("type")));
        });
        // The channel's current upgrade until this device accepted its version, else code 1
        // (nothing new).
        s.action("gameAgreement-index", call -> {
            JSONObject upgrade = upgrades.optJSONObject(call.param("channel_id"));
            if (upgrade == null) {
                return OperateServer.fail(1, "no protocol upgrade");
            }
            String current = call.param("device_id") + "/" + upgrade.getString("id") + "/" + upgrade.getString("version");
            if (accepted(s).contains(current)) {
                return OperateServer.fail(1, "no protocol upgrade");
            }
            return OperateServer.ok(new JSONObject().put("info", new JSONObject(upgrade.toString().replace("{server}", s.url()))));
        });
    }
}
