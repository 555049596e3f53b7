/*
 * Describes a coupon banner that Android can pass between components as a Parcelable.
 * writeToParcel flattens the fields into a Parcel, the protected constructor reads them back, and
 * CREATOR lets the framework call that constructor and build arrays.
 */
package com.dramerix.manywine.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 优惠券通栏
 */

public class CouponBanner implements Parcelable {

    public int id;
    public String banner;
    /**
     * 关联优惠券ID
     */
    public int associateCouponId;
    public String associateCouponName;
    public int bannerStatus;
    public int status;

    public long createDt;
    public long updateDt;

    /**
     * Reads must follow exactly the order writeToParcel uses: int, String, int, String, int, int,
     * long, long. Adding or reordering a field on one side only shifts every later value.
     */
    protected CouponBanner(Parcel in) {
        id = in.readInt();
        banner = in.readString();
        associateCouponId = in.readInt();
        associateCouponName = in.readString();
        bannerStatus = in.readInt();
        status = in.readInt();
        createDt = in.readLong();
        updateDt = in.readLong();
    }

    public static final Creator<CouponBanner> CREATOR = new Creator<CouponBanner>() {
        @Override
        public CouponBanner createFromParcel(Parcel in) {
            return new CouponBanner(in);
        }

        @Override
        public CouponBanner[] newArray(int size) {
            return new CouponBanner[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 declares that no special objects such as file descriptors are written into
        // the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(banner);
        dest.writeInt(associateCouponId);
        dest.writeString(associateCouponName);
        dest.writeInt(bannerStatus);
        dest.writeInt(status);
        dest.writeLong(createDt);
        dest.writeLong(updateDt);
    }
}
