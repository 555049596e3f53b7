/*
 * Collects the filters and sort order for a product query and turns them into a JSONObject. Four
 * string lists (sale ways, localities, varieties, tags) behave as sets: the add methods skip blank
 * and already present values, and the remove methods skip blank values. Price bounds start at -1
 * and orderType at ORDER_TYPE_NORMAL until set. toJSONObject reads the state at call time, so it
 * belongs after all filters are applied.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductQueryCondition {
	public static final int ORDER_TYPE_NORMAL = 0; // 综合
	public static final int ORDER_TYPE_PRICE_LOW_TO_UPPER = 1; // 从低到高
	public static final int ORDER_TYPE_PRICE_UPPER_TO_LOW = 2; // 从高到低
	private String filter;
	private List<String> localities = new ArrayList<String>();
	/**
	 * -1 is the starting value for both bounds, and toJSONObject sends it as it is when no setter
	 * has changed it.
	 */
	private BigDecimal lowPrice = new BigDecimal(-1);
	private String medal;
	private int orderType;
	private int productSortId;
	private List<String> saleWays = new ArrayList<String>();
	private List<String> tags = new ArrayList<String>();
	private BigDecimal upperPrice = new BigDecimal(-1);
	private List<String> varieties = new ArrayList<String>();
	
	/**
	 * Blank input is ignored and a value already present is not added again, so adding "x" twice
	 * keeps a single "x", in order of first addition; the other three add methods follow the same
	 * rule.
	 */
	public void addLocality(String locality) {
		if (StringUtil.isBlank(locality)) {
			return;
		}
		if (!localities.contains(locality)) {
			localities.add(locality);
		}
	}

	public void addSaleWay(String saleWay) {
		if (StringUtil.isBlank(saleWay)) {
			return;
		}
		if (!saleWays.contains(saleWay)) {
			saleWays.add(saleWay);
		}
	}

	public void addTag(String tag) {
		if (StringUtil.isBlank(tag)) {
			return;
		}
		if (!tags.contains(tag)) {
			tags.add(tag);
		}
	}

	public void addVariety(String variety) {
		if (StringUtil.isBlank(variety)) {
			return;
		}
		if (!varieties.contains(variety)) {
			varieties.add(variety);
		}
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this query and its next
	 * toJSONObject result.
	 */
	public List<String> getLocalities() {
		return localities;
	}

	public BigDecimal getLowPrice() {
		return lowPrice;
	}

	public String getMedal() {
		return medal;
	}

	public int getOrderType() {
		return orderType;
	}

	public int getProductSortId() {
		return productSortId;
	}

	public List<String> getSaleWays() {
		return saleWays;
	}

	public List<String> getTags() {
		return tags;
	}

	public BigDecimal getUpperPrice() {
		return upperPrice;
	}

	public List<String> getVarieties() {
		return varieties;
	}

	/**
	 * Because the add methods never let duplicates in, removing a value takes it out of the list
	 * entirely.
	 */
	public void removeLocality(String locality) {
		if (StringUtil.isBlank(locality)) {
			return;
		}
		if (localities.contains(locality)) {
			localities.remove(locality);
		}
	}

	public void removeSaleWay(String saleWay) {
		if (StringUtil.isBlank(saleWay)) {
			return;
		}
		if (saleWays.contains(saleWay)) {
			saleWays.remove(saleWay);
		}
	}

	public void removeTag(String tag) {
		if (StringUtil.isBlank(tag)) {
			return;
		}
		if (tags.contains(tag)) {
			tags.remove(tag);
		}
	}

	public void removeVariety(String variety) {
		if (StringUtil.isBlank(variety)) {
			return;
		}
		if (varieties.contains(variety)) {
			varieties.remove(variety);
		}
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * The list setters store the given list itself; with a null list, the add and remove methods
	 * fail with NullPointerException.
	 */
	public void setLocalities(List<String> localities) {
		this.localities = localities;
	}

	public void setLowPrice(BigDecimal lowPrice) {
		this.lowPrice = lowPrice;
	}

	public void setMedal(String medal) {
		this.medal = medal;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public void setProductSortId(int productSortId) {
		this.productSortId = productSortId;
	}

	public void setSaleWays(List<String> saleWays) {
		this.saleWays = saleWays;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public void setUpperPrice(BigDecimal upperPrice) {
		this.upperPrice = upperPrice;
	}

	public void setVarieties(List<String> varieties) {
		this.varieties = varieties;
	}

	/**
	 * The price bounds go in as BigDecimal values and each list as a JSON array built by JsonUtil;
	 * with org.json, a null medal or filter leaves that key out instead of storing null.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("orderType", orderType);
		json.put("productSortId", productSortId);
		json.put("lowPrice", lowPrice);
		json.put("upperPrice", upperPrice);
		json.put("medal", medal);
		json.put("filter", filter);
		json.put("saleWays", JsonUtil.stringListToJsonArray(saleWays));
		json.put("localities", JsonUtil.stringListToJsonArray(localities));
		json.put("varieties", JsonUtil.stringListToJsonArray(varieties));
		json.put("tags", JsonUtil.stringListToJsonArray(tags));
		return json;
	}
}
