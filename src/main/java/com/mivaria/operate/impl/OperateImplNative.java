/*
 * Parses each JSON call the page makes through invoke and dispatches it by name to the shared
 * GameTool speed-up or clicker. Results come back to the page through callBack, which runs the
 * page function a result names. Clicker changes are posted to the game activity's UI thread,
 * because invoke is called on the web view's bridge thread. invokeCallBack is a separate path for
 * pushing tool events to the page.
 */
package com.mivaria.operate.impl;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.clicker.ClickerController;
import com.mivaria.operate.impl.clicker.ClickerSession;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.clicker.click.FloatingControlClick;
import com.mivaria.operate.impl.speedup.Speedup;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The game tools' bridge on one page: runs the tools the page asks for and pushes tool events to
 * the page's script.
 */
public class OperateImplNative implements IOperateNative {

    /**
     * The page's web view; both invokeCallBack and callBack run script through it.
     */
    private final AlWebView webView;

    public OperateImplNative(AlWebView webView) {
        this.webView = webView;
    }

    @Override
    public String name() {
        return "operateNative";
    }

    /**
     * Calls the page's operateJsApi.invokeCallBack(event, json).
     */
    public void invokeCallBack(String event, String json) {
        webView.invokeJsMethod("operateJsApi.invokeCallBack", event, json);
    }

    /**
     * Runs a game tool on the game's activity: {"name": ..., "args": {...}}. A speed-up call's args
     * also name the page's onSuccess and onFailure functions, which get (ok, code, msg).
     */
    @JavascriptInterface
    public void invoke(final String json) {
        try {
            // A null json becomes empty text, which JSONObject rejects with a JSONException, so
            // the call is only logged.
            JSONObject jsonObj = new JSONObject(null == json ? "" : json);
            JSONObject jsonArgs = jsonObj.optJSONObject("args");
            String name = jsonObj.optString("name");
            AlLog.v("[GT] invoke native method: %s", jsonObj);
            // Looked up on each call, so a tool acts on whichever activity is current at that
            // moment.
            Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
            Speedup speedup = GameTool.getInstance().getSpeedupManager();
            ClickerController clicker = GameTool.getInstance().clicker();
            switch (name) {
                case "startSpeedup":
                    speedup.startSpeedup(activity, jsonArgs, jsonArgs, this::callBack);
                    break;
                case "stopSpeedup":
                    speedup.stop(activity, jsonArgs, this::callBack);
                    break;
                case "requestRateChange":
                    speedup.requestRateChange(activity, jsonArgs, jsonArgs, this::callBack);
                    break;
                case "showFloatView":
                    speedup.showFloatView(activity, jsonArgs, this::callBack);
                    break;
                case "hideFloatView":
                    speedup.hideFloatView(activity, jsonArgs, this::callBack);
                    break;
                case "resetSpeedup":
                    speedup.resetSpeedup(activity);
                    break;
                case "setClickerScheme":
                    Scheme scheme = toScheme(jsonArgs);
                    List<TouchEvent> recorded = toRecordedEvents(jsonArgs);
                    // The scheme and recorded touches are parsed here on the bridge thread; only
                    // building and setting the session is posted to the UI thread.
                    activity.runOnUiThread(() -> {
                        ClickerSession session = new ClickerSession(scheme);
                        session.recordedEvents().addAll(recorded);
                        // Each setClickerScheme call sets a freshly built session on the clicker.
                        clicker.setSession(session);
                    });
                    break;
                case "startClicker":
                    activity.runOnUiThread(clicker::start);
                    break;
                case "stopClicker":
                    activity.runOnUiThread(clicker::stop);
                    break;
                case "setEditing":
                    // Unlike the other clicker calls, this flag is set straight from the bridge
                    // thread.
                    FloatingControlClick.setEditing(jsonArgs.optBoolean("editing"));
                    break;
                case "addPoint":
                    // A new point at the page's x and y on the game's content, numbered after the
                    // session's points.
                    activity.runOnUiThread(() -> clicker.addPoint(activity, (float) jsonArgs.optDouble("x"),
                            (float) jsonArgs.optDouble("y"), true, clicker.session().touchEvents().size(), false));
                    break;
                default:
                    // An unknown name is only logged; the page gets no callback.
                    AlLog.v("[GT] method not support");
                    break;
            }
        } catch (JSONException e) {
            // Only JSON parse failures are caught here; invoke(null) or invoke("{") ends in this
            // branch.
            AlLog.e(e, "[GT] invoke method exception: %s", e.getMessage());
        }
    }

    /**
     * Hands a tool's result {methodName, args:[ok, code, msg]} to the page function it names.
     */
    private void callBack(JSONObject result) {
        // For example {"methodName":"onSuccess","args":[true,0,"ok"]} runs onSuccess(true, 0,
        // "ok") in the page; a missing entry is passed as null by opt.
        JSONArray args = result.optJSONArray("args");
        webView.invokeJsMethod(result.optString("methodName"), args.opt(0), args.opt(1), args.opt(2));
    }

    /**
     * The page's scheme; a field it leaves out keeps Scheme's default.
     */
    private static Scheme toScheme(JSONObject args) {
        Scheme scheme = new Scheme();
        // Each optX call takes the current field as its fallback, so a missing or wrong-typed key
        // keeps the default.
        scheme.mode = args.optInt("mode", scheme.mode);
        scheme.loop = args.optBoolean("loop", scheme.loop);
        scheme.repeats = args.optInt("repeats", scheme.repeats);
        scheme.interval = args.optInt("interval", scheme.interval);
        scheme.startType = args.optInt("startType", scheme.startType);
        // The start time has no fallback: a missing hour, minute or second becomes 0, so only
        // "hour":8 gives 08:00:00.
        scheme.hour = args.optInt("hour");
        scheme.minute = args.optInt("minute");
        scheme.second = args.optInt("second");
        scheme.textSize = args.optInt("textSize", scheme.textSize);
        scheme.largeTextSize = args.optInt("largeTextSize", scheme.largeTextSize);
        scheme.radius = args.optInt("radius", scheme.radius);
        scheme.outerRadius = args.optInt("outerRadius", scheme.outerRadius);
        return scheme;
    }

    /**
     * The page's recorded touches, replayed by a record-mode scheme: action, x and y in pixels,
     * time in ms.
     */
    private static List<TouchEvent> toRecordedEvents(JSONObject args) {
        List<TouchEvent> events = new ArrayList<>();
        JSONArray recorded = args.optJSONArray("recordedEvents");
        // A missing or non-array recordedEvents gives an empty list.
        for (int i = 0; recorded != null && i < recorded.length(); i++) {
            JSONObject touch = recorded.optJSONObject(i);
            // For example {"x":120.5,"y":300,"action":0,"time":250} gives a touch at (120.5f,
            // 300f) with action 0. The constructor's last argument is 0, and time is set on the
            // next line.
            TouchEvent event = new TouchEvent((float) touch.optDouble("x"), (float) touch.optDouble("y"),
                    touch.optInt("action"), 0);
            event.time = touch.optLong("time");
            events.add(event);
        }
        return events;
    }
}
