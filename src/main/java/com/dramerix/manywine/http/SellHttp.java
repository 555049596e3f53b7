/*
 * Wraps the server's sell and order endpoints as HTTP calls. Each method starts from
 * NetworkUtil.createRequestJson, adds its own parameters, posts to ApiConfig.BASE_URL plus an
 * endpoint name (or to signUrl), and parses the reply with NetworkUtil.parseResult. Blocking
 * methods either return the parsed ReqResult or copy its code and message into a ReqResult the
 * caller passes in. They build model objects from its data only when code is "0" and data is not
 * blank. If a caught exception occurs while parsing, code becomes "1" and message "Return is
 * null". Two methods pass a handler to HttpHelper.postAsync and parse nothing themselves.
 */
package com.dramerix.manywine.http;

import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.util.HttpHelper;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.model.BuyerDeliveryAddress;
import com.dramerix.manywine.model.FreeFreightInfo;
import com.dramerix.manywine.model.LogisticsInfo;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.Sell;
import com.dramerix.manywine.model.SellGenerater;
import com.dramerix.manywine.model.SellItem;
import com.dramerix.manywine.model.SellItemProduct;
import com.dramerix.manywine.model.SellStatic;
import com.dramerix.manywine.model.SignOrder;
import com.dramerix.manywine.model.StorageOut;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields; the only shared state is the static singleton and the static sign URL.
 */
public class SellHttp
{
    /**
     * Set on the first getInstance call and then reused.
     */
    private static SellHttp instance;
    
    /**
     * Creates the instance lazily with a plain null check and no locking, then returns the same
     * object on every later call.
     */
    public static SellHttp getInstance()
    {
        if (instance == null)
        {
            instance = new SellHttp();
        }
        return instance;
    }
    
    /**
     * Computed once when the class loads. Unlike the other endpoints it sits under "alipay/".
     */
    private static final String signUrl = ApiConfig.BASE_URL + "alipay/sign";
    
    /**
     * Returns the server's ReqResult as parsed. It is a blocking call: postJson hands back the
     * response body as a String.
     */
    public ReqResult applyPayOffline(int sellId)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        // A JSONException from put is swallowed here, and the request is still sent.
        try
        {
            params.put("sellId", sellId);
        }
        catch (JSONException e)
        {
        }
        // Returned only when parseResult throws; on success it is replaced by the parsed object.
        ReqResult result = new ReqResult();
        String response = HttpHelper.postJson(ApiConfig.BASE_URL
                + "applyPayOffline", params.toString());
        try
        {
            result = NetworkUtil.parseResult(response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // "1" is the failure code that every method in this class writes when an exception is
            // caught.
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }
    
    /**
     * Same request and parse pattern as applyPayOffline, posted to the "cancel" endpoint.
     */
    public ReqResult cancelSell(int sellId)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        try
        {
            params.put("sellId", sellId);
        }
        catch (JSONException e)
        {
        }
        ReqResult result = new ReqResult();
        String response = HttpHelper.postJson(ApiConfig.BASE_URL + "cancel",
                params.toString());
        try
        {
            result = NetworkUtil.parseResult(response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }
    
    /**
     * Reports its outcome only through the caller's result, which must be non-null because both
     * the success and the failure path write to it. buyerDeliveryAddress must also be non-null;
     * otherwise the NullPointerException is not caught by the JSONException handler.
     */
    public void checkAgentStatus(BuyerDeliveryAddress buyerDeliveryAddress,
            List<SellItem> sellItems, ReqResult result)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        try
        {
            params.put("buyerDeliveryAddress",
                    buyerDeliveryAddress.toModifyJSONObject());
            JSONArray sellItemArray = new JSONArray();
            // A null sellItems list still sends the "sellItems" key, as an empty array.
            if (sellItems != null)
            {
                for (SellItem sellItem : sellItems)
                {
                    sellItemArray.put(sellItem.toJSONObject());
                }
            }
            params.put("sellItems", sellItemArray);
        }
        catch (JSONException e)
        {
        }
        String response = HttpHelper.postJson(ApiConfig.BASE_URL
                + "checkAgentStatus", params.toString());
        try
        {
            // The parsed ReqResult is not handed back; only its code and message are copied into
            // the caller's result, and its data is ignored.
            ReqResult reqResult = NetworkUtil.parseResult(response);
            result.code = reqResult.code;
            result.message = reqResult.message;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }
    
    /**
     * Sends only the base request fields. Delivery of the outcome, typed as FreeFreightInfo, is
     * left to HttpHelper.postAsync and the handler.
     */
    public void checkFreeFreight(OnResultHandler<FreeFreightInfo> handler)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        
        HttpHelper.postAsync(ApiConfig.BASE_URL + "checkFreeFreight",
                params.toString(), handler);
    }
    
    /**
     * Returns null unless the server answers code "0" with non-blank data. For example, a reply
     * with code "2" yields null, and result holds "2" and the server's message.
     */
    public Sell createSell(Sell sell, ReqResult result)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        try
        {
            params.put("sell", sell.toCreateJSONObject());
        }
        catch (JSONException e)
        {
        }
        String response = HttpHelper.postJson(ApiConfig.BASE_URL + "create",
                params.toString());
        
        try
        {
            ReqResult reqResult = NetworkUtil.parseResult(response);
            
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            
            // If new Sell throws even though the server said "0", the catch below overwrites
            // result.code with "1" and null is returned.
            if ("0".equals(result.code) && !StringUtil.isBlank(data))
            {
                JSONObject object = new JSONObject(data);
                return new Sell(object);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return null;
    }
    
    /**
     * Same flow as createSell, posted to "generate".
     */
    public Sell generateSell(SellGenerater sellGenerater, ReqResult result)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        try
        {
            params.put("sellGenerater", sellGenerater.toJSONObject());
        }
        catch (Exception e)
        {
        }
        String response = HttpHelper.postJson(ApiConfig.BASE_URL + "generate",
                params.toString());
        
        try
        {
            ReqResult reqResult = NetworkUtil.parseResult(response);
            
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            
            if ("0".equals(result.code) && !StringUtil.isBlank(data))
            {
                JSONObject object = new JSONObject(data);
                return new Sell(object);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return null;
    }
    
    /**
     * totalFee is put into the request as a BigDecimal. The handler is typed for a list of
     * LogisticsInfo, and any parsing happens outside this method.
     */
    public void getDeliveryConfig(BigDecimal totalFee,
            OnResultHandler<List<LogisticsInfo>> handler)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        try
        {
            params.put("totalFee", totalFee);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        HttpHelper.postAsync(ApiConfig.BASE_URL + "deliveryConfig",
                params.toString(), handler);
    }
    
    /**
     * Same pattern as applyPayOffline, posted to "confirmReceived".
     */
    public ReqResult confirmReceived(int sellId)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        try
        {
            params.put("sellId", sellId);
        }
        catch (JSONException e)
        {
        }
        ReqResult result = new ReqResult();
        String response = HttpHelper.postJson(ApiConfig.BASE_URL
                + "confirmReceived", params.toString());
        try
        {
            result = NetworkUtil.parseResult(response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }
    
    /**
     * Same pattern as createSell. The server's data for "detail" is parsed into a single Sell.
     */
    public Sell getSellDetail(int sellId, ReqResult result)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        try
        {
            params.put("sellId", sellId);
        }
        catch (JSONException e)
        {
        }
        String response = HttpHelper.postJson(ApiConfig.BASE_URL + "detail",
                params.toString());
        
        try
        {
            ReqResult reqResult = NetworkUtil.parseResult(response);
            
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            
            if ("0".equals(result.code) && !StringUtil.isBlank(data))
            {
                JSONObject object = new JSONObject(data);
                return new Sell(object);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return null;
    }
    
    /**
     * Never returns null. The list is empty when the code is not "0", when data is blank, or when
     * the response cannot be parsed.
     */
    public List<SellItemProduct> getSellItemProducts(int sellId,
            ReqResult result)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        try
        {
            params.put("sellId", sellId);
        }
        catch (JSONException e)
        {
        }
        String response = HttpHelper.postJson(ApiConfig.BASE_URL
                + "sellItemProducts", params.toString());
        List<SellItemProduct> sellItemProducts = new ArrayList<SellItemProduct>();
        try
        {
            ReqResult reqResult = NetworkUtil.parseResult(response);
            
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            
            if ("0".equals(result.code) && !StringUtil.isBlank(data))
            {
                // Elements are converted in order. If the third of three elements fails, the list
                // still holds the first two, and result.code is set to "1".
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++)
                {
                    SellItemProduct buy = new SellItemProduct(array.getJSONObject(i));
                    sellItemProducts.add(buy);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return sellItemProducts;
    }
    
    /**
     * Same list-building pattern as getSellItemProducts. Each element of data becomes a
     * StorageOut.
     */
    public List<StorageOut> getStorageOutList(int sellId, ReqResult result)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        try
        {
            params.put("sellId", sellId);
        }
        catch (JSONException e)
        {
        }
        String response = HttpHelper.postJson(ApiConfig.BASE_URL
                + "storageOutList", params.toString());
        List<StorageOut> list = new ArrayList<StorageOut>();
        try
        {
            ReqResult reqResult = NetworkUtil.parseResult(response);
            
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            
            if ("0".equals(result.code) && !StringUtil.isBlank(data))
            {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++)
                {
                    list.add(new StorageOut(array.getJSONObject(i)));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return list;
    }
    
    /**
     * Sends no parameters beyond the base request. Otherwise it follows the list pattern,
     * returning an empty list on failure.
     */
    public List<SellStatic> getSellStatics(ReqResult result)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        
        String response = HttpHelper.postJson(ApiConfig.BASE_URL + "static",
                params.toString());
        List<SellStatic> sellStatics = new ArrayList<SellStatic>();
        try
        {
            ReqResult reqResult = NetworkUtil.parseResult(response);
            
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            
            if ("0".equals(result.code) && !StringUtil.isBlank(data))
            {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++)
                {
                    SellStatic sellStatic = new SellStatic(array.getJSONObject(i));
                    sellStatics.add(sellStatic);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return sellStatics;
    }
    
    /**
     * Same pattern as applyPayOffline, posted to "pay".
     */
    public ReqResult pay(int sellId)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        try
        {
            params.put("sellId", sellId);
        }
        catch (JSONException e)
        {
        }
        ReqResult result = new ReqResult();
        String response = HttpHelper.postJson(ApiConfig.BASE_URL + "pay",
                params.toString());
        try
        {
            result = NetworkUtil.parseResult(response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }
    
    /**
     * Returns 0 both on failure and when the server's freight is 0, so callers must check
     * result.code to tell them apart.
     */
    public int orderFreight(int deliveryType,
            BuyerDeliveryAddress buyerDeliveryAddress,
            List<SellItem> sellItems, ReqResult result)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        try
        {
            // deliveryType is sent as given; this method does not check its range.
            params.put("deliveryType", deliveryType);
            params.put("buyerDeliveryAddress",
                    buyerDeliveryAddress.toModifyJSONObject());
            JSONArray sellItemArray = new JSONArray();
            if (sellItems != null)
            {
                for (SellItem sellItem : sellItems)
                {
                    sellItemArray.put(sellItem.toJSONObject());
                }
            }
            params.put("sellItems", sellItemArray);
        }
        catch (JSONException e)
        {
        }
        String response = HttpHelper.postJson(ApiConfig.BASE_URL
                + "orderFreight", params.toString());
        try
        {
            ReqResult reqResult = NetworkUtil.parseResult(response);
            
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            
            if ("0".equals(result.code) && !StringUtil.isBlank(data))
            {
                // data must be a plain integer string. "12" returns 12, while "12.5" throws
                // NumberFormatException, which the catch turns into code "1" and a return of 0.
                return Integer.valueOf(data);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return 0;
    }
    
    /**
     * Sends both ids. Same pattern as applyPayOffline, posted to "downloadInfoSuccess".
     */
    public ReqResult reportDownloadSuccess(int sellId, int productId)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        try
        {
            params.put("sellId", sellId);
            params.put("productId", productId);
        }
        catch (JSONException e)
        {
        }
        ReqResult result = new ReqResult();
        String response = HttpHelper.postJson(ApiConfig.BASE_URL
                + "downloadInfoSuccess", params.toString());
        try
        {
            result = NetworkUtil.parseResult(response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }
    
    /**
     * original is sent as the "original" field to signUrl. A SignOrder is built from data only
     * when it is non-blank and the code is "0".
     */
    public SignOrder signOrder(String original, ReqResult reqResult)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        // A null reqResult is replaced by a local one. The caller then learns the outcome only
        // from whether the return is null.
        if (reqResult == null)
        {
            reqResult = new ReqResult();
        }
        try
        {
            params.put("original", original);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        String content = params.toString();
        String response = HttpHelper.postJson(signUrl, content);
        
        try
        {
            ReqResult reqResult_ = NetworkUtil.parseResult(response);
            reqResult.code = reqResult_.code;
            reqResult.message = reqResult_.message;
            
            String _data = reqResult_.data;
            // Both conditions must hold. The blank check comes first, but either order gives the
            // same result.
            if (!StringUtil.isBlank(_data) && "0".equals(reqResult.code))
            {
                SignOrder signOrder = new SignOrder(new JSONObject(_data));
                return signOrder;
            }
        }
        catch (JSONException e)
        {
            LogUtil.logError("SellHttp", "signOrder: " + e.toString());
            reqResult.code = "1";
            reqResult.message = "Return is null";
        }
        
        return null;
    }
    
    /**
     * offset and limit are passed through unchanged for paging, together with appSellStatus as the
     * status filter.
     */
    public List<Sell> listSells(int appSellStatus, int offset, int limit,
            ReqResult result)
    {
        JSONObject params = NetworkUtil.createRequestJson();
        try
        {
            // These three puts share one try block, so a failure on one skips the ones after it.
            params.put("appSellStatus", appSellStatus);
            params.put("limit", limit);
            params.put("offset", offset);
        }
        catch (JSONException e)
        {
        }
        String response = HttpHelper.postJson(ApiConfig.BASE_URL + "list",
                params.toString());
        List<Sell> confirmOrders = new ArrayList<Sell>();
        try
        {
            ReqResult reqResult = NetworkUtil.parseResult(response);
            
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            
            // Each array element becomes one Sell. An element that fails to convert stops the
            // loop; the sells added before it stay in the returned list, and the code becomes "1".
            if ("0".equals(result.code) && !StringUtil.isBlank(data))
            {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++)
                {
                    Sell sell = new Sell(array.getJSONObject(i));
                    confirmOrders.add(sell);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return confirmOrders;
    }
}
