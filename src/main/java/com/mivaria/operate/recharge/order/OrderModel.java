package com.mivaria.operate.recharge.order;

/**
 * One recharge order as the channel reports see it. An order without a pay id is unpaid. The
 * amount is in yuan; getTotalMoney is its whole part.
 */
public class OrderModel {

    private final String orderId;
    private final String payId;
    private final String commodity;
    private final String payMethod;
    private final double totalMoney;
    private volatile boolean reported;

    public OrderModel(String orderId, String payId, String commodity, String payMethod, double totalMoney) {
        this.orderId = orderId;
        this.payId = payId;
        this.commodity = commodity;
        this.payMethod = payMethod;
        this.totalMoney = totalMoney;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPayId() {
        return payId;
    }

    public String getCommodity() {
        return commodity;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public int getTotalMoney() {
        return (int) totalMoney;
    }

    public double getTotalMoneyFloat() {
        return totalMoney;
    }

    /**
     * True once the channels were told of this order.
     */
    public boolean isReported() {
        return reported;
    }

    public void markReported() {
        reported = true;
    }
}
