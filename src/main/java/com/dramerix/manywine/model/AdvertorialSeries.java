/*
 * Holds the header of a reprinted article series: its title, cover image, thumbnail, description
 * and status. It can be created empty and filled through setters, or parsed from JSON, whose keys
 * match the field names. The JSON constructor does not read createDt or updateDt, so those hold
 * values only after their setters are called. The individual entries of a series are held in
 * AdvertorialSeriesDetail, which points back here through advertorialSeriesId.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转载系列文章
 * 
 */
public class AdvertorialSeries implements Serializable {
    
    private int id;
    /**系列标题*/
    private String title;
    /**系列封面图片*/
    private String coverImg;
    /**系列封面图片缩略图*/
    private String thumbnail;
    /**系列描述*/
    private String description;
    /**状态*/
    private int status;
    
    /**
     * Not set by either constructor; null until the setters are called.
     */
    private String createDt;
    private String updateDt;
    
    /**
     * Gives an object with all fields at 0 or null, for callers that build a series through
     * setters.
     */
    public AdvertorialSeries() {
        super();
    }
    
    /**
     * Reads id, title, coverImg, thumbnail, description and status from keys of the same names,
     * and the timestamps stay null.
     */
    public AdvertorialSeries(JSONObject json) throws JSONException {
        id = JsonUtil.getInt(json, "id");
        title = JsonUtil.getString(json, "title");
        coverImg = JsonUtil.getString(json, "coverImg");
        thumbnail = JsonUtil.getString(json, "thumbnail");
        description = JsonUtil.getString(json, "description");
        status = JsonUtil.getInt(json, "status");
    }
    
    public String getCoverImg() {
        return coverImg;
    }
    public String getCreateDt() {
        return createDt;
    }
    public String getDescription() {
        return description;
    }
    public int getId() {
        return id;
    }
    public int getStatus() {
        return status;
    }
    public String getThumbnail() {
        return thumbnail;
    }
    public String getTitle() {
        return title;
    }
    public String getUpdateDt() {
        return updateDt;
    }
    public void setCoverImg(String coverImg) {
        this.coverImg = coverImg;
    }
    public void setCreateDt(String createDt) {
        this.createDt = createDt;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setUpdateDt(String updateDt) {
        this.updateDt = updateDt;
    }
    
}
