/*
 * A price bracket shown as a selectable option; it can be built empty, from two bounds or from
 * JSON, and it renders its label through getValue.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.widget.home.Selectable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPriceRange extends Selectable {
	private int id;
	private int lowPrice;
	private int upperPrice;
	
	public ProductPriceRange() {

	}
	public ProductPriceRange(int lowPrice, int upperPrice) {
		this.lowPrice = lowPrice;
		this.upperPrice = upperPrice;
	}

	public ProductPriceRange(JSONObject json) throws JSONException {
		id = JsonUtil.getInt(json, "id");
		lowPrice = JsonUtil.getInt(json, "lowPrice");
		upperPrice = JsonUtil.getInt(json, "upperPrice");
	}

	public String getDesc() {
		// An upperPrice of -1 marks an open top: 500 and -1 give "500元以上", and 100 and 300 give
		// "100-300元".
		return upperPrice == -1 ? lowPrice + "元以上" : lowPrice + "-" + upperPrice
				+ "元";
	}

	public int getId() {
		return id;
	}

	public int getLowPrice() {
		return lowPrice;
	}

	public int getUpperPrice() {
		return upperPrice;
	}
	
	@Override
	public String getValue() {
		// Any id of 0 shows "不限"; the two-int constructor leaves id at 0, so such ranges show that
		// label until setId is called.
		if (id == 0) {
			return "不限";
		} else {
			return getDesc();
		}
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLowPrice(int lowPrice) {
		this.lowPrice = lowPrice;
	}

	public void setUpperPrice(int upperPrice) {
		this.upperPrice = upperPrice;
	}
}
