/*
 * Holds one coupon issued to a user, built from a JSON object, along with the integer codes that
 * give meaning to its status, restriction and type fields. The JSON constructor reads every field
 * except restrictionTypeDesc, and it turns the start and end timestamps into day strings. After
 * construction the object is a plain bean. Getters return the stored values, except that
 * getMinAmount substitutes zero for a missing minimum amount.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: CouponInstance
 * @Description: 优惠券实例
 */
public class CouponInstance implements Serializable {
    // 优惠券状态
    public static final int COUPON_INSTANCE_STATUS_INIT = 0;     // 未使用
    /**
     * The status codes are not contiguous: after 0 and 1 the expired code is 9, so code that
     * range-checks or loops over them must not assume 0 to 2.
     */
    public static final int COUPON_INSTANCE_STATUS_USED = 1;     // 已使用
    public static final int COUPON_INSTANCE_STATUS_OVERDATE = 9; // 已过期

    // 优惠限制类型
    public static final int COUPON_RESTRICTION_TYPE_NONE = 0;             // 无使用限制
    /**
     * These are codes for restrictionType; by their comments, code 3 needs both the minAmount and
     * the minCount thresholds, while 1 and 2 each need only one.
     */
    public static final int COUPON_RESTRICTION_TYPE_AMOUNT = 1;           // 满金额使用
    public static final int COUPON_RESTRICTION_TYPE_COUNT = 2;            // 满数量使用
    public static final int COUPON_RESTRICTION_TYPE_AMOUNT_AND_COUNT = 3; // 金额+数量同时满足使用

    // 优惠券类型
    public static final int COUPON_TYPE_DISCOUNT = 1; // 折扣券
    public static final int COUPON_TYPE_CASH = 2;     // 现金券

    /**
     * Id of this instance record, read from its own JSON key and separate from couponId below.
     */
    private int id;
    // 优惠券id
    private int couponId;
    // 优惠券码
    private String couponCode;
    // 优惠券开始使用时间
    private String startDt;
    // 优惠券过期时间
    private String endDt;
    // 用户id
    private int userId;
    // 买家ID
    private int buyerId;
    // 优惠券实例状态
    private int instanceStatus;
    // 优惠券状态
    private int status;
    // 优惠券类型
    private int couponType;
    // 优惠券值
    private int couponValue;
    // 最大优惠金额
    private int maxDiscount;
    // 优惠券名称
    private String couponName;
    // 优惠券描述
    private String couponDescription;
    // 优惠限制类型
    private int restrictionType;
    // 优惠数量限制
    private int minCount;
    // 优惠金额限制
    private BigDecimal minAmount;
    // 是否已开始
    private int isStart;
    // 优惠券限制类型描述
    private String restrictionTypeDesc;

    /**
     * Reads each field by its JSON key through JsonUtil, so any JSONException from these reads
     * aborts construction and no object is returned.
     */
    public CouponInstance(JSONObject jsonObject) throws JSONException {
        id = JsonUtil.getInt(jsonObject, "id");
        couponId = JsonUtil.getInt(jsonObject, "couponId");
        couponCode = JsonUtil.getString(jsonObject, "couponCode");
        // Both values are treated as epoch milliseconds, since they go to java.util.Date's long
        // constructor, and are kept only as formatted strings, so the time of day is lost.
        long start = JsonUtil.getLong(jsonObject, "startDt"), end = JsonUtil.getLong(jsonObject, "endDt");
        try {
            // The pattern keeps only the date, in the device's default time zone. For example,
            // 86400000 ms formats as 1970-01-02 when that zone is UTC, but as 1970-01-01 in any
            // zone behind UTC. An exception here leaves startDt and endDt as they were, which is
            // null for a new instance.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            startDt = format.format(new Date(start));
            endDt = format.format(new Date(end));
        } catch (Exception e) {
        }
        userId = JsonUtil.getInt(jsonObject, "userId");
        buyerId = JsonUtil.getInt(jsonObject, "buyerId");
        instanceStatus = JsonUtil.getInt(jsonObject, "instanceStatus");
        status = JsonUtil.getInt(jsonObject, "status");
        couponType = JsonUtil.getInt(jsonObject, "couponType");
        couponValue = JsonUtil.getInt(jsonObject, "couponValue");
        maxDiscount = JsonUtil.getInt(jsonObject, "maxDiscount");
        couponName = JsonUtil.getString(jsonObject, "couponName");
        couponDescription = JsonUtil.getString(jsonObject, "couponDescription");
        restrictionType = JsonUtil.getInt(jsonObject, "restrictionType");
        minCount = JsonUtil.getInt(jsonObject, "minCount");
        minAmount = JsonUtil.getBigDecimal(jsonObject, "minAmount");
        // restrictionTypeDesc is not read from JSON; it stays null until setRestrictionTypeDesc is
        // called.
        isStart = JsonUtil.getInt(jsonObject, "isStart");
    }

    public int getBuyerId() {
        return buyerId;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public String getCouponDescription() {
        return couponDescription;
    }

    public int getCouponId() {
        return couponId;
    }

    public String getCouponName() {
        return couponName;
    }

    public int getCouponType() {
        return couponType;
    }

    public int getCouponValue() {
        return couponValue;
    }

    /**
     * Returns the yyyy-MM-dd string built by the constructor, or whatever setEndDt stored; no date
     * parsing happens here.
     */
    public String getEndDt() {
        return endDt;
    }

    public int getId() {
        return id;
    }

    public int getInstanceStatus() {
        return instanceStatus;
    }

    public int getIsStart() {
        return isStart;
    }

    public int getMaxDiscount() {
        return maxDiscount;
    }

    public BigDecimal getMinAmount() {
        // A null minimum amount, for example after setMinAmount(null), is reported as zero, so
        // callers comparing it with an order total need no null check. A new BigDecimal is created
        // on each such call.
        if (minAmount == null) return new BigDecimal(0);
        return minAmount;
    }

    public int getMinCount() {
        return minCount;
    }

    public int getRestrictionType() {
        return restrictionType;
    }

    /**
     * Returns null unless a caller has set a description, because the JSON constructor never fills
     * this field.
     */
    public String getRestrictionTypeDesc() {
        return restrictionTypeDesc;
    }

    public String getStartDt() {
        return startDt;
    }

    public int getStatus() {
        return status;
    }

    public int getUserId() {
        return userId;
    }

    public void setBuyerId(int buyerId) {
        this.buyerId = buyerId;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public void setCouponDescription(String couponDescription) {
        this.couponDescription = couponDescription;
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public void setCouponName(String couponName) {
        this.couponName = couponName;
    }

    public void setCouponType(int couponType) {
        this.couponType = couponType;
    }

    public void setCouponValue(int couponValue) {
        this.couponValue = couponValue;
    }

    /**
     * Stores the string as given; nothing checks that it matches the yyyy-MM-dd form the
     * constructor produces.
     */
    public void setEndDt(String endDt) {
        this.endDt = endDt;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInstanceStatus(int instanceStatus) {
        this.instanceStatus = instanceStatus;
    }

    public void setIsStart(int isStart) {
        this.isStart = isStart;
    }

    public void setMaxDiscount(int maxDiscount) {
        this.maxDiscount = maxDiscount;
    }

    public void setMinAmount(BigDecimal minAmount) {
        this.minAmount = minAmount;
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    public void setRestrictionType(int restrictionType) {
        this.restrictionType = restrictionType;
    }

    public void setRestrictionTypeDesc(String restrictionTypeDesc) {
        this.restrictionTypeDesc = restrictionTypeDesc;
    }

    public void setStartDt(String startDt) {
        this.startDt = startDt;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
