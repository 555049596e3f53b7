/*
 * Describes one item a coupon applies to, linked to either a single product or a product package,
 * and carries it between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel must read and write the same fields in exactly the same order and with the same
 * types. The price, id and thumbnail helpers look at product first, then productPackage, and fall
 * back to fixed defaults when neither is set.
 */
package com.dramerix.manywine.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dramerix.manywine.util.DecimalUtils;

import java.math.BigDecimal;

public class CouponItemInfo implements Parcelable {

    public int id;

    public int couponId;

    public int itemType;

    public int itemId;

    public int status;

    public long createDt;

    public long updateDt;

    public String itemTypeDesc;

    public String itemName;

    public String productCode;

    public String productEnglishName;

    public String productSpecification;

    public String couponName;

    public ProductSimpleInfo product;

    public ProductSimplePackage productPackage;

    /**购物车Id*/
    public int buyerCartId;

    /**购买数量*/
    public long buyerCartSelectedCount;

    /**销售方式*/
    public int saleWay;

    public BigDecimal totalAmount;

    /**
     * Reads fields in the order writeToParcel wrote them; adding or reordering a field on only one
     * side shifts every later read and corrupts the object.
     */
    protected CouponItemInfo(Parcel in) {
        id = in.readInt();
        couponId = in.readInt();
        itemType = in.readInt();
        itemId = in.readInt();
        status = in.readInt();
        createDt = in.readLong();
        updateDt = in.readLong();
        itemTypeDesc = in.readString();
        itemName = in.readString();
        productCode = in.readString();
        productEnglishName = in.readString();
        productSpecification = in.readString();
        couponName = in.readString();
        // The package is restored with its own class's loader so that its Parcelable creator can
        // be found.
        productPackage = in.readParcelable(ProductSimplePackage.class.getClassLoader());
        buyerCartId = in.readInt();
        buyerCartSelectedCount = in.readLong();
        saleWay = in.readInt();
        // product and totalAmount travel through Java serialization rather than Parcelable, so
        // ProductSimpleInfo has to remain Serializable.
        product = (ProductSimpleInfo) in.readSerializable();
        totalAmount = (BigDecimal) in.readSerializable();
    }

    public static final Creator<CouponItemInfo> CREATOR = new Creator<CouponItemInfo>() {
        @Override
        public CouponItemInfo createFromParcel(Parcel in) {
            return new CouponItemInfo(in);
        }

        @Override
        public CouponItemInfo[] newArray(int size) {
            return new CouponItemInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses the product's sale price for the user first, then the package price. With neither set,
     * it returns the literal 暂无 without calling DecimalUtils.
     */
    public String getPrice() {
        BigDecimal price = null;
        if (product != null) {
            price = product.getProductSalePriceForUser();
        } else if (productPackage != null) {
            price = productPackage.price;
        } else {
            return "暂无";
        }
        return DecimalUtils.formatPrice(price);
    }

    /**
     * Uses the same precedence as getPrice, and returns 0 when neither a product nor a package is
     * attached.
     */
    public int getProductId() {
        if (product != null) {
            return product.getProductId();
        } else if (productPackage != null) {
            return productPackage.id;
        } else {
            return 0;
        }
    }

    /**
     * Returns null when no product or package is attached, so callers that load the image must
     * handle a null thumbnail.
     */
    public String getThumbnail() {
        if (product != null) {
            return product.getThumbnail();
        } else if (productPackage != null) {
            return productPackage.thumbnail;
        } else {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(couponId);
        dest.writeInt(itemType);
        dest.writeInt(itemId);
        dest.writeInt(status);
        dest.writeLong(createDt);
        dest.writeLong(updateDt);
        dest.writeString(itemTypeDesc);
        dest.writeString(itemName);
        dest.writeString(productCode);
        dest.writeString(productEnglishName);
        dest.writeString(productSpecification);
        dest.writeString(couponName);
        dest.writeParcelable(productPackage, flags);
        dest.writeInt(buyerCartId);
        dest.writeLong(buyerCartSelectedCount);
        dest.writeInt(saleWay);
        dest.writeSerializable(product);
        dest.writeSerializable(totalAmount);
    }
}
