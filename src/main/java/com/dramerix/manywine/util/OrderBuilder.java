/*
 * Builds the text pieces of an Alipay order: buildOrderInfo joins quoted key="value" pairs with &
 * in a fixed order, buildSellBody summarizes the sold items for the body field, and buildSignParam
 * gives the sign_type pair in the same quoted form.
 */
package com.dramerix.manywine.util;

import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.model.Sell;
import com.dramerix.manywine.model.SellItem;

/**
 * 支付宝订单信息串
 */
public class OrderBuilder {

    // 商户PID与收款账号：原值未保留在源码中
    private static final String PARTNER = "";
    private static final String SELLER = "";
    /**
     * The notify address is the buyer prefix from ApiConfig plus alipay/notify.
     */
    private static final String NOTIFY_URL = ApiConfig.BASE_URL + "alipay/notify";

    public static String buildOrderInfo(String outTradeNo, String sellNumber, String body, String totalFee) {
        String orderInfo = "partner=" + "\"" + PARTNER + "\"";
        orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
        orderInfo += "&out_trade_no=" + "\"" + outTradeNo + "\"";
        orderInfo += "&subject=" + "\"" + sellNumber + "\"";
        orderInfo += "&body=" + "\"" + body + "\"";
        orderInfo += "&total_fee=" + "\"" + totalFee + "\"";
        orderInfo += "&notify_url=" + "\"" + NOTIFY_URL + "\"";
        orderInfo += "&service=\"mobile.securitypay.pay\"";
        orderInfo += "&payment_type=\"1\"";
        orderInfo += "&_input_charset=\"utf-8\"";
        orderInfo += "&it_b_pay=\"30m\"";
        return orderInfo;
    }

    public static String buildSellBody(Sell sell) {
        StringBuilder sb = new StringBuilder();
        if (sell.getSellItemList() != null) {
            for (SellItem item : sell.getSellItemList()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                // Each item reads as name x count, comma-separated: two of A and one of B give
                // Ax2,Bx1.
                sb.append(item.getItemName()).append("x").append(item.getItemCount());
            }
        }
        // The summary is cut to its first 100 characters; a null item list gives an empty string.
        return sb.length() > 100 ? sb.substring(0, 100) : sb.toString();
    }

    public static String buildSignParam(String signType) {
        return "sign_type=\"" + signType + "\"";
    }
}
