package com.mivaria.operate.impl.speedup;

/**
 * 加速倍率计算纯函数。
 */
final class SpeedupCalc {

    public SpeedupCalc() {
    }

    /**
     * 计算最终加速倍率。
     * <ul>
     *   <li>{@code speedRate == 1} 时返回 1；</li>
     *   <li>{@code rate == 1} 时直接返回 {@code speedRate}；</li>
     *   <li>精确倍数：{@code (speedRate - 1) × (multiple × rate - 1) / (rate - 1) + 1}；</li>
     *   <li>否则：{@code round(speedRate × rate) / rate}。</li>
     * </ul>
     *
     * @param useExactMultiple  是否使用精确倍数公式
     * @param multiple          倍数
     * @param rate              基础倍率
     * @param speedRate         目标加速倍率
     */
    public static double computeSpeedRate(
            boolean useExactMultiple,
            double multiple,
            double rate,
            double speedRate) {
        if (speedRate == 1.0) {
            return 1.0;
        }
        if (rate == 1.0) {
            return speedRate;
        }
        if (useExactMultiple) {
            return (speedRate - 1.0) * (multiple * rate - 1.0) / (rate - 1.0) + 1.0;
        }
        return Math.round(speedRate * rate) / rate;
    }
}
