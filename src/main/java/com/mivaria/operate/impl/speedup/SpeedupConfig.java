/*
 * Holds the speedup settings read from one JSON object in the constructor, with a fallback for
 * every missing key, and the nested init_type block parsed by InitType. A multiple inside ext
 * overrides the root one. All fields stay public and mutable: SpeedupRate writes the rate fields
 * later and can restore them from a snapshot. isHookable derives a yes/no from initType, soName
 * and the two address strings.
 */
package com.mivaria.operate.impl.speedup;

import org.json.JSONObject;

/**
 * 加速配置：由服务端下发的 JSON 解析而来，包含开关、hook 类型、初始化参数、加速倍率等。
 */
public class SpeedupConfig {
    /**
     * 总开关
     */
    public boolean switched;

    /**
     * Toast flag and its message text, read from show_toast and show_toast_msg.
     */
    public boolean showToast;
    public String showToastMsg;
    /**
     * 当前是否处于加速中
     */
    public boolean accelerating;

    /**
     * 是否为加速方向（false 为减速）
     */
    public boolean isSpeedUp;

    /**
     * 需要 hook 的 so 库名
     */
    public String soName;

    /**
     * hook 类型
     */
    public int hookType;

    /**
     * 初始化类型配置
     */
    public static class InitType {
        /**
         * 初始化类型
         */
        public int type;

        /**
         * changeWord：需要被替换的关键字
         */
        public String changeWord;

        /**
         * replaceWord：替换成的内容
         */
        public String replaceWord;

        /**
         * fileName：目标文件名
         */
        public String fileName;

        /**
         * A null object leaves every field at its Java default (0 or null). For a present object,
         * a missing string key reads as "" because optString without a fallback returns an empty
         * string.
         */
        public void load(JSONObject o) {
            if (o == null) {
                return;
            }
            type = o.optInt("type", 0);
            changeWord = o.optString("change_word");
            replaceWord = o.optString("replace_word");
            fileName = o.optString("file_name");
        }
    }

    /**
     * Always created by the constructor, so it is non-null right after construction even when
     * init_type is absent.
     */
    public InitType initType;

    /**
     * 当前倍率
     */
    public double rate;

    /**
     * 加速 rate
     */
    public double speedUpRate;

    /**
     * 降速率
     */
    public double speedDownRate;

    /**
     * 最大加速倍率
     */
    public double maxSpeedUpRate;

    /**
     * multiple：倍数
     * <p>
     * ext.multiple 存在时覆盖根节点的 multiple。
     */
    public double multiple = 1.0;

    /**
     * 是否进入最小化运行模式
     */
    public boolean enterMinimalMode;

    /**
     * v7a 的偏移地址
     */
    public String v7aAddress;

    /**
     * v8a 的偏移地址
     */
    public String v8aAddress;

    /**
     * webView加速地址
     */
    public String speedUrl;

    /**
     * 自定义 hook 的函数符号，逗号分隔
     */
    public String customFunction;

    /**
     * Fields are read in the order written. The parameter must be non-null because it is
     * dereferenced on the first line.
     */
    public SpeedupConfig(JSONObject o) {
        switched = o.optBoolean("switched");
        showToast = o.optBoolean("show_toast");
        showToastMsg = o.optString("show_toast_msg", "");
        // Only the string form "1" turns this on. A JSON boolean true reads as "true" and leaves
        // it off. The same rule applies to is_speed_up and minimal.
        accelerating = o.optString("open", "").equals("1");
        isSpeedUp = o.optString("is_speed_up", "").equals("1");
        soName = o.optString("so_name");
        hookType = o.optInt("hook_type", 0);
        initType = new InitType();
        initType.load(o.optJSONObject("init_type"));
        // The float fallbacks widen to the doubles 1.0, 1.0, 10.0 and 1.0.
        rate = o.optDouble("rate", 1.0f);
        speedUpRate = o.optDouble("speed_up_rate", 1f);
        maxSpeedUpRate = o.optDouble("max_rate", 10f);
        speedDownRate = o.optDouble("speed_down_rate", 1f);
        enterMinimalMode = o.optString("minimal", "0").equals("1");
        // Missing address keys default to "0", which isBlank treats as non-blank.
        v7aAddress = o.optString("v7a_address", "0");
        v8aAddress = o.optString("v8a_address", "0");
        speedUrl = o.optString("web_url", "");
        customFunction = o.optString("custom_function", "");
        multiple = o.optDouble("multiple", 1f);
        JSONObject ext = o.optJSONObject("ext");
        // The override happens only when ext has the key. If ext.multiple is not numeric, the
        // fallback 1.0 replaces the root value. For example, a root value of 2 with ext multiple
        // "x" ends as 1.0.
        if (ext != null && ext.has("multiple")) {
            multiple = ext.optDouble("multiple", 1f);
        }
    }

    public boolean isHookable() {
        // initType.type 为 1 或 soName 不是 libunity.so 时返回 false；
        // 否则 v7a / v8a 地址任一为空时返回 true
        if (initType != null && initType.type == 1) {
            return false;
        }
        if (!"libunity.so".equals(soName)) {
            return false;
        }
        // Because missing addresses read as "0", this is true only when an address key is present
        // with an empty or whitespace-only value.
        return isBlank(v7aAddress) || isBlank(v8aAddress);
    }

    /**
     * 空串、null 均视为空。
     */
    public static boolean isBlank(String s) {
        // trim() makes strings such as "  " count as blank.
        return s == null || s.trim().isEmpty();
    }

    /**
     * Only the type number of initType is shown. The toast and customFunction fields are not
     * printed.
     */
    @Override
    public String toString() {
        return "SpeedupConfig{"
                + "switched=" + switched
                + ", accelerating=" + accelerating
                + ", enterMinimalMode=" + enterMinimalMode
                + ", hookType=" + hookType
                + ", initType=" + (initType == null ? "null" : initType.type)
                + ", soName='" + soName + '\''
                + ", rate=" + rate
                + ", speedUpRate=" + speedUpRate
                + ", speedDownRate=" + speedDownRate
                + ", maxSpeedUpRate=" + maxSpeedUpRate
                + ", multiple=" + multiple
                + ", isSpeedUp=" + isSpeedUp
                + ", v7aAddress=" + v7aAddress
                + ", v8aAddress=" + v8aAddress
                + ", speedUrl='" + speedUrl + '\''
                + '}';
    }
}
