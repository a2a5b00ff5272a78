package com.mivaria.operate.account.dialog;

import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.track.Tracker;

/**
 * Reports a tap on a login tab by its login type.
 */
class TabClickReportHelper {

    static void report(String loginType) {
        Tracker.make(EventId.loginPopupClick).put(EventReport.keyElementName, loginType).commit();
    }
}
