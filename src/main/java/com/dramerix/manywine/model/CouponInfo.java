/*
 * Models a coupon together with the activity that hands it out, and is passed between Android
 * components as a Parcelable. Helper methods derive display text from the fields: formatted dates,
 * a promo line, a receive-status code and its label, and a progress percentage. getProductList
 * turns itemList into product entries and, as a side effect, recomputes the total that
 * getTotalAmount returns, so getTotalAmount gives zero until getProductList has run. compareTo
 * orders coupons by their receive-status code.
 */
package com.dramerix.manywine.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dramerix.manywine.util.DecimalUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CouponInfo implements Parcelable,Serializable,Comparable {
    public int id;
    public String name;
    public int type;
    public String typeDesc;
    public long value;
    public int effectiveType;
    public long effectiveDay;
    /**
     * 优惠券使用条件（订单金额限制）
     */
    public long restrictionAmount;
    public int couponStatus;
    public String couponStatusDesc;
    /**
     * 优惠券描述
     */
    public String description;
    public int status;
    public String activityTag;
    /**
     * 优惠券总数
     */
    public long totalCount;
    /**
     * 创建时间
     */
    public long createDt;
    /**
     * 结束时间
     */
    public long endDt;


    public String imageKey;
    public int activityId;
    public long count;
    /**
     * 优惠券领取总数量
     */
    public long allReceivedCount;
    /**
     * 已领取优惠券数量
     */
    public long alreadyReceivedCount;
    /**
     * 是否可领取更多优惠券
     */
    public boolean canBeStillReceived;
    /**
     * 活动开始日期
     */
    public long activityStartDate;
    public long updateDt;
    public int validReceivedCount;
    public List<CouponItemInfo> itemList;
    public long activityEndDate;
    private BigDecimal mTotalAmount;

    /**
     * Fields are read in exactly the order writeToParcel writes them, so adding or moving a field
     * needs the same change in both methods; otherwise every later field reads the wrong bytes.
     */
    protected CouponInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        type = in.readInt();
        value = in.readLong();
        effectiveType = in.readInt();
        effectiveDay = in.readLong();
        restrictionAmount = in.readLong();
        couponStatus = in.readInt();
        description = in.readString();
        status = in.readInt();
        createDt = in.readLong();
        updateDt = in.readLong();
        endDt = in.readLong();
        imageKey = in.readString();
        typeDesc = in.readString();
        couponStatusDesc = in.readString();
        activityId = in.readInt();
        count = in.readLong();
        totalCount = in.readLong();
        alreadyReceivedCount = in.readLong();
        allReceivedCount = in.readLong();
        // The boolean is sent as one byte, where any nonzero value reads back as true.
        canBeStillReceived = in.readByte() != 0;
        activityStartDate = in.readLong();
        activityEndDate = in.readLong();
        itemList = in.createTypedArrayList(CouponItemInfo.CREATOR);
        validReceivedCount = in.readInt();
        activityTag = in.readString();
    }

    public static final Creator<CouponInfo> CREATOR = new Creator<CouponInfo>() {
        @Override
        public CouponInfo createFromParcel(Parcel in) {
            return new CouponInfo(in);
        }

        @Override
        public CouponInfo[] newArray(int size) {
            return new CouponInfo[size];
        }
    };

    public String getActivityEndDate() {
        // An end date of 0 means there is no end and shows the unlimited label; any other value is
        // treated as epoch milliseconds and formatted as year.month.day.
        if (activityEndDate == 0) {
            return "无限制";
        }
        try {
            return new SimpleDateFormat("yyyy.MM.dd").format(new Date(activityEndDate));
        } catch (Exception e) {
            return "";
        }
    }

    public String getActivityStartDate() {
        try {
            return new SimpleDateFormat("yyyy.MM.dd").format(new Date(activityStartDate));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     *     0） 可领取: 可领取，且账户未领取优惠券；
     *     1） 已领取: 账户已领取优惠券；
     *     2） 已领完: 不可再领取，账户无有效优惠券；
     *     3） 其他
     */
    public int getCouponReceivedStatus() {
        // The branches run in order, so any coupon with validReceivedCount above 0 is status 1.
        // For example, canBeStillReceived false, alreadyReceivedCount 3 and validReceivedCount 0
        // give 2, while the same values with alreadyReceivedCount 0 fall through to 3.
        if (canBeStillReceived && validReceivedCount == 0) {
            return 0;
        } else if (validReceivedCount > 0) {
            return 1;
        } else if (!canBeStillReceived && alreadyReceivedCount > 0L
                && validReceivedCount == 0) {
            return 2;
        }
        return 3;
    }

    /**
     * This mirrors the first two branches of getCouponReceivedStatus, but every remaining case,
     * including status 3, shows the all-taken label.
     */
    public String getCouponReceivedStatusDesc () {
        if (canBeStillReceived && validReceivedCount == 0) {
            return "可领取优惠券";
        } else if (validReceivedCount > 0) {
            return "已领优惠券";
        } else {
            return "已领完";
        }

    }

    public String getEndDate() {
        try {
            return new SimpleDateFormat("yyyy.MM.dd").format(new Date(endDt));
        } catch (Exception e) {
            return "";
        }
    }

    public List<ProductSimpleInfo> getProductList() {
        List<ProductSimpleInfo> list = new ArrayList<>();
        // The total is reset first so repeated calls do not add up. Null items are skipped in both
        // the list and the sum, and a null or empty itemList leaves the total null, which
        // getTotalAmount reports as zero.
        mTotalAmount = null;
        if (itemList != null) {
            for (CouponItemInfo item : itemList) {
                if(item != null) {
                    list.add(ProductSimpleInfo.buildProductSimpleInfo(item));
                    mTotalAmount = DecimalUtils.add(mTotalAmount,item.totalAmount);
                }
            }
        }
        return list;
    }

    public int getProgress() {
        if (totalCount > 0) {
            // The percentage is computed in long and truncated, so 37 received out of 150 gives
            // 3700 / 150 = 24. A totalCount of 0 or below returns the fixed 40 instead of
            // dividing.
            return (int) (allReceivedCount * 100 / totalCount);
        }
        return 40;
    }


    /**
     * 领券满200元减20元
     */
    public String getPromoDesc() {
        // A restrictionAmount of 0 means there is no minimum, so a value of 20 reads as an
        // immediate 20 off.
        if (restrictionAmount == 0) {
            return "领券立减" + value + "元";
        }
        return "领券满" + restrictionAmount + "元减" + value + "元";
    }

    public int getSaleWayByType() {
        // Type 1 maps to 1, and type 0 or any other type maps to 0.
        if (type == 0) {
            return 0;
        } else if (type == 1) {
            return 1;
        } else {
            return 0;
        }
    }

    public BigDecimal getTotalAmount() {
        if(mTotalAmount == null){
            return BigDecimal.ZERO;
        }
        return mTotalAmount;
    }

    @Override
    public int compareTo(Object o) {
        // Sorting is ascending by status code, so receivable coupons come first, then received,
        // then all taken, then others. The difference stays within -3 to 3, so it cannot overflow.
        // A non-CouponInfo argument throws ClassCastException.
        return this.getCouponReceivedStatus() - (((CouponInfo) o).getCouponReceivedStatus());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeLong(value);
        dest.writeInt(effectiveType);
        dest.writeLong(effectiveDay);
        dest.writeLong(restrictionAmount);
        dest.writeInt(couponStatus);
        dest.writeString(description);
        dest.writeInt(status);
        dest.writeLong(createDt);
        dest.writeLong(updateDt);
        dest.writeLong(endDt);
        dest.writeString(imageKey);
        dest.writeString(typeDesc);
        dest.writeString(couponStatusDesc);
        dest.writeInt(activityId);
        dest.writeLong(count);
        dest.writeLong(totalCount);
        dest.writeLong(alreadyReceivedCount);
        dest.writeLong(allReceivedCount);
        dest.writeByte((byte) (canBeStillReceived ? 1 : 0));
        dest.writeLong(activityStartDate);
        dest.writeLong(activityEndDate);
        // The list is written as a typed list and read back by createTypedArrayList with
        // CouponItemInfo.CREATOR, at the same position in both sequences.
        dest.writeTypedList(itemList);
        dest.writeInt(validReceivedCount);
        dest.writeString(activityTag);
    }
}
