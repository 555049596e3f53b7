/*
 * Holds one reprinted article, with its title, cover image, thumbnail, body, type and status,
 * parsed from JSON or filled through setters. When type equals TYPE_PRODUCT, extraId carries the
 * related product ID. createDt and updateDt are never read from JSON and are set only through
 * their setters.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转载文章
 * 
 */
public class Advertorial implements Serializable{

    /**
     * Value of type meaning the article is tied to a product, so extraId holds that product's ID.
     */
    public static final int TYPE_PRODUCT = 0;
    
    private int id;
    /**标题*/
    private String title;
    /**封面图片*/
    private String coverImg;
    /**封面图片缩略图*/
    private String thumbnail;
    /**正文内容*/
    private String article;
    /**扩展ID（类型为产品时，此为产品ID）*/
    private int extraId;
    /**类型（0产品）*/
    private int type;
    /**状态*/
    private int status;    
    private String createDt;
    private String updateDt;

    /**
     * Leaves every field at its default, 0 or null, for callers that fill the object through
     * setters.
     */
    public Advertorial() {
        super();
    }
    
    /**
     * Each value is read from the JSON key with the same name; createDt and updateDt are not read
     * here and stay null.
     */
    public Advertorial(JSONObject json) throws JSONException {
        id = JsonUtil.getInt(json, "id");
        title = JsonUtil.getString(json, "title");
        coverImg = JsonUtil.getString(json, "coverImg");
        thumbnail = JsonUtil.getString(json, "thumbnail");
        article = JsonUtil.getString(json, "article");
        extraId = JsonUtil.getInt(json, "extraId");
        type = JsonUtil.getInt(json, "type");
        status = JsonUtil.getInt(json, "status");
    }

    public String getArticle() {
        return article;
    }

    public String getCoverImg() {
        return coverImg;
    }

    public String getCreateDt() {
        return createDt;
    }

    public int getExtraId() {
        return extraId;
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

    public int getType() {
        return type;
    }

    public String getUpdateDt() {
        return updateDt;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public void setCoverImg(String coverImg) {
        this.coverImg = coverImg;
    }

    public void setCreateDt(String createDt) {
        this.createDt = createDt;
    }

    public void setExtraId(int extraId) {
        this.extraId = extraId;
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

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdateDt(String updateDt) {
        this.updateDt = updateDt;
    }
}
