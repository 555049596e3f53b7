/*
 * Holds one product entry of a homepage module, filled either field by field through the setters
 * or in one step from a JSON object by the second constructor. Each getter returns its field as
 * stored, except getCountryFlag, which rewrites the stored flag text into a name beginning with
 * flag on every call. The JSON constructor fills every field except createDt and updateDt, which
 * stay null unless their setters are called.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.StringUtil;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class HomepageModuleProduct {
    private int id;
    private int moduleId;
    private int productId;
    private int rank;
    private int status;
    private String countryFlag;
    private String productCountry;
    private String productPlace;
    private String productName;
    private String productUnit;
    private int productMateriel;
    private String productThumbnail;
    private String attrLabel;
    private boolean medal;
    private String createDt;
    private String updateDt;
    private BigDecimal productSalePriceForUser;
    private String activityTag;

    /**
     * Empty constructor for building an instance through the setters; fields start at Java
     * defaults: 0, false or null.
     */
    public HomepageModuleProduct() {
    }

    /**
     * Copies each JSON key into the field of the same name through JsonUtil; a JSONException from
     * those helpers reaches the caller and no object is built.
     */
    public HomepageModuleProduct(JSONObject jo) throws JSONException {
        id = JsonUtil.getInt(jo, "id");
        moduleId = JsonUtil.getInt(jo, "moduleId");
        productId = JsonUtil.getInt(jo, "productId");
        rank = JsonUtil.getInt(jo, "rank");
        status = JsonUtil.getInt(jo, "status");
        countryFlag = JsonUtil.getString(jo, "countryFlag");
        productCountry = JsonUtil.getString(jo, "productCountry");
        productPlace = JsonUtil.getString(jo, "productPlace");
        productName = JsonUtil.getString(jo, "productName");
        productUnit = JsonUtil.getString(jo, "productUnit");
        productMateriel = JsonUtil.getInt(jo, "productMateriel");
        productThumbnail = JsonUtil.getString(jo, "productThumbnail");
        attrLabel = JsonUtil.getString(jo, "attrLabel");
        // The explicit false is the fallback value handed to JsonUtil for the medal flag.
        medal = JsonUtil.getBoolean(jo, "medal", false);
        productSalePriceForUser = JsonUtil.getBigDecimal(jo, "productSalePriceForUser");
        activityTag = JsonUtil.getString(jo, "activityTag");
    }

    public String getActivityTag() {
        return activityTag;
    }

    public String getAttrLabel() {
        return attrLabel;
    }

    /**
     * Derives the flag name on each call and leaves the stored field untouched. Every em- is
     * removed, every remaining hyphen becomes an underscore, and flag_ is prefixed unless the
     * result already starts with flag. For example, em-cn gives cn and then flag_cn, while
     * em-flag-us gives flag-us and then flag_us, which gets no second prefix.
     */
    public String getCountryFlag() {
        // When StringUtil.isBlank accepts the value, the else branch returns the stored value
        // unchanged, so blank input never gets the prefix.
        if (!StringUtil.isBlank(countryFlag)) {
            String countryFlagName = countryFlag.replace("em-", "").replace("-", "_");
            // Only the four letters are checked, so any result beginning with flag, with or
            // without an underscore after it, is left without the prefix.
            if (!countryFlagName.startsWith("flag")) {
                countryFlagName = "flag_" + countryFlagName;
            }
            return countryFlagName;
        } else return countryFlag;
    }

    public String getCreateDt() {
        return createDt;
    }

    public int getId() {
        return id;
    }

    public int getModuleId() {
        return moduleId;
    }

    public String getProductCountry() {
        return productCountry;
    }

    public int getProductId() {
        return productId;
    }

    public int getProductMateriel() {
        return productMateriel;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductPlace() {
        return productPlace;
    }

    public BigDecimal getProductSalePriceForUser() {
        return productSalePriceForUser;
    }

    public String getProductThumbnail() {
        return productThumbnail;
    }

    public String getProductUnit() {
        return productUnit;
    }

    public int getRank() {
        return rank;
    }

    public int getStatus() {
        return status;
    }

    public String getUpdateDt() {
        return updateDt;
    }

    public boolean isMedal() {
        return medal;
    }

    public void setActivityTag(String activityTag) {
        this.activityTag = activityTag;
    }

    public void setAttrLabel(String attrLabel) {
        this.attrLabel = attrLabel;
    }

    /**
     * Stores the raw value; the conversion to a flag name happens only when getCountryFlag reads
     * it.
     */
    public void setCountryFlag(String countryFlag) {
        this.countryFlag = countryFlag;
    }

    public void setCreateDt(String createDt) {
        this.createDt = createDt;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMedal(boolean medal) {
        this.medal = medal;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public void setProductCountry(String productCountry) {
        this.productCountry = productCountry;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setProductMateriel(int productMateriel) {
        this.productMateriel = productMateriel;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductPlace(String productPlace) {
        this.productPlace = productPlace;
    }

    public void setProductSalePriceForUser(BigDecimal productSalePriceForUser) {
        this.productSalePriceForUser = productSalePriceForUser;
    }

    public void setProductThumbnail(String productThumbnail) {
        this.productThumbnail = productThumbnail;
    }

    public void setProductUnit(String productUnit) {
        this.productUnit = productUnit;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUpdateDt(String updateDt) {
        this.updateDt = updateDt;
    }
}
