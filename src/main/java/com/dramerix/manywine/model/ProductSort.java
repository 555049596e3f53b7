/*
 * Product category with an id and a name, built either from plain values or from a JSON object
 * with the keys id and name.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品分类
 */
public class ProductSort {
    private int id;
    private String name;

    public ProductSort(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public ProductSort(JSONObject json) throws JSONException {
        id = JsonUtil.getInt(json, "id");
        name = JsonUtil.getString(json, "name");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
