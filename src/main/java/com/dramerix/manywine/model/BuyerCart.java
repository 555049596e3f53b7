/*
 * Holds one line of a buyer's cart: it is built from a server JSON object and written back as a
 * smaller JSON object. The type field says whether the line is a single product or a discount
 * package. The matching nested ProductSimpleInfo or ProductPackage is filled only when the JSON
 * carries a non-null object for it. getMiniScale and getUnit work out the quantity step and the
 * display unit from the type, the sale way and that nested product info.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app购物车
 *
 */
public class BuyerCart implements Serializable {

	/**普通商品*/
	public final static int TYPE_PRODUCT = 0;
	/**优惠打包*/
	public final static int TYPE_PACKAGE = 1;

    private int id;
    private int buyerId;
    private int type;
    private int extraId;
    private int itemCount;
    private int status;
    private int isSelected;
    private int saleWay;
    /**
     * Compared against 1 by BuyerCartGroup to decide whether this line also goes into its
     * price-reduced or often-bought list.
     */
    private int isPriceReduced;
    private int isOftenBought;
    private ProductSimpleInfo productSimpleInfo;
    private ProductPackage productPackage;
    
    public BuyerCart() {
    
    }
    
    /**
     * Copies the id, buyer, type, extraId, count, status, selection and sale way. The
     * price-reduced and often-bought flags start at 0 and the nested product and package stay
     * null, so a product-type copy needs setProductSimpleInfo before getMiniScale reads it.
     */
    public BuyerCart(BuyerCart buyerCart) {
    	this.id = buyerCart.getId();
    	this.buyerId = buyerCart.getBuyerId();
    	this.type = buyerCart.getType();
    	this.extraId = buyerCart.getExtraId();
    	this.itemCount = buyerCart.getItemCount();
    	this.status = buyerCart.getStatus();
    	this.isSelected = buyerCart.getIsSelected();
		this.saleWay = buyerCart.saleWay;
    }
    
    public BuyerCart(JSONObject json) throws JSONException {
    	this.id = JsonUtil.getInt(json, "id");
    	this.buyerId = JsonUtil.getInt(json, "buyerId");
    	this.type = JsonUtil.getInt(json, "type");
    	this.extraId = JsonUtil.getInt(json, "extraId");
    	this.itemCount = JsonUtil.getInt(json, "itemCount");
    	this.status = JsonUtil.getInt(json, "status");
    	this.isSelected = JsonUtil.getInt(json, "isSelected");
		this.saleWay = JsonUtil.getInt(json, "saleWay");
		this.isPriceReduced = JsonUtil.getInt(json, "isPriceReduced");
		this.isOftenBought = JsonUtil.getInt(json, "isOftenBought");
		// Checking both has and isNull means a missing key and an explicit JSON null both leave
		// the field null, instead of getJSONObject throwing.
		if (json.has("productSimpleInfo") && !json.isNull("productSimpleInfo")) {
			this.productSimpleInfo = new ProductSimpleInfo(json.getJSONObject("productSimpleInfo"));
		}
		if (json.has("productPackage") && !json.isNull("productPackage")) {
			this.productPackage = new ProductPackage(json.getJSONObject("productPackage"));
		}
    }
    
	public int getBuyerId() {
		return buyerId;
	}

	public int getExtraId() {
		return extraId;
	}

	public int getId() {
		return id;
	}

	public int getIsOftenBought() {
		return isOftenBought;
	}

	public int getIsPriceReduced() {
		return isPriceReduced;
	}

	public int getIsSelected() {
		return isSelected;
	}

	public int getItemCount() {
		return itemCount;
	}
	
	/**
	 * Package lines always step by 1. Product lines step by 1 when sold as samples or when
	 * materiel is 1; otherwise they step by a whole box, e.g. 6 when bottlesPerBox is 6.
	 */
	public int getMiniScale() {  //步进(每次添加或减购买数量的基数）
		if (this.getType() == TYPE_PRODUCT) {  //非组合(打包）
			// The sale-way test is evaluated first, so a sample line never reads materiel; a
			// non-sample product line reads productSimpleInfo.
			if (this.getSaleWay() == SaleWay.SAMPLE_SALE || this.getProductSimpleInfo().getMateriel() == 1) {
				return 1;
			} else {
				return this.getProductSimpleInfo().getBottlesPerBox();
			}
		} else {
			return 1;  //组合是一份一份的买...
		}
	}

	public ProductPackage getProductPackage() {
		return productPackage;
	}

	public ProductSimpleInfo getProductSimpleInfo() {
		return productSimpleInfo;
	}
	
	public int getSaleWay() {
		return saleWay;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	/**
	 * Decided by saleWay rather than type. The package sale way always gives the set unit;
	 * otherwise the product's own unit is used, falling back to the bottle unit when no product
	 * info was loaded.
	 */
	public String getUnit() {
		if (this.saleWay == SaleWay.PACKAGE_SALE) {
			return "套";
		} else {
			if (this.getProductSimpleInfo() != null) {
				return this.getProductSimpleInfo().getUnit();
			} else {
				return "瓶";
			}
		}
	}

	public void setBuyerId(int buyerId) {
		this.buyerId = buyerId;
	}

	public void setExtraId(int extraId) {
		this.extraId = extraId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIsOftenBought(int isOftenBought) {
		this.isOftenBought = isOftenBought;
	}

	public void setIsPriceReduced(int isPriceReduced) {
		this.isPriceReduced = isPriceReduced;
	}

	public void setIsSelected(int isSelected) {
		this.isSelected = isSelected;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public void setProductPackage(ProductPackage productPackage) {
		this.productPackage = productPackage;
	}

	public void setProductSimpleInfo(ProductSimpleInfo productSimpleInfo) {
		this.productSimpleInfo = productSimpleInfo;
	}

	public void setSaleWay(int saleWay) {
		this.saleWay = saleWay;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Writes only id, itemCount, status, isSelected, saleWay, type and extraId. buyerId, the two
	 * flags and the nested objects are left out, so a BuyerCart parsed back from this JSON has
	 * them at their defaults.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", this.id);
		json.put("itemCount", this.itemCount);
		json.put("status", this.status);
		json.put("isSelected", this.isSelected);
		json.put("saleWay", this.saleWay);
		json.put("type", type);
		json.put("extraId", extraId);
		return json;
	}
	
}
