/*
 * Holds the snapshot of one product inside a sale line: its identity, names, prices, packing
 * details and, for electronic items, a download path and remaining download count. One constructor
 * takes a ProductSimpleInfo and a sale way when a line is first built from a cart; the other
 * restores every field from JSON. toJSONObject writes back most of those fields but not filePath
 * or leftDownloadCount, so those two are lost if an object is serialized and parsed again.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.StringUtil;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SellItem keeps these in its product list and, when it serializes itself, sets each one's
 * itemCount before calling toJSONObject here.
 */
public class SellItemProduct implements Serializable {
	private int id;
	private int sellItemId;						// 子项ID
	private int sellId;							// 销售单ID
	private int productId;						// 商品ID
	private int productCount;					// 商品数量
	private String productName;					// 商品名称
	private String productEnglishName;			// 商品英文名称
	private String mediaContent;				// 商品实体类型
	private int status;							// 状态
	private BigDecimal salePrice;				// 销售价格
	private BigDecimal originPrice;				// 原价
	private String thumbnail;					// 商品图片
	private String unit;						// 商品单位
	private int weight;							// 商品重量
	private int bottlesPerBox;					// 每箱含数
	private String filePath;					// 获取电子文件的下载路径
	private int leftDownloadCount;				// 商品电子文件剩余下载次数
	/**
	 * The product constructor leaves this at 0; it only takes the parent line's count when
	 * SellItem.toJSONObject sets it, or when it is read from JSON.
	 */
	private int itemCount;						// 冗余字段
	
	/**
	 * Sale price depends on saleWay through the product's price-by-sale-type lookup while
	 * originPrice is copied unchanged, so the two can differ. Id, sellItemId, sellId, status,
	 * filePath and leftDownloadCount stay at 0 or null here; only the JSON constructor or the
	 * setters fill them.
	 */
	public SellItemProduct(ProductSimpleInfo product, int saleWay, int productCount) {
		this.productId = product.getProductId();
		this.productCount = productCount;
		this.productName = product.getProductName();
		this.productEnglishName = product.getProductEnName();
		this.mediaContent = product.getMediaContent();
		this.thumbnail = product.getThumbnail();
		this.salePrice = product.getPriceBySaleType(saleWay);
		this.originPrice = product.getOriginPrice();
		this.unit = product.getUnit();
		this.bottlesPerBox = product.getBottlesPerBox();
		this.weight = product.getWeight();
	}
	
	/**
	 * Reads the same keys that toJSONObject writes, plus filePath and leftDownloadCount, which
	 * toJSONObject never writes.
	 */
	public SellItemProduct(JSONObject jsonObject) throws JSONException {
		this.id = JsonUtil.getInt(jsonObject, "id");
		this.sellItemId = JsonUtil.getInt(jsonObject, "sellItemId");
		this.sellId = JsonUtil.getInt(jsonObject, "sellId");
		this.productId = JsonUtil.getInt(jsonObject, "productId");
		this.productCount = JsonUtil.getInt(jsonObject, "productCount");
		this.status = JsonUtil.getInt(jsonObject, "status");
		this.productName = JsonUtil.getString(jsonObject, "productName");
		this.productEnglishName = JsonUtil.getString(jsonObject, "productEnglishName");
		this.mediaContent = JsonUtil.getString(jsonObject, "mediaContent");
		this.thumbnail = JsonUtil.getString(jsonObject, "thumbnail");
		this.unit = JsonUtil.getString(jsonObject, "unit");
		this.bottlesPerBox = JsonUtil.getInt(jsonObject, "bottlesPerBox");
		this.weight = JsonUtil.getInt(jsonObject, "weight");
		this.salePrice = JsonUtil.getBigDecimal(jsonObject, "salePrice");
		this.originPrice = JsonUtil.getBigDecimal(jsonObject, "originPrice");
		this.filePath = JsonUtil.getString(jsonObject, "filePath");
		this.leftDownloadCount = JsonUtil.getInt(jsonObject, "leftDownloadCount");
		this.itemCount = JsonUtil.getInt(jsonObject, "itemCount");
	}

	public int getBottlesPerBox() {
		return bottlesPerBox;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getId() {
		return id;
	}

	public int getItemCount() {
		return itemCount;
	}

	public int getLeftDownloadCount() {
		return leftDownloadCount;
	}

	public String getMediaContent() {
		return mediaContent;
	}

	public BigDecimal getOriginPrice() {
		return originPrice;
	}

	public int getProductCount() {
		return productCount;
	}

	public String getProductEnglishName() {
		return productEnglishName;
	}

	public int getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public BigDecimal getSalePrice() {
		return salePrice;
	}

	public int getSellId() {
		return sellId;
	}

	public int getSellItemId() {
		return sellItemId;
	}

	public int getStatus() {
		return status;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getUnit() {
		// When StringUtil.isBlank reports the unit as blank this getter returns 瓶, but the field
		// itself keeps its blank value, and toJSONObject writes the raw field, so that default
		// never appears in the JSON output.
		if (StringUtil.isBlank(this.unit)) {
			return "瓶";
		} else {
			return this.unit;
		}
	}

	public int getWeight() {
		return weight;
	}

	public void setBottlesPerBox(int bottlesPerBox) {
		this.bottlesPerBox = bottlesPerBox;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public void setLeftDownloadCount(int leftDownloadCount) {
		this.leftDownloadCount = leftDownloadCount;
	}

	public void setMediaContent(String mediaContent) {
		this.mediaContent = mediaContent;
	}

	public void setOriginPrice(BigDecimal originPrice) {
		this.originPrice = originPrice;
	}

	public void setProductCount(int productCount) {
		this.productCount = productCount;
	}

	public void setProductEnglishName(String productEnglishName) {
		this.productEnglishName = productEnglishName;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setSalePrice(BigDecimal salePrice) {
		this.salePrice = salePrice;
	}

	public void setSellId(int sellId) {
		this.sellId = sellId;
	}

	public void setSellItemId(int sellItemId) {
		this.sellItemId = sellItemId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Key names match the JSON constructor so the output parses back; org.json drops a key whose
	 * value is null, so an unset unit, name or price is omitted rather than sent as null.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", this.id);
		jsonObject.put("sellId", this.sellId);
		jsonObject.put("sellItemId", this.sellItemId);
		jsonObject.put("productId", this.productId);
		jsonObject.put("productCount", this.productCount);
		jsonObject.put("productName", this.productName);
		jsonObject.put("productEnglishName", this.productEnglishName);
		jsonObject.put("thumbnail", this.thumbnail);
		jsonObject.put("mediaContent", this.mediaContent);
		jsonObject.put("status", this.status);
		jsonObject.put("salePrice", this.salePrice);
		jsonObject.put("originPrice", this.originPrice);
		jsonObject.put("unit", this.unit);
		jsonObject.put("weight", this.weight);
		jsonObject.put("bottlesPerBox", this.bottlesPerBox);
		jsonObject.put("itemCount", this.itemCount);
		return jsonObject;
	}
}
