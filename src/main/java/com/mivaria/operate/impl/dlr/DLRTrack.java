/*
 * Builds and sends analytics events for resource detection, download and application. Each event
 * collects string fields in params, and commit merges them into the common request parameters with
 * event type "dlr" and an end_at timestamp before sending them to the track api. Detect and apply
 * events commit at once. startDownload returns an open event that DLRDownloader finishes with
 * report, so start_at and end_at bracket the download. Every event in a process carries the same
 * track id.
 */
package com.mivaria.operate.impl.dlr;

import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.security.Sign;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DLR 动态资源上报
 */
class DLRTrack {
    public static final String TYPE_DLR = "dlr";

    /* 通用事件类型 */
    public static final String EVENT_DETECT_VERSION = "action_detect_version";
    public static final String EVENT_DOWNLOAD_RES = "action_download_res";
    public static final String EVENT_APPLY_RES = "action_apply_res";

    /* action_apply_res 的 element_type */
    public static final String ELEMENT_BUILTIN = "builtin";
    public static final String ELEMENT_EXTERNAL = "external";

    /**
     * Set lazily by getTrackId and kept for the rest of the process.
     */
    public static String trackId;

    /**
     * Every value is stored as a string by put, so commit can send them all with optString.
     */
    public final JSONObject params = new JSONObject();

    /* ==================== 公开追踪接口 ==================== */

    /* 追踪：检测版本事件，记录即提交 */
    public static void trackDetect(String name) {
        DLRTrack track = new DLRTrack();

        track.put("event", EVENT_DETECT_VERSION)
                .put("track_id", getTrackId())
                .put("element_name", name)
                .commit();
    }

    /* 追踪：开始下载事件，返回追踪实例等待手动提交 */
    public static DLRTrack startDownload(String name) {
        DLRTrack track = new DLRTrack();

        track.put("event", EVENT_DOWNLOAD_RES)
                .put("track_id", getTrackId())
                .put("element_name", name)
                .put("start_at", System.currentTimeMillis());

        return track;
    }

    /* 追踪：应用资源事件，记录即提交 */
    public static void trackApply(String name, String elementType) {
        DLRTrack track = new DLRTrack();

        track.put("event", EVENT_APPLY_RES)
                .put("track_id", getTrackId())
                .put("element_name", name)
                .put("element_type", elementType)
                .commit();
    }

    /**
     * 获取 track_id：首次调用时生成，之后复用
     */
    public static synchronized String getTrackId() {
        if(trackId == null) {
            // The method is synchronized so that concurrent first calls from the executor and the
            // main thread produce a single id.
            trackId = Sign.md5(ImplOpeProvider.getInstance().getParamsProvider().identity() + System.currentTimeMillis());
        }

        return trackId;
    }

    /* ==================== 链式构建方法 ==================== */

    /* 追加操作结果，自动序列化为 JSON */
    public DLRTrack putResult(AlResult<?> result) {
        try {
            ChainedMap res = new ChainedMap<>()
                    .chain("code", String.valueOf(result.code()))
                    .chain("success", String.valueOf(result.success()))
                    .chain("message", result.message());

            // The nested result is sent as its text form, because commit reads each value with
            // optString.
            params.putOpt("result", res.jsonfy());
        } catch (JSONException ignored) { }

        return this;
    }

    /* 追加结果并立即提交到服务端 */
    public void report(AlResult<?> result) {
        // putResult runs before commit so the result is among the sent fields.
        putResult(result).commit();
    }

    /* ==================== 提交逻辑 ==================== */

    public final void commit() {
        Map<String, String> requestParams = ImplOpeProvider.getInstance().getParamsProvider().getCommonParams();

        // Set before the loop, so an event field named event_type would overwrite it; end_at is
        // written after the loop and so takes precedence.
        requestParams.put("event_type", TYPE_DLR);

        Iterator<String> keys = params.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            requestParams.put(key, params.optString(key));
        }

        // For download events, this paired with start_at gives the duration; for the others it is
        // only the send time.
        requestParams.put("end_at", String.valueOf(System.currentTimeMillis()));

        Request.get().api(
                ImplApiProvider.trackApi()
        ).params(
                requestParams
        ).commit();
    }

    /* 追加单个键值对 */
    public DLRTrack put(String key, Object value) {
        try {
            // String.valueOf turns a null value into the text "null", so putOpt always stores an
            // entry.
            params.putOpt(key, String.valueOf(value));
        } catch (JSONException ignored) { }

        return this;
    }
}
