/*
 * Changes the speed rate in three stages with rollback. applyRate validates the incoming value
 * against the direction and maxSpeedUpRate, snapshots the rate fields in a RateBackup, and writes
 * the new values into SpeedupConfig. applyRateWithRollback then applies the new rate through
 * RateChangeOps.validateRate and persists it with commit. It restores the snapshot when either
 * stage fails, and re-applies the old rate when commit throws.
 */
package com.mivaria.operate.impl.speedup;

import org.json.JSONObject;

/**
 * 加速倍率的校验、写回与回滚。
 */
final class SpeedupRate {

    public SpeedupRate() {
    }

    /**
     * 配置存在且处于加速中时返回 true。
     */
    public static boolean isAccelerating(SpeedupConfig config) {
        return config != null && config.accelerating;
    }

    /**
     * 校验上游下发的 rate 并写入配置，返回写入前的快照。
     *
     * <ul>
     *   <li>非有限值（NaN / Infinity）或 {@code rate <= 0} → 抛 {@link IllegalArgumentException}；</li>
     *   <li>{@code isSpeedUp=true && (rate < 1.0 || rate > maxSpeedUpRate)} → 抛异常；</li>
     *   <li>{@code isSpeedUp=false && (rate > 1.0 || rate * maxSpeedUpRate < 0.5)} → 抛异常。</li>
     * </ul>
     * 通过校验后写入 rate / isSpeedUp，并按方向写入 speedUpRate 或 speedDownRate。
     */
    public static RateBackup applyRate(SpeedupConfig config,
                                       JSONObject root) {

        // optDouble without a fallback returns NaN for a missing or non-numeric key, so such input
        // fails this first check.
        final double speedupRate = root.optDouble("speedupRate");
        if (Double.isNaN(speedupRate) || Double.isInfinite(speedupRate) || speedupRate <= 0) {
            throw new IllegalArgumentException("invalid speedupRate: " + speedupRate);
        }
        final boolean isSpeedUpValue = root.optBoolean("isSpeedUp");
        // With maxSpeedUpRate 10, a rate of 10 passes, while 10.5 and 0.9 are rejected. A missing
        // isSpeedUp reads as false and is treated as a slowdown.
        if (isSpeedUpValue && (speedupRate < 1 || speedupRate > config.maxSpeedUpRate)) {
            throw new IllegalArgumentException("invalid speedupRate: " + speedupRate);
        }
        // The lower bound for slowing down depends on maxSpeedUpRate. With 10, 0.05 passes (0.05 ×
        // 10 = 0.5), while 0.04 gives 0.4 and is rejected. A rate of 1.0 passes in either
        // direction.
        if (!isSpeedUpValue && (speedupRate > 1 || speedupRate * config.maxSpeedUpRate < 0.5f)) {
            throw new IllegalArgumentException("invalid speedupRate: " + speedupRate);
        }

        // The snapshot is taken before any field changes, and every throw happens earlier, so a
        // rejected rate leaves the config untouched.
        RateBackup backup = new RateBackup(config);
        config.rate = speedupRate;
        config.isSpeedUp = isSpeedUpValue;
        if (isSpeedUpValue) {
            config.speedUpRate = speedupRate;
        } else {
            config.speedDownRate = speedupRate;
        }
        return backup;
    }

    /**
     * 调用 {@link #applyRate(SpeedupConfig, JSONObject)} 写入新倍率，再经 {@code ops} 应用并提交；
     * 任一步失败则回滚配置字段并返回 false。
     */
    public static boolean applyRateWithRollback(SpeedupConfig config,
                                                JSONObject root,
                                                RateChangeOps ops) {

        RateBackup backup = applyRate(config, root);

        // 应用新倍率
        try {
            // A false result or an exception restores the snapshot. No commit is attempted then.
            if (!ops.validateRate(config.rate)) {
                backup.restore(config);
                return false;
            }
        } catch (Throwable t) {
            // 异常按失败处理：回滚并返回 false
            backup.restore(config);
            return false;
        }

        try {
            ops.commit();
        } catch (Throwable t) {
            // 提交失败：回滚配置字段，并用旧倍率重新应用
            backup.restore(config);
            // The old rate is re-applied so the running speed matches the restored fields. An
            // exception from this call leaves the method.
            ops.validateRate(backup.rate);
            return false;
        }

        return true;
    }

    /**
     * 倍率相关字段的快照，用于回滚。
     */
    public static final class RateBackup {
        /**
         * Snapshot of the four fields applyRate may change. restore writes back all of them.
         */
        public final double rate;
        public final boolean isSpeedUp;
        public final double speedUpRate;
        public final double speedDownRate;

        public RateBackup(SpeedupConfig config) {
            rate = config.rate;
            isSpeedUp = config.isSpeedUp;
            speedUpRate = config.speedUpRate;
            speedDownRate = config.speedDownRate;
        }

        public void restore(SpeedupConfig config) {
            config.rate = rate;
            config.isSpeedUp = isSpeedUp;
            config.speedUpRate = speedUpRate;
            config.speedDownRate = speedDownRate;
        }
    }

    /**
     * 倍率变更时的应用与提交操作。
     */
    public interface RateChangeOps {
        /**
         * Called only after validateRate accepted the new rate. If it throws, validateRate is
         * called again with the old rate.
         */
        void commit();

        boolean validateRate(double rate);
    }
}
