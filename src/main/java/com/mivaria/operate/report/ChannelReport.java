/*
 * Posts a recharge log for one order to the endpoint built from "sem-addVidOrderLog". The request
 * carries the game id from the SDK options, the device's vid and channel id, the common request
 * params, the order id and a fixed type "1".
 */
package com.mivaria.operate.report;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;

public class ChannelReport {
    public static final String logTag = "[CHANNEL-REPORT]";

    public static void reportRecharge(OrderModel order) {
        // Either guard returns with nothing logged or sent; getOptions is checked because the game
        // id is read from it just below.
        if (order == null || TheeOperate.getOptions() == null) {
            return;
        }

        String gameId = TheeOperate.getOptions().getGameId();
        String vid = OperateProvider.getInstance().device().getVid();
        String channelId = OperateProvider.getInstance().device().getChannelId();
        String orderId = order.getOrderId();

        AlLog.v("%s Reporting recharge event, game_id: %s, vid: %s, channel_id: %s, order_id: %s", "[CHANNEL-REPORT]", gameId, vid, channelId, orderId);

        // The post is fire-and-forget: commit is called with no callback, so this method handles
        // no result or failure.
        Request.post().api(ApiProvider.buildStkUrl("sem-addVidOrderLog"))
                .body("game_id", gameId)
                .body("vid", vid)
                .body("channel_id", channelId)
                .body(OperateProvider.getInstance().getCommonParams())
                .body("order_id", orderId)
                .body("type", "1")
                .commit();
    }
}
