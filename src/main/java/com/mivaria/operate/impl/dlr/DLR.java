/*
 * Loads downloadable image resources in the background and applies them to image views, showing
 * built-in drawables until they are ready. startInit creates the bitmap cache and runs initialize
 * on the executor. initialize picks a strategy from the persisted setting, has it build the
 * key-to-path index, sets ready and then flushes queued requests. Requests made through fill2
 * before that point are drawn with their fallback at once and queued, then redrawn on the main
 * handler once the index exists.
 */
package com.mivaria.operate.impl.dlr;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.PublicSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * DLR 动态加载资源管理模块
 * <p>
 * 通过策略 key 指定检查 API（Builtin 或 External），
 * External 读取 raw/thee_ope_impl_dlr.json 中的资源列表，逐个比对本地文件大小：
 *   - 本地文件存在且大小一致 → 复用本地文件
 *   - 本地文件不存在或大小不一致 → 下载 URL 到本地
 * 
 * 使用方式：
 *   1. PublicSetting 中的 "dlr_strategy_key" 设为 "Builtin" 或 "External"
 *   2. DLR.startInit()
 *   3. DLR.fill2(new DLRFillOptions("BG", imageView))     // 加载资源图片
 * </p>
 */
public class DLR {

    public static final String strategyKey = "dlr_strategy_key";
    /**
     * Set only after index is assigned, so a thread that reads true also sees the loaded index;
     * nothing resets it.
     */
    public static final AtomicBoolean ready = new AtomicBoolean(false);
    public static final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Guarded by its own monitor; holds the requests made while ready was still false.
     */
    public static final List<DLRFillOptions> pending = new ArrayList<>();

    public static DLRIndex index;
    public static DLRCache cache;
    public static DLRCheckApi checkApi;

    /* 异步填充请求，DLR 未就绪时入队，就绪后自动刷新 */
    public static void fill2(DLRFillOptions options) {
        if(!ready.get()) {
            synchronized (pending) {
                // Re-checked under the lock so that no request can be queued after flushPending
                // has already drained the list.
                if(!ready.get()) {
                    pending.add(options);
                    // cache may still be null here; with ready false, fillImage goes straight to
                    // the fallback and never touches it.
                    DLRFiller.fillImage(options, false, null, cache);
                    return;
                }
            }
        }

        DLRFiller.fillImage(options, true, index, cache);
    }

    /* 获取当前配置的 DLR 策略（Builtin/External），无法识别时回退到 Builtin */
    public static DLRCheckApi currentStrategy() {
        // With nothing stored the default is External; a stored value that names no constant, such
        // as "builtin" in lower case, makes valueOf throw and selects Builtin.
        String key = PublicSetting.get(strategyKey, DLRCheckApi.External.name());

        AlLog.v("[DLR] strategy key: %s", key);

        try {
            return DLRCheckApi.valueOf(key);
        } catch (Exception e) {
            return DLRCheckApi.Builtin;
        }
    }

    /* 启动 DLR 初始化，幂等调用 */
    public static void startInit() {
        if(ready.get()) return;

        // Only the caller that flips this from false to true starts a load; a failed load sets it
        // back so a later call can retry with a fresh cache.
        if(!initStarted.compareAndSet(false, true)) return;

        cache = new DLRCache();

        AlContext.executor().execute(() -> {
            try {
                initialize();
            } catch (Exception e) {
                AlLog.e(e, "[DLR] init failed: %s", e.getMessage());
                initStarted.set(false);
            }
        });
    }

    /* 执行策略初始化，填充索引并通知就绪 */
    public static void initialize() throws Exception {
        DLRCheckApi api = currentStrategy();

        checkApi = api;

        AlLog.v("[DLR] init: strategy=%s", api.name());

        File storage = new File(AlContext.options().mainDir(), "dlr");
        DLRIndex loaded = api.load(AlContext.appContext(), storage);

        index = loaded;
        ready.set(true);

        AlLog.v("[DLR] ready: strategy=%s", api.name());

        flushPending();
    }

    public static DLRCheckApi getCheckApi() {
        return checkApi;
    }

    public static void evict(String key) {
        DLRFiller.evictCache(key, cache);
    }

    /* 就绪后批量填充队列中的请求 */
    public static void flushPending() {
        final List<DLRFillOptions> flushed;

        synchronized (pending) {
            if(pending.isEmpty()) return;

            flushed = new ArrayList<>(pending);

            pending.clear();
        }

        AlContext.mainHandler.post(() -> {
            for (DLRFillOptions options : flushed) {
                DLRFiller.fillImage(options, true, index, cache);
            }

            AlLog.v("[DLR] flushed %d pending fill(s)", flushed.size());
        });
    }
}
