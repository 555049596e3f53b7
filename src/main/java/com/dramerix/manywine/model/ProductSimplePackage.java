/*
 * Carries a package's fields between Android components through a Parcel. writeToParcel writes
 * them in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package com.dramerix.manywine.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.List;

public class ProductSimplePackage implements Parcelable {
	public int id;// 套餐ID
	public String name;// 套餐名称
	public String description;// 描述
	public String coverImg;
	public String thumbnail;
	public int packageStatus;
	public int status;// 状态
	public long createDt;// 创建时间
	public long updateDt;// 更新时间
	public String productInfo;// 商品信息
	public String productCode;// 商品编码
	public String productName;// 商品名称
	public String volumn;// 商品规格

	public List<CouponInfo> activityCouponList;// 优惠券
	public BigDecimal price;// 套餐金额

	public BigDecimal originPrice;// 原价

	public BigDecimal cost;// 成本价

	public ActivityInfo activity;//套餐本身的活动优惠
	
	public String activityTag;

	/**
	 * Each read must match the type and position of the matching write in writeToParcel; adding a
	 * field to one side only shifts every later value.
	 */
	protected ProductSimplePackage(Parcel in) {
		id = in.readInt();
		name = in.readString();
		description = in.readString();
		coverImg = in.readString();
		thumbnail = in.readString();
		packageStatus = in.readInt();
		status = in.readInt();
		createDt = in.readLong();
		updateDt = in.readLong();
		productInfo = in.readString();
		productCode = in.readString();
		productName = in.readString();
		volumn = in.readString();
		activityTag = in.readString();
		// createTypedArrayList returns null when a null list was written, so a missing coupon list
		// survives the round trip as null.
		activityCouponList = in.createTypedArrayList(CouponInfo.CREATOR);
		price = (BigDecimal) in.readSerializable();
		originPrice = (BigDecimal) in.readSerializable();
		cost = (BigDecimal) in.readSerializable();
		// The activity goes through Java serialization rather than Parcelable, as do the three
		// BigDecimal amounts above it.
		activity = (ActivityInfo) in.readSerializable();
	}

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(coverImg);
		dest.writeString(thumbnail);
		dest.writeInt(packageStatus);
		dest.writeInt(status);
		dest.writeLong(createDt);
		dest.writeLong(updateDt);
		dest.writeString(productInfo);
		dest.writeString(productCode);
		dest.writeString(productName);
		dest.writeString(volumn);
		dest.writeString(activityTag);
		dest.writeTypedList(activityCouponList);
		dest.writeSerializable(price);
		dest.writeSerializable(originPrice);
		dest.writeSerializable(cost);
		dest.writeSerializable(activity);
	}

	/**
	 * Android looks up this static field by name to rebuild instances from a Parcel.
	 */
	public static final Creator<ProductSimplePackage> CREATOR = new Creator<ProductSimplePackage>() {
		@Override
		public ProductSimplePackage createFromParcel(Parcel in) {
			return new ProductSimplePackage(in);
		}

		@Override
		public ProductSimplePackage[] newArray(int size) {
			return new ProductSimplePackage[size];
		}
	};
}
