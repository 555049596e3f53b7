/*
 * Carries one location's settings for a product, read once from a JSON object, with three minimum
 * counts and a status. realCount is not part of the JSON and is set only through setRealCount.
 * getRealCount raises the real count to at least minCount, and getCountOfBox divides that floored
 * count into whole boxes.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentAreaSetting {
    private int id;
    private String locationCode;
    private int locationLevel;
    private int productId;
    private BigDecimal productPrice;
    private int minCount;
    private int minCount2;
    private int minCount3;
    private int status;
    private String locationName;
    private String parentLocationName;
    /**
     * Stays 0 until setRealCount is called, so until then getRealCount returns minCount.
     */
    private int realCount;

    /**
     * This is the only constructor, so every instance comes from JSON; what a missing key becomes
     * is decided by JsonUtil.
     */
    public AgentAreaSetting(JSONObject jsonObject) throws JSONException {
        this.id = JsonUtil.getInt(jsonObject,"id");
        this.locationCode = JsonUtil.getString(jsonObject,"locationCode");
        this.locationLevel = JsonUtil.getInt(jsonObject,"locationLevel");
        this.productId = JsonUtil.getInt(jsonObject,"productId");
        this.productPrice = JsonUtil.getBigDecimal(jsonObject,"productPrice");
        this.minCount = JsonUtil.getInt(jsonObject,"minCount");
        this.minCount2 = JsonUtil.getInt(jsonObject,"minCount2");
        this.minCount3 = JsonUtil.getInt(jsonObject,"minCount3");
        this.status = JsonUtil.getInt(jsonObject,"status");
        this.locationName = JsonUtil.getString(jsonObject,"locationName");
        this.parentLocationName = JsonUtil.getString(jsonObject,"parentLocationName");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public int getLocationLevel() {
        return locationLevel;
    }

    public void setLocationLevel(int locationLevel) {
        this.locationLevel = locationLevel;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public BigDecimal getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(BigDecimal productPrice) {
        this.productPrice = productPrice;
    }

    public int getMinCount() {
        return minCount;
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getParentLocationName() {
        return parentLocationName;
    }

    public void setParentLocationName(String parentLocationName) {
        this.parentLocationName = parentLocationName;
    }

    /**
     * Only minCount acts as the floor; minCount2 and minCount3 play no part. Example: with
     * minCount 30, a realCount of 12 gives 30 and a realCount of 48 gives 48.
     */
    public int getRealCount() {
        if(realCount < minCount){
            return minCount;
        }
        return realCount;
    }

    public void setRealCount(int realCount) {
        this.realCount = realCount;
    }

    /**
     * Integer division drops any partial box. With minCount 30, realCount 0 and 6 per box, 30 / 6
     * = 5, and a count of 32 also gives 5. A bottlesPerBox of zero or less is treated as 1, so the
     * result is the bottle count itself and no division by zero occurs.
     */
    public int getCountOfBox(int bottlesPerBox){
        if(bottlesPerBox <= 0){
            bottlesPerBox = 1;
        }
        return getRealCount() / bottlesPerBox;
    }

    public int getMinCount2() {
        return minCount2;
    }

    public void setMinCount2(int minCount2) {
        this.minCount2 = minCount2;
    }

    public int getMinCount3() {
        return minCount3;
    }

    public void setMinCount3(int minCount3) {
        this.minCount3 = minCount3;
    }


}
