/*
 * Holds one region code entry with an id, a code, a full name and a level, built either from a
 * code and name pair or from JSON. getFullName replaces the stored name with a fixed label when
 * the code is "-1".
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 区域编码
 * 
 */
public class AddressCode implements Serializable {

    /**主键ID*/
    private int id;
    /**编码*/
    private String code;
    /**全名*/
    private String fullName;
    /**层次*/
    private int level;
    
    /**
     * Sets only the code and name; id and level stay 0.
     */
    public AddressCode(String code, String fullName) {
        this.code = code;
        this.fullName = fullName;
    }
    
    public AddressCode(JSONObject json) throws JSONException {
        id = JsonUtil.getInt(json, "id");
        code = JsonUtil.getString(json, "code");
        fullName = JsonUtil.getString(json, "fullName");
        level = JsonUtil.getInt(json, "level");
    }

    public String getCode() {
        return code;
    }

    /**
     * Comparing from the literal side keeps a null code from throwing, and any code other than
     * "-1" returns the stored fullName unchanged.
     */
    public String getFullName() {
    	if("-1".equals(code)){
    		return "城区";
    	}
        return fullName;
    }

    public int getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
