/*
 * Holds the inputs for turning cart entries into an order: cart ids, receiver details, delivery
 * choice and note, freight, score spent with its discount, and a coupon instance. Callers fill it
 * through setters, then toJSONObject serializes it with keys matching the field names. No setter
 * checks or derives another field.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @doc 根据购物车生成订单对象
 * 
 */
public class SellGenerater {

	/**
	 * Primitive, so an unset coupon stays 0 and is still sent as 0.
	 */
	private int activityCouponInstanceId;
	private List<Integer> buyerCartIds;
	/**
	 * Kept apart from scoreDiscount; neither value is computed from the other here.
	 */
	private long costScore;
	private String deliveryNote;
	private int deliveryType;
	private BigDecimal freight;
	private String receiverAddress;
	private String receiverName;
	private String receiverPhone;
	private BigDecimal scoreDiscount;

	public int getActivityCouponInstanceId() {
		return activityCouponInstanceId;
	}

	public List<Integer> getBuyerCartIds() {
		return buyerCartIds;
	}

	public long getCostScore() {
		return costScore;
	}

	public String getDeliveryNote() {
		return deliveryNote;
	}

	public int getDeliveryType() {
		return deliveryType;
	}

	public BigDecimal getFreight() {
		return freight;
	}

	public String getReceiverAddress() {
		return receiverAddress;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public String getReceiverPhone() {
		return receiverPhone;
	}

	public BigDecimal getScoreDiscount() {
		return scoreDiscount;
	}

	public void setActivityCouponInstanceId(int activityCouponInstanceId) {
		this.activityCouponInstanceId = activityCouponInstanceId;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list show up in the next
	 * toJSONObject call.
	 */
	public void setBuyerCartIds(List<Integer> buyerCartIds) {
		this.buyerCartIds = buyerCartIds;
	}

	public void setCostScore(long costScore) {
		this.costScore = costScore;
	}

	public void setDeliveryNote(String deliveryNote) {
		this.deliveryNote = deliveryNote;
	}

	public void setDeliveryType(int deliveryType) {
		this.deliveryType = deliveryType;
	}

	public void setFreight(BigDecimal freight) {
		this.freight = freight;
	}

	public void setReceiverAddress(String receiverAddress) {
		this.receiverAddress = receiverAddress;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public void setReceiverPhone(String receiverPhone) {
		this.receiverPhone = receiverPhone;
	}

	public void setScoreDiscount(BigDecimal scoreDiscount) {
		this.scoreDiscount = scoreDiscount;
	}

	/**
	 * The four primitive fields are always written. For the String and BigDecimal fields,
	 * org.json's put with a null value removes the key rather than storing null, so any left unset
	 * are absent from the result.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject res = new JSONObject();
		res.put("buyerCartIds", JsonUtil.toJsonArray(buyerCartIds));
		res.put("receiverPhone", receiverPhone);
		res.put("receiverName", receiverName);
		res.put("receiverAddress", receiverAddress);
		res.put("freight", freight);
		res.put("deliveryType", deliveryType);
		res.put("deliveryNote", deliveryNote);
		res.put("costScore", costScore);
		res.put("scoreDiscount", scoreDiscount);
		res.put("activityCouponInstanceId", activityCouponInstanceId);
		return res;
	}
}
