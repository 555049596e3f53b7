/*
 * Holds one entry of a buyer's product browsing history, including a product snapshot with
 * thumbnail, name, user price, unit and bottles per box. Instances come only from a JSON object
 * read field by field through JsonUtil, since no other constructor exists. Two getters derive
 * display values: getBottlesPerBox turns a non-positive count into 1, and getDateDesc turns the
 * update timestamp into a short date or a fixed label for today.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyerBrowseHistory {
    private int id;
    private int buyerId;
    private int productId;
    private int status;
    private String createDt;
    private String updateDt;
    private String productThumbnail;
    private String productName;
    private BigDecimal productPriceForUser;
    private String unit;
    private int bottlesPerBox;


    public BuyerBrowseHistory(JSONObject jsonObject) throws JSONException {
        this.id=JsonUtil.getInt(jsonObject,"id");
        this.buyerId = JsonUtil.getInt(jsonObject,"buyerId");
        this.productId = JsonUtil.getInt(jsonObject,"productId");
        this.status = JsonUtil.getInt(jsonObject, "status");
        this.createDt = JsonUtil.getString(jsonObject,"createDt");
        this.updateDt = JsonUtil.getString(jsonObject,"updateDt");
        this.productThumbnail = JsonUtil.getString(jsonObject,"productThumbnail");
        this.productName = JsonUtil.getString(jsonObject,"productName");
        // Kept as BigDecimal so the price is not rounded through floating point; the parsing is
        // delegated to JsonUtil.getBigDecimal.
        this.productPriceForUser = JsonUtil.getBigDecimal(jsonObject,"productPriceForUser");
        this.unit = JsonUtil.getString(jsonObject,"unit");
        this.bottlesPerBox = JsonUtil.getInt(jsonObject,"bottlesPerBox");

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(int buyerId) {
        this.buyerId = buyerId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCreateDt() {
        return createDt;
    }

    public void setCreateDt(String createDt) {
        this.createDt = createDt;
    }

    public String getUpdateDt() {
        return updateDt;
    }

    public void setUpdateDt(String updateDt) {
        this.updateDt = updateDt;
    }

    public String getProductThumbnail() {
        return productThumbnail;
    }

    public void setProductThumbnail(String productThumbnail) {
        this.productThumbnail = productThumbnail;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public BigDecimal getProductPriceForUser() {
        return productPriceForUser;
    }

    public void setProductPriceForUser(BigDecimal productPriceForUser) {
        this.productPriceForUser = productPriceForUser;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Writes the correction back into the field, so after a stored 0 or -3 the field itself
     * becomes 1 and later reads return 1 until setBottlesPerBox changes it.
     */
    public int getBottlesPerBox() {
        if(bottlesPerBox <=0){
            bottlesPerBox = 1;
        }
        return bottlesPerBox;
    }

    public void setBottlesPerBox(int bottlesPerBox) {
        this.bottlesPerBox = bottlesPerBox;
    }

    /**
     * Formats updateDt with PriceFormatter.formatShortDate and returns that short date unless it
     * matches today's date.
     */
    public String getDateDesc(){
        String desc = PriceFormatter.formatShortDate(updateDt);
        // The match works only because formatShortDate and getToday produce the same text format;
        // when they do, the date is replaced by the fixed label for today.
        if(StringUtil.isEqual(desc, PriceFormatter.getToday())){
            desc = "今天";
        }
        return  desc;
    }
}
