/*
 * Holds one agent's licence application: company details, picture references, the region it
 * applies to with its parent region, and a review status with a display description. Instances are
 * built empty or from a JSON object through JsonUtil, and toJSONObject writes back only the
 * editable application fields. The numeric licence status and its description text are paired by
 * setLicenseStatus. The JSON constructor instead copies both from the payload as given. The
 * location-name getters hide blank values behind an empty string.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.StringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentLicense implements Serializable{
    /**
     * The three review codes for licenseStatus; setLicenseStatus maps each one to the matching
     * description constant declared below.
     */
    public static final int LICENSE_STATUS_INIT = 0;
    public static final int LICENSE_STATUS_PASS = 1;
    public static final int LICENSE_STATUS_REFUSE = -1;

    public static final String LICENSE_STATUS_INIT_DESC = "待审核";
    public static final String LICENSE_STATUS_PASS_DESC = "审核通过";
    public static final String LICENSE_STATUS_REFUSE_DESC = "审核被拒";


    private int id;
    private int buyerId;
    private String locationCode;
    private int locationLevel;
    private String companyName;
    private String companyType;
    private String registerNumber;
    private String idPic;
    private String licensePic;
    private String address;
    private String description;
    /**
     * Separate from licenseStatus: the JSON constructor does not read it and toJSONObject does not
     * write it, so it changes only through setStatus.
     */
    private int status;
    private int licenseStatus;
    private String createDt;
    private String updateDt;
    /**
     * Kept in step with licenseStatus only when setLicenseStatus is used; otherwise it holds
     * whatever text the JSON payload supplied.
     */
    private String licenseStatusDesc;
    private String locationName;
    private String parentLocationCode;
    private String parentLocationName;

    public AgentLicense() {
    }

    /**
     * Reads each field by key through JsonUtil, so how missing or mistyped keys are handled
     * depends on JsonUtil. Any JSONException from that parsing reaches the caller.
     */
    public AgentLicense(JSONObject jsonObject) throws JSONException {
        this.id = JsonUtil.getInt(jsonObject,"id");
        this.buyerId =JsonUtil.getInt(jsonObject,"buyerId");
        this.locationCode =JsonUtil.getString(jsonObject,"locationCode");
        this.locationLevel =JsonUtil.getInt(jsonObject,"locationLevel");
        this.companyName =JsonUtil.getString(jsonObject,"companyName");
        this.companyType =JsonUtil.getString(jsonObject,"companyType");
        this.registerNumber =JsonUtil.getString(jsonObject,"registerNumber");
        this.idPic =JsonUtil.getString(jsonObject,"idPic");
        this.licensePic=JsonUtil.getString(jsonObject,"licensePic");
        this.address=JsonUtil.getString(jsonObject,"address");
        this.description = JsonUtil.getString(jsonObject,"description");
        // Assigned directly rather than through setLicenseStatus, so the description comes from
        // the payload's own licenseStatusDesc key read below, not from the code mapping.
        this.licenseStatus=JsonUtil.getInt(jsonObject,"licenseStatus");
        this.createDt=JsonUtil.getString(jsonObject ,"createDt");
        this.updateDt=JsonUtil.getString(jsonObject,"updateDt");
        this.licenseStatusDesc = JsonUtil.getString(jsonObject,"licenseStatusDesc");
        this.locationName = JsonUtil.getString(jsonObject,"locationName");
        this.parentLocationCode = JsonUtil.getString(jsonObject,"parentLocationCode");
        this.parentLocationName = JsonUtil.getString(jsonObject,"parentLocationName");
    }

    /**
     * Writes eleven keys: id, buyer, location code and level, company fields, the two picture
     * references, address and description. Both statuses, the dates, the description text and the
     * location names are left out, so a round trip through the JSON constructor loses them.
     */
    public JSONObject  toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",this.id);
        jsonObject.put("buyerId",this.buyerId);
        jsonObject.put("locationCode",this.locationCode);
        jsonObject.put("locationLevel",this.locationLevel);
        jsonObject.put("companyName",this.companyName);
        jsonObject.put("companyType",this.companyType);
        jsonObject.put("registerNumber",this.registerNumber);
        jsonObject.put("idPic",this.idPic);
        jsonObject.put("address",this.address);
        jsonObject.put("licensePic",this.licensePic);
        jsonObject.put("description",this.description);
        return jsonObject;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(int buyerId) {
        this.buyerId = buyerId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyType() {
        return companyType;
    }

    public void setCompanyType(String companyType) {
        this.companyType = companyType;
    }

    public String getCreateDt() {
        return createDt;
    }

    public void setCreateDt(String createDt) {
        this.createDt = createDt;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIdPic() {
        return idPic;
    }

    public void setIdPic(String idPic) {
        this.idPic = idPic;
    }

    public String getLicensePic() {
        return licensePic;
    }

    public void setLicensePic(String licensePic) {
        this.licensePic = licensePic;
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

    public String getRegisterNumber() {
        return registerNumber;
    }

    public void setRegisterNumber(String registerNumber) {
        this.registerNumber = registerNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUpdateDt() {
        return updateDt;
    }

    public void setUpdateDt(String updateDt) {
        this.updateDt = updateDt;
    }

    /**
     * Stores the code and recomputes the description in the same call; for example, passing -1
     * sets licenseStatus to -1 and licenseStatusDesc to LICENSE_STATUS_REFUSE_DESC.
     */
    public void setLicenseStatus(int licenseStatus){
        this.licenseStatus = licenseStatus;
        // Default text kept for any code outside the three constants, for example 2, because the
        // switch has no default branch.
        String desc = "未知";
        switch (licenseStatus){
            case LICENSE_STATUS_INIT:
                desc = LICENSE_STATUS_INIT_DESC;
                break;
            case LICENSE_STATUS_PASS:
                desc = LICENSE_STATUS_PASS_DESC;
                break;
            case LICENSE_STATUS_REFUSE:
                desc = LICENSE_STATUS_REFUSE_DESC;
                break;
        }
        this.licenseStatusDesc = desc;
    }

    public int getLicenseStatus() {
        return licenseStatus;
    }

    public String getLicenseStatusDesc() {
        return licenseStatusDesc;
    }

    /**
     * Returns an empty string whenever StringUtil.isBlank rejects the stored name, so callers can
     * display the result without their own blank check; the field itself is left unchanged.
     */
    public String getLocationName() {
        if(StringUtil.isBlank(locationName)) {
            return "";
        }
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getParentLocationCode() {
        return parentLocationCode;
    }

    public void setParentLocationCode(String parentLocationCode) {
        this.parentLocationCode = parentLocationCode;
    }

    /**
     * Same blank-to-empty rule as getLocationName, applied to the parent region's name.
     */
    public String getParentLocationName() {
        if(StringUtil.isBlank(parentLocationName)) {
            return "";
        }
        return parentLocationName;
    }

    public void setParentLocationName(String parentLocationName) {
        this.parentLocationName = parentLocationName;
    }
}
