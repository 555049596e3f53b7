/*
 * Maps a delivery-type code from LogisticsInfo to its Chinese display label: express, logistics,
 * self pickup, freight collect or free shipping.
 */
package com.dramerix.manywine.model;

/**
 * 配送方式名称，取值同 LogisticsInfo.TYPE_*
 */
public class Logistics {

    public static String getTypeName(int deliveryType) {
        switch (deliveryType) {
            case LogisticsInfo.TYPE_EXPRESS:
                return "快递";
            case LogisticsInfo.TYPE_LOGISTICS:
                return "物流";
            case LogisticsInfo.TYPE_SELF_TAKE:
                return "自提";
            case LogisticsInfo.TYPE_COLLECT:
                return "物流到付";
            case LogisticsInfo.TYPE_FREE:
                return "包邮";
            // Any other code yields an empty label.
            default:
                return "";
        }
    }
}
