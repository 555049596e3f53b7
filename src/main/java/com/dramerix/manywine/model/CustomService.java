/*
 * Keeps one shared customer service contact record in a static field, loaded lazily from the local
 * cache under the key "customer_service" and replaced by saveInstance. Both paths parse the same
 * JSON text through the constructor, so after a successful save the cache and the in-memory copy
 * hold the same data.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.cache.LocalCache;
import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: CustomService
 * @Description: 客服
 */
public class CustomService {
    public static CustomService sCustomerService;

    public static CustomService getInstance() {
        // The cache is read only while the field is null, so every call repeats the read until one
        // succeeds. A blank or unparsable cached value leaves the field null, and callers then get
        // null back.
        if (sCustomerService == null) {
            String customService = LocalCache.get("customer_service");
            if (!StringUtil.isBlank(customService)) {
                try {
                    JSONObject jsonObject = new JSONObject(customService);
                    sCustomerService = new CustomService(jsonObject);
                } catch (JSONException e) {
                }
            }
        }
        return sCustomerService;
    }

    public static void saveInstance(String customerService) {
        // 保存到本地
        LocalCache.put("customer_service", customerService);
        // 设置当前对象
        try {
            // The raw text is cached before parsing, so on a JSONException the cache holds the new
            // string while sCustomerService keeps its previous value, possibly null.
            JSONObject jsonObject = new JSONObject(customerService);
            sCustomerService = new CustomService(jsonObject);
        } catch (JSONException e) {
        }
    }

    private String staffName;
    private String staffContact;
    private String customServicePhone;
    private String customServiceQQ;

    public CustomService(JSONObject jsonObject) throws JSONException {
        staffName = JsonUtil.getString(jsonObject, "staffName");
        staffContact = JsonUtil.getString(jsonObject, "staffContact");
        customServicePhone = JsonUtil.getString(jsonObject, "customServicePhone");
        customServiceQQ = JsonUtil.getString(jsonObject, "customServiceQQ");
    }

    public String getCustomServicePhone() {
        return customServicePhone;
    }

    public String getCustomServiceQQ() {
        return customServiceQQ;
    }

    public String getStaffContact() {
        return staffContact;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setCustomServicePhone(String customServicePhone) {
        this.customServicePhone = customServicePhone;
    }

    public void setCustomServiceQQ(String customServiceQQ) {
        this.customServiceQQ = customServiceQQ;
    }

    public void setStaffContact(String staffContact) {
        this.staffContact = staffContact;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }
}
