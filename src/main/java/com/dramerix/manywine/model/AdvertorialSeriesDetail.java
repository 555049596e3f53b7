/*
 * Holds one entry of a reprinted article series, linked to its series by advertorialSeriesId. Each
 * entry carries a media address with its thumbnail and media type, a description, position and
 * rank numbers, and an extraId that names a product when type equals TYPE_PRODUCT. The only
 * constructor takes JSON, so every instance starts from a parsed object, and the setters can
 * change values afterwards. createDt and updateDt are not parsed and hold values only once set.
 * This class does not implement Serializable, while the other model classes here do.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转载系列文章详情
 * 
 */
public class AdvertorialSeriesDetail {

    /**
     * Value of type meaning the entry refers to a product, and extraId then holds that product's
     * ID.
     */
    public static final int TYPE_PRODUCT = 0;
    
    private int id;
    /**所属系列ID*/
    private int advertorialSeriesId;
    /**媒体内容(媒体地址)*/
    private String mediaContent;
    /**缩略图*/
    private String thumbnail;
    /**媒体内容类型*/
    private int mediaType;
    /**描述*/
    private String description;
    /**位置*/
    private int position;
    /**扩展ID*/
    private int extraId;
    /**类型（0产品）*/
    private int type;
    /**排序*/
    private int rank;
    /**状态*/
	private int status;
	
    
	/**
	 * Not read by the constructor, so these two stay null unless their setters are called.
	 */
	private String createDt;
	private String updateDt;

	
	/**
	 * Reads every field except createDt and updateDt from the JSON key of the same name, using
	 * JsonUtil for each value.
	 */
	public AdvertorialSeriesDetail(JSONObject json) throws JSONException {
	    id = JsonUtil.getInt(json, "id");
	    advertorialSeriesId = JsonUtil.getInt(json, "advertorialSeriesId");
	    mediaContent = JsonUtil.getString(json, "mediaContent");
	    thumbnail = JsonUtil.getString(json, "thumbnail");
	    mediaType = JsonUtil.getInt(json, "mediaType");
	    description = JsonUtil.getString(json, "description");
	    
	    // position and rank are stored as they arrive, and nothing in this class sorts or checks
	    // them against each other.
	    position = JsonUtil.getInt(json, "position");
	    extraId = JsonUtil.getInt(json, "extraId");
	    type = JsonUtil.getInt(json, "type");
	    rank = JsonUtil.getInt(json, "rank");
	    status = JsonUtil.getInt(json, "status");
	}
	
    
    public int getAdvertorialSeriesId() {
        return advertorialSeriesId;
    }
    public String getCreateDt() {
        return createDt;
    }
    public String getDescription() {
        return description;
    }
    public int getExtraId() {
        return extraId;
    }
    public int getId() {
        return id;
    }
    public String getMediaContent() {
        return mediaContent;
    }
    public int getMediaType() {
        return mediaType;
    }
    public int getPosition() {
        return position;
    }
    public int getRank() {
        return rank;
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
    public String getUpdateDt() {
        return updateDt;
    }
    /**
     * Changing the series ID moves the entry to another series only for code that groups entries
     * by this value.
     */
    public void setAdvertorialSeriesId(int advertorialSeriesId) {
        this.advertorialSeriesId = advertorialSeriesId;
    }
    public void setCreateDt(String createDt) {
        this.createDt = createDt;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setExtraId(int extraId) {
        this.extraId = extraId;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setMediaContent(String mediaContent) {
        this.mediaContent = mediaContent;
    }
    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public void setRank(int rank) {
        this.rank = rank;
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
    public void setUpdateDt(String updateDt) {
        this.updateDt = updateDt;
    }
	
	
	
}
