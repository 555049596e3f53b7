/*
 * Represents one homepage section built from JSON, with its ids, name, status, the products listed
 * in it, and an optional advertorial and advertorial series. The JSON constructor builds each
 * nested object by passing its sub-object to that type's own JSON constructor, so a JSONException
 * from any of them aborts the whole module. createDt and updateDt are not read from JSON and stay
 * null until their setters are called.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomepageModule {

    private int id;

    /**
     * 栏目名称
     */
    private String name;

    /**
     * 形成时间
     */
    private String createDt;

    /**
     * 更新时间
     */
    private String updateDt;

    /**
     * 广告文章ID
     */
    private int advertorialId;

    /**
     * 广告系列ID
     */
    private int advertorialSeriesId;

    /**
     * 模块状态
     */
    private int status;

    /**
     * 模块的商品列表
     */
    private List<HomepageModuleProduct> moduleProductList;

    private Advertorial advertorial;

    private AdvertorialSeries advertorialSeries;

    /**
     * Leaves every field at its default, so moduleProductList, advertorial and advertorialSeries
     * are null until they are set.
     */
    public HomepageModule() {

    }

    public HomepageModule(JSONObject jsonObject) throws JSONException {
        id = JsonUtil.getInt(jsonObject, "id");
        name = JsonUtil.getString(jsonObject, "name");
        advertorialId = JsonUtil.getInt(jsonObject, "advertorialId");
        advertorialSeriesId = JsonUtil.getInt(jsonObject, "advertorialSeriesId");
        status = JsonUtil.getInt(jsonObject, "status");
        // The list is created before the key is checked, so right after this constructor
        // getModuleProductList is never null: a missing key or a JSON null both give an empty
        // list.
        moduleProductList = new ArrayList<HomepageModuleProduct>();
        if (jsonObject.has("moduleProductList") && !jsonObject.isNull("moduleProductList")) {
            JSONArray jsonArray = jsonObject.getJSONArray("moduleProductList");
            // Each element must be a JSON object. Otherwise getJSONObject throws a JSONException,
            // for example for the array [1, 2], and the module is not built.
            int size = jsonArray == null ? 0 : jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject productJson = jsonArray.getJSONObject(i);
                HomepageModuleProduct product = new HomepageModuleProduct(productJson);
                moduleProductList.add(product);
            }
        }
        // Both has and isNull are checked so that an explicit JSON null leaves advertorial null
        // instead of failing in getJSONObject; the same applies to advertorialSeries below.
        if (jsonObject.has("advertorial") && !jsonObject.isNull("advertorial")) {
            JSONObject advertorialJson = jsonObject.getJSONObject("advertorial");
            advertorial = new Advertorial(advertorialJson);
        }
        if (jsonObject.has("advertorialSeries") && !jsonObject.isNull("advertorialSeries")) {
            JSONObject advertorialSeriesJson = jsonObject.getJSONObject("advertorialSeries");
            advertorialSeries = new AdvertorialSeries(advertorialSeriesJson);
        }
    }

    public Advertorial getAdvertorial() {
        return advertorial;
    }

    public int getAdvertorialId() {
        return advertorialId;
    }

    public AdvertorialSeries getAdvertorialSeries() {
        return advertorialSeries;
    }

    public int getAdvertorialSeriesId() {
        return advertorialSeriesId;
    }

    public String getCreateDt() {
        return createDt;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the field itself, not a copy, so changes made through the returned list alter this
     * module.
     */
    public List<HomepageModuleProduct> getModuleProductList() {
        return moduleProductList;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getUpdateDt() {
        return updateDt;
    }

    public void setAdvertorial(Advertorial advertorial) {
        this.advertorial = advertorial;
    }

    public void setAdvertorialId(int advertorialId) {
        this.advertorialId = advertorialId;
    }

    public void setAdvertorialSeries(AdvertorialSeries advertorialSeries) {
        this.advertorialSeries = advertorialSeries;
    }

    public void setAdvertorialSeriesId(int advertorialSeriesId) {
        this.advertorialSeriesId = advertorialSeriesId;
    }

    public void setCreateDt(String createDt) {
        this.createDt = createDt;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setModuleProductList(List<HomepageModuleProduct> moduleProductList) {
        this.moduleProductList = moduleProductList;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUpdateDt(String updateDt) {
        this.updateDt = updateDt;
    }

}
