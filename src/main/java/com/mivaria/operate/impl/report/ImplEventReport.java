package com.mivaria.operate.impl.report;

import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ChainedMap;

/**
 * The game tools' event reports, sent through the SDK's event API.
 */
public class ImplEventReport {

    /**
     * A speed-up rate kept in use; source names where it was set.
     */
    public static void reportSpeedupUsage(String source) {
        report(ImplEventId.speedupUsage, "source", source);
    }

    public static void reportFloatAction() {
        report(ImplEventId.speedupFloatAction, "float_action", ImplEventId.EventAttribute.floatAction);
    }

    /**
     * Rounds the current clicker run has done.
     */
    public static int clickerExecuteCount;

    /**
     * A clicker run started; action is the string id naming how.
     */
    public static void reportClickerAction(int action) {
        report(ImplEventId.clickerAction, "action", DLLRes.getString(action));
    }

    /**
     * A clicker round done, with the rounds done so far.
     */
    public static void reportClickerRound() {
        report(ImplEventId.clickerRound, "execute_count", String.valueOf(clickerExecuteCount));
    }

    private static void report(String eventId, String key, String value) {
        EventReport.reportWithTimeline(eventId, new ChainedMap<String, String>().chain(key, value).jsonfy().toString());
    }
}
