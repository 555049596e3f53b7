/*
 * Gathers the cart lines the server returns under one group type, with an optional promotion,
 * coupon ids, and the group's total and discount amounts. The constructor parses each line into a
 * BuyerCart. In the same pass it also adds the line to the price-reduced and often-bought lists
 * when the matching flag is 1, so those lists hold the very same objects as buyerCarts and a
 * change to a line shows in every list it is in. hasDownPriceCart and hasOftenBoughtCart read
 * those derived lists, which their setters can replace or set to null.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * app购物车
 * 
 *
 */
public class BuyerCartGroup {

	/**
	 * Values of groupType. getGroupTypeDesc turns each one into a label and maps anything else,
	 * including 0, to the empty string.
	 */
	public final static int GROUP_TYPE_ACTIVITY = 1;
	public final static int GROUP_TYPE_NORMAL_SALE_WAY = 2;
	public final static int GROUP_TYPE_SAMPLE_SALE_WAY = 3;
	public final static int GROUP_TYPE_PRE_SALE_WAY = 4;
	
	/**
	 * Starts empty, so a group without a buyerCarts key still returns a list that can be iterated.
	 */
	private List<BuyerCart> buyerCarts = new ArrayList<BuyerCart>();
	private int groupType;
	/**
	 * Public and also reachable through its getter and setter; stays null when the JSON has no
	 * activityInfo object.
	 */
	public BuyerCartActivityInfo activityInfo;
	/**
	 * Unlike the cart lists, this is null, not empty, when the JSON lacks couponIds.
	 */
	private List<Integer> couponIds;
	private BigDecimal totalAmount;
	private BigDecimal discountAmount;
	/**
	 * Never read from JSON; it stays null until setUpdateDt is called.
	 */
	private Date updateDt;
	public String couponPromotionInfo;

	//降价及常购的购物车项
	private List<BuyerCart> downPriceBuyerCarts = new ArrayList<BuyerCart>();
	private List<BuyerCart> oftenBoughtBuyerCarts = new ArrayList<BuyerCart>();

	public BuyerCartGroup(JSONObject json) throws JSONException {
		if (json.has("buyerCarts") && !json.isNull("buyerCarts")) {
			JSONArray buyerCartJsons = json.getJSONArray("buyerCarts");
			for (int i = 0, len = buyerCartJsons.length(); i < len; ++i) {
				BuyerCart bc = new BuyerCart(buyerCartJsons.getJSONObject(i));
				this.buyerCarts.add(bc);
				// A line whose flags are both 1 lands in both derived lists; any value other than
				// 1 keeps it out of that list.
				if (bc.getIsPriceReduced() == 1) {
					downPriceBuyerCarts.add(bc);
				}
				if (bc.getIsOftenBought() == 1) {
					oftenBoughtBuyerCarts.add(bc);
				}
			}
		}
		// Read after the lines, so a missing or odd groupType does not affect how the lines are
		// sorted.
		this.groupType = JsonUtil.getInt(json, "groupType");
		if (json.has("activityInfo") && !json.isNull("activityInfo")) {
			this.activityInfo = new BuyerCartActivityInfo(json.getJSONObject("activityInfo"));
		}
		if (json.has("couponIds") && !json.isNull("couponIds")) {
			JSONArray couponJsons = json.getJSONArray("couponIds");
			this.couponIds = new ArrayList<Integer>();
			for (int i = 0; i < couponJsons.length(); ++i) {
				this.couponIds.add(couponJsons.getInt(i));
			}
		}
		// Both amounts come straight from JsonUtil.getBigDecimal with no arithmetic here; the
		// group does not total its lines itself.
		this.totalAmount = JsonUtil.getBigDecimal(json, "totalAmount");
		this.discountAmount = JsonUtil.getBigDecimal(json, "discountAmount");
		this.couponPromotionInfo = JsonUtil.getString(json, "couponPromotionInfo");
	}

	public BuyerCartActivityInfo getActivityInfo() {
		return activityInfo;
	}

	public List<BuyerCart> getBuyerCarts() {
		return buyerCarts;
	}

	public List<Integer> getCouponIds() {
		return couponIds;
	}

	public BigDecimal getDiscountAmount() {
		return discountAmount;
	}
	
	public List<BuyerCart> getDownPriceBuyerCarts() {
		return downPriceBuyerCarts;
	}

	public int getGroupType() {
		return groupType;
	}
	
	public String getGroupTypeDesc() {
		if (this.groupType == GROUP_TYPE_ACTIVITY) {
			return "活动";
		} else if (this.groupType == GROUP_TYPE_NORMAL_SALE_WAY) {
			return "现货";
		} else if (this.groupType == GROUP_TYPE_SAMPLE_SALE_WAY) {
			return "样品";
		} else if (this.groupType == GROUP_TYPE_PRE_SALE_WAY) {
			return "预售";
		} else {
			return "";
		}
	}

	public List<BuyerCart> getOftenBoughtBuyerCarts() {
		return oftenBoughtBuyerCarts;
	}

	public BigDecimal getTotalAmount() {
		return totalAmount;
	}

	public Date getUpdateDt() {
		return updateDt;
	}
	
	/**
	 * The null check matters because setDownPriceBuyerCarts can store null; an empty list also
	 * gives false.
	 */
	public boolean hasDownPriceCart() {
		return (this.getDownPriceBuyerCarts() != null && this.getDownPriceBuyerCarts().size() > 0);
	}
	
	/**
	 * Same rule as hasDownPriceCart, applied to the often-bought list.
	 */
	public boolean hasOftenBoughtCart() {
		return (this.getOftenBoughtBuyerCarts() != null && this.getOftenBoughtBuyerCarts().size() > 0);
	}

	public void setActivityInfo(BuyerCartActivityInfo activityInfo) {
		this.activityInfo = activityInfo;
	}

	public void setBuyerCarts(List<BuyerCart> buyerCarts) {
		this.buyerCarts = buyerCarts;
	}

	public void setCouponIds(List<Integer> couponIds) {
		this.couponIds = couponIds;
	}

	public void setDiscountAmount(BigDecimal discountAmount) {
		this.discountAmount = discountAmount;
	}

	public void setDownPriceBuyerCarts(List<BuyerCart> downPriceBuyerCarts) {
		this.downPriceBuyerCarts = downPriceBuyerCarts;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public void setOftenBoughtBuyerCarts(
			List<BuyerCart> oftenBoughtBuyerCarts) {
		this.oftenBoughtBuyerCarts = oftenBoughtBuyerCarts;
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	public void setUpdateDt(Date updateDt) {
		this.updateDt = updateDt;
	}
	
}
