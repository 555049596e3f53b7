/*
 * Turns one JSON object of product filter options into lists for a filter screen. The constructor
 * fills all seven lists: sort options and price ranges become model objects, and the five string
 * lists are read by one shared helper. A missing or JSON-null key leaves its list empty rather
 * than null. The plain getters return the stored lists themselves, so callers' changes show up
 * here. Each *List method wraps every string in a new Selectable and builds a fresh list on each
 * call.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.widget.home.Selectable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductConditionList {
	/**
	 * Created here, while the price ranges are created in the constructor; either way both lists
	 * are non-null once construction ends.
	 */
	private List<ProductSort> productSorts = new ArrayList<ProductSort>();
	private List<ProductPriceRange> productPriceRanges;
	private List<String> medals;
	private List<String> saleWays;
	private List<String> localities;
	private List<String> varieties;
	private List<String> tags;
	
	public ProductConditionList(JSONObject json) throws JSONException {
		// Both checks are needed, since a present but null value would make getJSONArray throw; a
		// value that is not an array still throws, and that JSONException escapes the constructor.
		if (json.has("productSorts") && !json.isNull("productSorts")) {
			JSONArray productSortJSONArray = json.getJSONArray("productSorts");
			int length = productSortJSONArray.length();
			for (int i = 0; i < length; i++) {
				// Every element must be a JSON object, or getJSONObject throws and the whole
				// construction fails.
				productSorts.add(new ProductSort(productSortJSONArray.getJSONObject(i)));
			}
		}
		
		productPriceRanges = new ArrayList<ProductPriceRange>();
		if (json.has("productPriceRanges") && !json.isNull("productPriceRanges")) {
			JSONArray productPriceRangeJSONArray = json.getJSONArray("productPriceRanges");
			int length = productPriceRangeJSONArray.length();
			for (int i = 0; i < length; i++) {
				productPriceRanges.add(new ProductPriceRange(productPriceRangeJSONArray.getJSONObject(i)));
			}
		}
		
		medals = getStringArrayForJSONArray(json, "medals");
		saleWays = getStringArrayForJSONArray(json, "saleWays");
		localities = getStringArrayForJSONArray(json, "localities");
		varieties = getStringArrayForJSONArray(json, "varieties");
		tags = getStringArrayForJSONArray(json, "tags");
	}
	
	/**
	 * Shared by the five string lists, for example {"tags":["red","dry"]} yields ["red","dry"],
	 * while {"tags":null} or no "tags" key yields an empty list.
	 */
	private List<String> getStringArrayForJSONArray(JSONObject json, String key) throws JSONException {
		List<String> strings = new ArrayList<String>();
		if (json.has(key) && !json.isNull(key)) {
			JSONArray stringJSONArray = json.getJSONArray(key);
			int length = stringJSONArray.length();
			for (int i = 0; i < length; i++) {
				strings.add(stringJSONArray.getString(i));
			}
		}
		return strings;
	}

	/**
	 * The null check matters only after setTags(null), because the constructor never stores null;
	 * in that case the result is an empty list.
	 */
	public List<Selectable> getTagsList() {
		List<Selectable> tagsList = new ArrayList<Selectable>();
		if (this.tags != null) {
			for (String tag : tags) {
				tagsList.add(new Selectable(tag));
			}
		}
		return tagsList;
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes what getLocalitiesList produces
	 * later.
	 */
	public List<String> getLocalities() {
		return localities;
	}

	public List<Selectable> getLocalitiesList() {
		List<Selectable> localityList = new ArrayList<Selectable>();
		if (this.localities != null) {
			for (String locality : localities) {
				localityList.add(new Selectable(locality));
			}
		}
		return localityList;
	}

	public List<String> getMedals() {
		return medals;
	}

	public List<Selectable> getMedalsList() {
		List<Selectable> medalList = new ArrayList<Selectable>();
		if (this.medals != null) {
			for (String medal : medals) {
				medalList.add(new Selectable(medal));
			}
		}
		return medalList;
	}

	public List<ProductPriceRange> getProductPriceRanges() {
		return productPriceRanges;
	}

	public List<ProductSort> getProductSorts() {
		return productSorts;
	}

	public List<String> getSaleWays() {
		return saleWays;
	}

	public List<Selectable> getSaleWaysList() {
		List<Selectable> saleWayList = new ArrayList<Selectable>();
		if (this.saleWays != null) {
			for (String saleWay : saleWays) {
				saleWayList.add(new Selectable(saleWay));
			}
		}
		return saleWayList;
	}

	public List<String> getTags() {
		return tags;
	}

	public List<String> getVarieties() {
		return varieties;
	}

	public List<Selectable> getVarietiesList() {
		List<Selectable> varietyList = new ArrayList<Selectable>();
		if (this.varieties != null) {
			for (String variety : varieties) {
				varietyList.add(new Selectable(variety));
			}
		}
		return varietyList;
	}

	/**
	 * Stores the given reference as is; passing null is tolerated by getLocalitiesList but not by
	 * callers iterating getLocalities.
	 */
	public void setLocalities(List<String> localities) {
		this.localities = localities;
	}

	public void setMedals(List<String> medals) {
		this.medals = medals;
	}

	public void setProductPriceRanges(List<ProductPriceRange> productPriceRanges) {
		this.productPriceRanges = productPriceRanges;
	}

	public void setProductSorts(List<ProductSort> productSorts) {
		this.productSorts = productSorts;
	}

	public void setSaleWays(List<String> saleWays) {
		this.saleWays = saleWays;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public void setVarieties(List<String> varieties) {
		this.varieties = varieties;
	}
}
