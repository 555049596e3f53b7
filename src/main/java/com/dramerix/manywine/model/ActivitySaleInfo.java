/*
 * Groups one activity with its participating products, the computed amounts and the promotion
 * texts for display. It has only public fields and no logic, so callers fill and read them
 * directly.
 */
package com.dramerix.manywine.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class ActivitySaleInfo implements Serializable {

    public ActivityInfo activity;
    /**
     * 参加活动的产品列表
     */
    public List<ActivityProductInfo> productList;
    /**
     * 产品总金额
     */
    public BigDecimal totalAmount;
    /**
     * 有效的活动产品金额
     */
    public BigDecimal validActivityAmount;
    /**
     * 活动优惠金额
     */
    public BigDecimal discountAmount;
    /**
     * 当前活动优惠
     */
    public String currentPromotionInfo;
    /**
     * 更多优惠
     */
    public String morePromotionInfo;

    public String promotionTip;
}
