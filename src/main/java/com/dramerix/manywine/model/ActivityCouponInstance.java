/*
 * Holds one coupon instance read from a JSON object, keeping each date both as a yyyy-MM-dd string
 * and as a raw timestamp. The JSON constructor fills most fields; sellId, buyerId, status,
 * createDt and updateDt are set only through their setters. compareTo sorts instances for display:
 * coupons usable in the current order come first, then coupons that end sooner. That order depends
 * on the constructor mapping a zero end timestamp to Long.MAX_VALUE, so coupons with no end date
 * sort last.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动优惠券实例信息
 * 
 */
public class ActivityCouponInstance implements Serializable,Comparable {

    /**未使用状态*/
    public static final int INSTANCE_STATUS_INIT = 0;
    /**正在使用状态*/
    public static final int INSTANCE_STATUS_ACTIVE = 1;    
    /**已经过期*/
    public static final int INSTANCE_STATUS_OVERDATE = -1;    
    /**已经使用*/
    public static final int INSTANCE_STATUS_USED = 9;    
    
    /**主键ID*/
    private int id;
    /**优惠券id*/
    private int couponId;
    /**活动id*/
    private int activityId;
    /**卖家id*/
    private int sellId;
    /**买家id*/
    private int buyerId;
    /**优惠券码*/
    private String couponCode;
    /**开始时间*/
    private String startDt;
    /**结束时间*/
    private String endDt;
    
    /**
     * Raw start timestamp, read from the same "startDt" key that startDt is formatted from;
     * compareTo does not use it.
     */
    public Long longStartDt;
    /**结束时间戳，无结束时间时为Long.MAX_VALUE*/
    public Long longEndDt;
    
    /**优惠券实例状态：0未使用 1正在使用 9已使用 -1已过期*/
    private int instanceStatus;
    /**优惠券类型*/
    private int type;
    /**优惠券名称*/
    private String couponName;
    /**优惠券优惠的价格或者折扣的分成*/
    private int value;
    /**满x元时可用优惠*/
    private BigDecimal restrictionAmount;
    /**优惠券描述*/
    private String description;
    
    /**此优惠券是否可用于当前订单*/
    private boolean canBeUsedInThisOrder;
    
    /**
     * Separate from instanceStatus and never read from JSON, so it stays 0 unless setStatus is
     * called; createDt and updateDt below are likewise filled only through their setters.
     */
    private int status;
    
    private String createDt;
    
    private String updateDt;
    

    /**
     * Each field is read from the JSON key with the same name; "startDt" and "endDt" are each read
     * twice, once formatted as a string and once as a long, and canBeUsedInThisOrder is passed
     * false as its fallback argument.
     */
    public ActivityCouponInstance(JSONObject json) throws JSONException {
        id = JsonUtil.getInt(json, "id");
        couponId = JsonUtil.getInt(json, "couponId");
        activityId = JsonUtil.getInt(json, "activityId");
        couponCode = JsonUtil.getString(json, "couponCode");
        startDt = JsonUtil.formatDate(json, "startDt", "yyyy-MM-dd");
        endDt = JsonUtil.formatDate(json, "endDt", "yyyy-MM-dd");
        longEndDt = JsonUtil.getLong(json,"endDt");
        // A zero end timestamp means the coupon has no end date; replacing it with Long.MAX_VALUE
        // makes it compare after every dated coupon in compareTo.
        if(longEndDt == 0) {
            longEndDt = Long.MAX_VALUE;
        }
        longStartDt = JsonUtil.getLong(json,"startDt");
        instanceStatus = JsonUtil.getInt(json, "instanceStatus");
        type = JsonUtil.getInt(json, "type");
        couponName = JsonUtil.getString(json, "couponName");
        value = JsonUtil.getInt(json, "value");
        restrictionAmount = JsonUtil.getBigDecimal(json, "restrictionAmount");
        description = JsonUtil.getString(json, "description");
        canBeUsedInThisOrder = JsonUtil.getBoolean(json, "canBeUsedInThisOrder", false);
    }

    /**可用于当前订单的排在前面，其次按结束时间先后排序*/
    @Override
    public int compareTo(Object another) {
        // The cast requires the argument to be an ActivityCouponInstance; any other type throws
        // ClassCastException.
        ActivityCouponInstance other = (ActivityCouponInstance) another;
        // Usability decides first: if this coupon is usable and the other is not, the result is
        // -1, and the reverse gives 1.
        if (canBeUsedInThisOrder) {
            if (!other.isCanBeUsedInThisOrder()) {
                return -1;
            }
        } else {
            if (other.isCanBeUsedInThisOrder()) {
                return 1;
            }
        }
        // Reached only when both coupons have the same usability, so the earlier end wins; for
        // example, end 1000 against end 2000 gives a negative result, and two coupons with no end
        // (both Long.MAX_VALUE) compare equal.
        return Long.compare(this.longEndDt, other.longEndDt);
    }
    
    public int getActivityId() {
        return activityId;
    }

    public int getBuyerId() {
        return buyerId;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public int getCouponId() {
        return couponId;
    }

    

    public String getCouponName() {
        return couponName;
    }

    public String getCreateDt() {
        return createDt;
    }

    public String getDescription() {
        return description;
    }

    public String getEndDt() {
        return endDt;
    }

    public int getId() {
        return id;
    }

    public int getInstanceStatus() {
        return instanceStatus;
    }

    public BigDecimal getRestrictionAmount() {
        return restrictionAmount;
    }

    public int getSellId() {
        return sellId;
    }

    public String getStartDt() {
        return startDt;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public String getUpdateDt() {
        return updateDt;
    }

    public int getValue() {
        return value;
    }

    public boolean isCanBeUsedInThisOrder() {
        return canBeUsedInThisOrder;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public void setBuyerId(int buyerId) {
        this.buyerId = buyerId;
    }

    public void setCanBeUsedInThisOrder(boolean canBeUsedInThisOrder) {
        this.canBeUsedInThisOrder = canBeUsedInThisOrder;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public void setCouponName(String couponName) {
        this.couponName = couponName;
    }

    public void setCreateDt(String createDt) {
        this.createDt = createDt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEndDt(String endDt) {
        this.endDt = endDt;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInstanceStatus(int instanceStatus) {
        this.instanceStatus = instanceStatus;
    }

    public void setRestrictionAmount(BigDecimal restrictionAmount) {
        this.restrictionAmount = restrictionAmount;
    }

    public void setSellId(int sellId) {
        this.sellId = sellId;
    }

    public void setStartDt(String startDt) {
        this.startDt = startDt;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdateDt(String updateDt) {
        this.updateDt = updateDt;
    }

    public void setValue(int value) {
        this.value = value;
    }
    

}
