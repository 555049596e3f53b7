/*
 * Holds one application record for a product in a location, built from a JSON object and turned
 * back into a smaller JSON object. The constructor reads the start and end instants as epoch
 * milliseconds and derives yyyy-MM-dd strings from them, so the long and string date fields start
 * out matching; after that, each setter changes only its own field. Status text and the
 * remaining-time bucket are computed on each call from applyStatus, delayApply and the two
 * instants. Several getters replace blank or zero values with display defaults.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.StringUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentApply {
    /**
     * 包销申请状态
     */
    public static final int AGENT_APPLY_STATUS_APPLY = 0;
    /**
     * The applyStatus codes each pair with a description constant. getApplyStatusDesc maps them,
     * and any code not listed there yields its fallback text.
     */
    public static final int AGENT_APPLY_STATUS_AGREE = 1;
    public static final int AGENT_APPLY_STATUS_REFUSE = -1;
    public static final int AGENT_APPLY_STATUS_FINISH = 9;
    public static final String AGENT_APPLY_STATUS_APPLY_DESC = "待审核";
    public static final String AGENT_APPLY_STATUS_AGREE_DESC="已通过";
    public static final String AGENT_APPLY_STATUS_REFUSE_DESC="已拒绝";



    public static final String AGENT_APPLY_STATUS_FINISH_DESC = "包销结束";


    /**
     * 手工终止
     */
    public static final int AGENT_APPLY_STATUS_MANUAL_FINISH = -9;
    /**
     * Manual termination (-9) shares its description text with normal finish (9), so
     * getApplyStatusDesc alone cannot tell the two apart.
     */
    public static final String AGENT_APPLY_STATUS_MANUAL_FINISH_DESC = "包销结束";

    /**
     * 延期申请状态
     */
    public static final int DELAY_APPLY_REFUSE = -1;
    /**
     * getApplyStatusDesc reads these delayApply values only while applyStatus is the agreed code.
     * Any other value, such as 0, is shown as plain agreed.
     */
    public static final int DELAY_APPLY_COMMIT=1;


    private int id;
    private int buyerId;
    private String locationCode;
    private int locationLevel;
    private int productId;
    private BigDecimal productPrice;
    private int productCount;
    private int applyStatus;
    /**
     * Epoch milliseconds read from the JSON keys startDt and endDt. getLeftTimeType works on
     * these, not on the string fields.
     */
    private long startTime;
    private long endTime;
    /**
     * The yyyy-MM-dd text of startTime and endTime, written at construction. toJSONObject sends it
     * out under the same keys the constructor read as numbers.
     */
    private String startDt;
    private String endDt;
    private int delayApply;
    private int delayDays;
    private int delayCount;
    private String contactName;
    private String contactPhone;
    private String deliveryCode;
    private String deliveryAddress;
    private String unit;
    private String productName;
    private int bottlesPerBox;
    private String productThumbnail;
    private String locationName;
    private String parentLocationCode;
    private String parentLocationName;
    /**
     * The three minimum counts that getMinCountByType selects with type 1, 2 or 3.
     */
    private int minCount;
    private int minCount2;
    private int minCount3;
    private int saleWay;
    private String applyStatusDesc;

    public int getSaleWay() {
        return saleWay;
    }

    public void setSaleWay(int saleWay) {
        this.saleWay = saleWay;
    }

    public int getMinCount() {
        return minCount;
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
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

    /**
     * Picks minCount, minCount2 or minCount3 for type 1, 2 or 3. Any other type, including 0, gets
     * the fixed value 30 rather than a field, e.g. getMinCountByType(4) returns 30 even when all
     * three fields are set.
     */
    public int getMinCountByType(int type){
        switch (type)
        {
            case 1:
                return minCount;
            case 2:
                return minCount2;
            case 3:
                return minCount3;
            default:;
        }
        return 30;
    }


    public AgentApply() {
    }

    /**
     * Fills every field except applyStatusDesc from the JSON object through JsonUtil; what a
     * missing key becomes is decided by JsonUtil.
     */
    public AgentApply(JSONObject jsonObject) throws JSONException {
        this.id = JsonUtil.getInt(jsonObject, "id");
        this.buyerId = JsonUtil.getInt(jsonObject, "buyerId");
        this.locationCode = JsonUtil.getString(jsonObject, "locationCode");
        this.locationLevel = JsonUtil.getInt(jsonObject, "locationLevel");
        this.productId = JsonUtil.getInt(jsonObject, "productId");
        this.productPrice = JsonUtil.getBigDecimal(jsonObject, "productPrice");
        this.productCount = JsonUtil.getInt(jsonObject, "productCount");
        this.applyStatus = JsonUtil.getInt(jsonObject, "applyStatus");

        this.startTime = JsonUtil.getLong(jsonObject, "startDt");
        this.endTime = JsonUtil.getLong(jsonObject, "endDt");
        try {
            // SimpleDateFormat renders in the JVM default time zone, so the same instant can give
            // a different date string on a machine set to another zone. A local instance is never
            // shared between threads, which matters because SimpleDateFormat is not thread-safe.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            this.startDt = formatter.format(new Date(startTime));
            this.endDt = formatter.format(new Date(endTime));
        }catch (Exception e)
        {

        }
        this.delayApply = JsonUtil.getInt(jsonObject, "delayApply");
        this.delayDays = JsonUtil.getInt(jsonObject, "delayDays");
        this.delayCount = JsonUtil.getInt(jsonObject, "delayCount");

        this.contactName = JsonUtil.getString(jsonObject, "contactName");
        this.contactPhone = JsonUtil.getString(jsonObject, "contactPhone");
        this.deliveryCode = JsonUtil.getString(jsonObject, "deliveryCode");
        this.deliveryAddress = JsonUtil.getString(jsonObject, "deliveryAddress");

        this.unit = JsonUtil.getString(jsonObject, "unit");
        this.productName = JsonUtil.getString(jsonObject, "productName");
        this.bottlesPerBox = JsonUtil.getInt(jsonObject, "bottlesPerBox");
        this.productThumbnail = JsonUtil.getString(jsonObject, "productThumbnail");
        this.locationName = JsonUtil.getString(jsonObject, "locationName");
        this.parentLocationCode = JsonUtil.getString(jsonObject, "parentLocationCode");
        this.parentLocationName = JsonUtil.getString(jsonObject, "parentLocationName");

        this.minCount = JsonUtil.getInt(jsonObject, "minCount");

        this.minCount2 = JsonUtil.getInt(jsonObject, "minCount2");

        this.minCount3 = JsonUtil.getInt(jsonObject, "minCount3");
        this.saleWay = JsonUtil.getInt(jsonObject, "saleWay");
    }

    /**
     * Writes only a subset of the fields. applyStatus, the delay fields, productName,
     * bottlesPerBox, the thumbnail, the location names and the min counts are among those left
     * out. The dates go out as the formatted strings, not as the millisecond values.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", this.id);
        jsonObject.put("buyerId", this.buyerId);
        jsonObject.put("locationCode", this.locationCode);
        jsonObject.put("locationLevel", this.locationLevel);
        jsonObject.put("productId", this.productId);
        jsonObject.put("productPrice", this.productPrice);
        jsonObject.put("productCount", this.productCount);
        jsonObject.put("startDt", this.startDt);
        jsonObject.put("endDt", this.endDt);
        jsonObject.put("contactName", this.contactName);
        jsonObject.put("contactPhone", this.contactPhone);
        jsonObject.put("deliveryCode", this.deliveryCode);
        jsonObject.put("deliveryAddress", this.deliveryAddress);
        jsonObject.put("unit", this.unit);
        jsonObject.put("saleWay", this.saleWay);
        return jsonObject;
    }

    /**
     * Ignores the applyStatusDesc field and derives the text on each call. For the agreed code,
     * delayApply refines the result: 1 gives the pending-delay text, -1 the refused-delay text,
     * and anything else the agreed text. Codes outside the five status constants keep the default
     * text set first.
     */
    public String getApplyStatusDesc() {

        String desc = "未知";
        switch (this.applyStatus) {
            case AGENT_APPLY_STATUS_APPLY:
                desc = AGENT_APPLY_STATUS_APPLY_DESC;
                break;
            case AGENT_APPLY_STATUS_AGREE:
                if (this.delayApply == DELAY_APPLY_COMMIT) {
                    desc = "申请延期中";
                } else if(this.delayApply == DELAY_APPLY_REFUSE){
                    desc ="延期审核未通过";
                }else{
                    desc = AGENT_APPLY_STATUS_AGREE_DESC;
                }
                break;
            case AGENT_APPLY_STATUS_REFUSE:
                desc = AGENT_APPLY_STATUS_REFUSE_DESC;
                break;
            case AGENT_APPLY_STATUS_FINISH:
                desc = AGENT_APPLY_STATUS_FINISH_DESC;
                break;
            case AGENT_APPLY_STATUS_MANUAL_FINISH:
                desc = AGENT_APPLY_STATUS_MANUAL_FINISH_DESC;
                break;

        }

        return desc;
    }


    /**
     * 包销剩余时间类型
     *
     * @return 一年减去包销时长后：不足90天为0，不足180天为1，其余为2
     */
    public int getLeftTimeType() {
        int type = 0;
        // Buckets how much of a 365-day year is left after the span endTime minus startTime. The l
        // suffixes keep the math in long, since 365 days is 31,536,000,000 ms, past int range.
        // Example: a 200-day span leaves 165 days, which is at least 90 and under 180, so type 1.
        // A span over 275 days leaves under 90 days, giving type 0. A span longer than a year
        // makes left negative and also gives type 0. Leap days are not counted.
        long timeInterval = 86400l * 365l * 1000;
        long saleTime = endTime - startTime;
        long left = timeInterval - saleTime;
        if (left < 90 * 86400l * 1000) {
            type = 0;
        } else if (left < 90 * 86400l * 2 * 1000) {
            type = 1;
        } else {
            type = 2;
        }
        return type;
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

    public int getProductCount() {
        return productCount;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Sets only the instant, and startDt keeps its old text. setStartDt likewise leaves startTime
     * alone, so a caller changing the date must update both.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getStartDt() {
        return startDt;
    }

    public void setStartDt(String startDt) {
        this.startDt = startDt;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getEndDt() {
        return endDt;
    }

    public void setEndDt(String endDt) {
        this.endDt = endDt;
    }

    public int getDelayApply() {
        return delayApply;
    }

    public void setDelayApply(int delayApply) {
        this.delayApply = delayApply;
    }

    public int getDelayDays() {
        return delayDays;
    }

    public void setDelayDays(int delayDays) {
        this.delayDays = delayDays;
    }

    public int getDelayCount() {
        return delayCount;
    }

    public void setDelayCount(int delayCount) {
        this.delayCount = delayCount;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getDeliveryCode() {
        return deliveryCode;
    }

    public void setDeliveryCode(String deliveryCode) {
        this.deliveryCode = deliveryCode;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public int getApplyStatus() {
        return applyStatus;
    }

    public void setApplyStatus(int applyStatus) {
        this.applyStatus = applyStatus;
    }

    /**
     * Returns an empty string when StringUtil.isBlank reports the unit blank, so display code can
     * concatenate the result directly.
     */
    public String getUnit() {
        if (StringUtil.isBlank(unit)) {
            return "";
        }
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }


    /**
     * A stored 0 reads as 1, so the result can be used as a divisor. Negative values are returned
     * unchanged.
     */
    public int getBottlesPerBox() {
        if (bottlesPerBox == 0) {
            return 1;
        }
        return bottlesPerBox;
    }

    public void setBottlesPerBox(int bottlesPerBox) {
        this.bottlesPerBox = bottlesPerBox;
    }

    public String getProductThumbnail() {
        return productThumbnail;
    }

    public void setProductThumbnail(String productThumbnail) {
        this.productThumbnail = productThumbnail;
    }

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

    public String getParentLocationName() {
        if(StringUtil.isBlank(parentLocationName)) {
            return "";
        }
        return parentLocationName;
    }

    public void setParentLocationName(String parentLocationName) {
        this.parentLocationName = parentLocationName;
    }

    /**
     * Joins the parent name and the location name with no separator, and each blank part
     * contributes an empty string. For example, parent "A" with a blank location gives "A".
     */
    public String getAgentDistrict() {
        return getParentLocationName() + getLocationName();
    }
}
