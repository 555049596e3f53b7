/*
 * Homepage channel entry that Android can pass between components as a Parcelable. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them: id, name, note, icon,
 * type, status, typeDesc, title. Adding or reordering a field means changing both methods
 * together, or reads shift onto the wrong values.
 */
package com.dramerix.manywine.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 首页频道入口： type 类型【0:商品】【1:活动】【2:优惠券】
 * status状态
 */
public class HomepageChannel implements Parcelable {
    public static final int TYPE_PRODUCT = 0;
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_COUPON = 2;

    public long id;
    public String name;
    public String note;
    public String icon;
    public int type;
    public int status;
    public String typeDesc;
    public String title;

    /**
     * This is the only constructor and it takes a Parcel, so instances are created by CREATOR when
     * parcelled data is unpacked.
     */
    protected HomepageChannel(Parcel in) {
        id = in.readLong();
        name = in.readString();
        note = in.readString();
        icon = in.readString();
        type = in.readInt();
        status = in.readInt();
        typeDesc = in.readString();
        title = in.readString();
    }

    public static final Creator<HomepageChannel> CREATOR = new Creator<HomepageChannel>() {
        @Override
        public HomepageChannel createFromParcel(Parcel in) {
            return new HomepageChannel(in);
        }

        @Override
        public HomepageChannel[] newArray(int size) {
            return new HomepageChannel[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(note);
        dest.writeString(icon);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeString(typeDesc);
        dest.writeString(title);
    }
}
