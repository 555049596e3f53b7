/*
 * Builds one homepage banner from a JSON object by copying each key into the field of the same
 * name. The fields are then reachable through getters and setters as well as by direct public
 * access. productStatus is private and can be reached only through its accessors.
 * sellingPointType, sellingPointId and description have no accessors and are read as public
 * fields.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HomepageBanner {
    /**
     * TYPE_* match the documented values of the type field (0 product, 1 activity). BANNER_TYPE_*
     * are a separate pair for bannerType that reuse the same numbers, so check which field a
     * constant is compared against.
     */
    public final static int TYPE_PRODUCT = 0;
    public final static int TYPE_ACTIVITY = 1;
	public static final int BANNER_TYPE_NORMAL_BANNER = 0;//普通banner
	public static final int BANNER_TYPE_ACTIVITY = 1;//活动广告
    /**
     * bannerId
     */
    public int id;
    /**
     * 不同类型，有不同的意义。
     */
    public int extraId;
    /**
     * banner所属的轮播类型 0：商品；1：活动
     */
    public int type;
    /**
     * 大图
     */
    public String coverImg;
    /**
     * 小图
     */
    public String thumbnail;
    /**
     * banner的类型
     */
    public int bannerType;
    /**
     * banner在什么环境显示
     */
    public int bannerStatus;

    /**
     * 状态
     */
    public int status;
    /**
     * 商品状态
     */
    private int productStatus;
    /**
     * 销售属性类型
     */
    public int sellingPointType;
    /**
     * 如果banner包含了销售属性，则取这个id
     */
    public long sellingPointId;
    /**
     * banner描述
     */
    public String description;

    /**
     * Any JSONException raised by these reads propagates out of the constructor, so no partly
     * filled banner is ever returned.
     */
    public HomepageBanner(JSONObject jsonObject) throws JSONException {
        id = JsonUtil.getInt(jsonObject, "id");
        extraId = JsonUtil.getInt(jsonObject, "extraId");
        type = JsonUtil.getInt(jsonObject, "type");
        coverImg = JsonUtil.getString(jsonObject, "coverImg");
        thumbnail = JsonUtil.getString(jsonObject, "thumbnail");
        bannerType = JsonUtil.getInt(jsonObject, "bannerType");
        bannerStatus = JsonUtil.getInt(jsonObject, "bannerStatus");
        status = JsonUtil.getInt(jsonObject, "status");
        productStatus = JsonUtil.getInt(jsonObject, "productStatus");
        sellingPointType = JsonUtil.getInt(jsonObject, "sellingPointType");
        // sellingPointId is read as a long, unlike the int ids above, to match its long field.
        sellingPointId = JsonUtil.getLong(jsonObject, "sellingPointId");
        description = JsonUtil.getString(jsonObject, "description");
    }

    public int getBannerStatus() {
        return bannerStatus;
    }

    public int getBannerType() {
        return bannerType;
    }

    public String getCoverImg() {
        return coverImg;
    }

    public int getExtraId() {
        return extraId;
    }

    public int getId() {
        return id;
    }

    /**
     * This is the only way to read productStatus, which is set from the "productStatus" key.
     */
    public int getProductStatus() {
        return productStatus;
    }

    public int getStatus() {
        return status;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getType() {
        return type;
    }

    public void setBannerStatus(int bannerStatus) {
        this.bannerStatus = bannerStatus;
    }

    public void setBannerType(int bannerType) {
        this.bannerType = bannerType;
    }

    public void setCoverImg(String coverImg) {
        this.coverImg = coverImg;
    }

    public void setExtraId(int extraId) {
        this.extraId = extraId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProductStatus(int productStatus) {
        this.productStatus = productStatus;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setType(int type) {
        this.type = type;
    }
}
