/*
 * Serializable cart-line holder for something taking part in an activity: either a single product
 * or a product package, with its cart count, sale way, prices and limit status. getProduct turns
 * either case into a ProductSimpleInfo for callers.
 */
package com.dramerix.manywine.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class ActivityProductInfo implements Serializable {
    /**
     * 参加活动的产品
     */
    public ProductSimpleInfo product;
    /**
     * 0:单品，其他:套装
     */
    public int type;
    /**
     * 产品在购物车中的数量
     */
    public int countInCart;
    /**
     * 参加活动的产品套装
     */
    public ProductSimplePackage productPackage;
    /**
     * 销售方式
     */
    public int saleWay;
    /**
     * 单价
     */
    public BigDecimal unitPrice;
    /**
     * 总价
     */
    public BigDecimal amount;
    /**
     * 是否超过活动限购数量
     */
    public boolean outLimit;
    /**
     * 活动限购数量
     */
    public int activityLimitCount;

    public ProductSimpleInfo getProduct() {
        // For a single item, the stored product object itself is changed, taking the type, cart
        // count and sale way, and is then returned.
        if (type == 0) {
            product.setType(type);
            product.setCount(countInCart);
            product.saleWay = saleWay;
            return product;
        } else if (productPackage != null) {
            // 将套装转换为产品信息
            ProductSimpleInfo p = new ProductSimpleInfo();
            p.setProductName(productPackage.name);
            p.setCount(countInCart);
            p.setType(type);
            p.setUnit("套");
            p.setProductId(productPackage.id);
            p.setProductSalePriceForUser(productPackage.price);
            p.setThumbnail(productPackage.thumbnail);
            p.saleWay = SaleWay.PACKAGE_SALE;
            p.activity = productPackage.activity;
            p.activityCouponList = productPackage.activityCouponList;
            p.setActivityTag(productPackage.activityTag);
            return p;
        }
        // Null when type is non-zero but no package is set.
        return null;
    }
}
