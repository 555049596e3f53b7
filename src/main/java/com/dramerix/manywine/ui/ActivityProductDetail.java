/*
 * Shows one product's detail page. onCreate checks the login and the product id from the intent,
 * then loadProduct fetches the product, its packages and an experience exchange rate on the shared
 * executor and posts the results to detailHandler, which binds them on the main thread. The
 * selected sale way in saleWayType drives the price, stock, minimum quantity and the quantity
 * stepper. The quantity itself is kept only as the text of tvProductNum and is read back by
 * parseQuantity. Favourite toggling, adding to cart and restock reminders also run on the executor
 * and report back through numbered handler messages.
 */
package com.dramerix.manywine.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.BuyerCartApi;
import com.dramerix.manywine.http.MallApi;
import com.dramerix.manywine.http.ProductApi;
import com.dramerix.manywine.model.BuyerCart;
import com.dramerix.manywine.model.BuyerCartActivityInfo;
import com.dramerix.manywine.model.Config;
import com.dramerix.manywine.model.CouponInfo;
import com.dramerix.manywine.model.Product;
import com.dramerix.manywine.model.ProductDetail;
import com.dramerix.manywine.model.ProductMedia;
import com.dramerix.manywine.model.ProductPackage;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.SaleWay;
import com.dramerix.manywine.ui.image.ActivityLargeImageShow;
import com.dramerix.manywine.util.CountryFlagHelper;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildGridView;
import com.dramerix.manywine.widget.ChildListView;
import com.dramerix.manywine.widget.HorizontalListView;
import com.dramerix.manywine.widget.ItemSaleWayView;
import com.dramerix.manywine.widget.PackageAdapter;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityProductDetail extends BaseActivity implements OnClickListener{

	/**
	 * Handles background results on the main thread by message code: 1 is the product load with
	 * its ReqResult in obj, 2 binds packages, 3 refreshes the detail media, 4 sets the favourite
	 * state from arg1 (0 means not favourited), 5 confirms a cart add, 6 redraws the sale-way
	 * items, and 7 shows the extra promotion tip.
	 */
	private Handler detailHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				ReqResult ret = (ReqResult) msg.obj;
				// Code "0" means the request succeeded, but the product is shown only when it is
				// non-null and has status 9. Any other status, or a null product, opens the
				// non-cancelable off-shelf dialog, which closes the page.
				if ("0".equals(ret.code)) {
					if (product == null || product.getProductStatus() != 9) {
						//商品已经下架
						showOffShelfDialog();
						return;
					}
					bindProductData();
					//绑定优惠券等信息
					bindActivityInfo();
					// The content becomes visible only after binding succeeds, so an off-shelf or
					// failed load never shows a half-filled page.
					scrollView.setVisibility(View.VISIBLE);
				} else if ("10010".equals(ret.code)) {
					NetworkUtil.createDialogBuilder(ActivityProductDetail.this)
					.setMessage("您的等级暂时不能查看该商品，可联系客服咨询详细信息")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setCancelable(false)
					.show();
				}else{
					sendToast(ret.message);
				}
			} else if(msg.what ==2){
				bindPackages();
			} else if(msg.what ==3){
				detailAdapter.setDetails(product.getDetailList());
			} else if(msg.what ==4){
				if(msg.arg1==0){
					favouriteImg.setSelected(false);
					tvFavourite.setText("收藏");
				}else{
					favouriteImg.setSelected(true);
					tvFavourite.setText("取消收藏");
				}
			} else if(msg.what ==5){
				Toast.makeText(ActivityProductDetail.this, "加入购物车成功", Toast.LENGTH_SHORT).show();
			} else if (msg.what == 6) {
				saleWayAdapter.notifyDataSetChanged();
			} else if (msg.what == 7) {
				bindMorePromotion();
			}
		}
	};
	
	/**
	 * Reads the quantity from the displayed text, so the cart and price code always use what the
	 * user sees.
	 */
	private int getQuantity() {
		return parseQuantity();
	}

	/**
	 * Converts the order into experience points: the unit price for the current sale way times
	 * experienceRate times the quantity, truncated to an int by intValue. For example, price
	 * 120.50, rate 0.1 and quantity 6 give 12.05 × 6 = 72.30, shown as 72. The result is 0 while
	 * experienceRate is still 0.
	 */
	private void updateTotalPrice() {
		BigDecimal price = product.getPrice(saleWayType).multiply(experienceRate);
		int totalNum = new BigDecimal(getQuantity()).multiply(price).intValue();
		tvExperienceTip.setText(""+totalNum);
	}

	/**
	 * Each of the three tab selectors sets all three tabs, layouts and underline flags, so exactly
	 * one tab is marked and visible at a time.
	 */
	private void selectBasicInfoTab() {
		basicInfoView.setSelected(true);
		basicInfoLayout.setVisibility(View.VISIBLE);
		selectFlag1.setVisibility(View.VISIBLE);
		
		tasteInfoView.setSelected(false);
		tasteInfoLayout.setVisibility(View.GONE);
		selectFlag2.setVisibility(View.GONE);
		
		packingInfoView.setSelected(false);
		packingInfoLayout.setVisibility(View.GONE);
		selectFlag3.setVisibility(View.GONE);
	}
	private void selectTasteInfoTab() {
		basicInfoView.setSelected(false);
		basicInfoLayout.setVisibility(View.GONE);
		
		tasteInfoView.setSelected(true);
		tasteInfoLayout.setVisibility(View.VISIBLE);
		
		packingInfoView.setSelected(false);
		packingInfoLayout.setVisibility(View.GONE);
		
		selectFlag1.setVisibility(View.GONE);
		selectFlag2.setVisibility(View.VISIBLE);
		selectFlag3.setVisibility(View.GONE);
	}
	private void selectPackingInfoTab() {
		basicInfoView.setSelected(false);
		basicInfoLayout.setVisibility(View.GONE);
		
		tasteInfoView.setSelected(false);
		tasteInfoLayout.setVisibility(View.GONE);
		
		packingInfoView.setSelected(true);
		packingInfoLayout.setVisibility(View.VISIBLE);
		
		selectFlag1.setVisibility(View.GONE);
		selectFlag2.setVisibility(View.GONE);
		selectFlag3.setVisibility(View.VISIBLE);
	}

	/**
	 * Posts the cart item on the executor as type 0, with the product id as extraId and the
	 * current sale way and quantity. On success it toasts through message 5, then fetches the cart
	 * activity info for this product and sale way; if that also succeeds, message 7 shows the
	 * promotion tip. The loading indicator is cleared on both paths.
	 */
	private void addToCart() {
		if(!NetworkUtil.isNetworkAvailable()){
			Toast.makeText(ActivityProductDetail.this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		sendLoadingMessage(true, "", true);
		ManyWineApp.getInstance().executor.execute(new Runnable(){
			@Override
			public void run() {
				BuyerCart c = new BuyerCart();
				c.setItemCount(getQuantity());
				c.setType(0);
				c.setExtraId(productId);
				c.setSaleWay(saleWayType);
				ReqResult ret = new ReqResult();
				BuyerCartApi.getInstance().addCart(c, ret);
				if ("0".equals(ret.code)) {
					detailHandler.sendEmptyMessage(5);
					ReqResult activityResult = new ReqResult();
					// activityInfo is assigned on the worker thread and read by bindMorePromotion
					// when message 7 arrives.
					activityInfo = BuyerCartApi.getInstance().getActivityInfo(product.getId(), saleWayType, 0, activityResult);
					if ("0".equals(activityResult.code)) {
						detailHandler.sendEmptyMessage(7);
					}
				} else {
					sendToast(ret.message);
				}
				sendLoadingMessage(false, "", true);
			}
		});
	}

	/**
	 * Comes from the "product_id" extra. A value of 0 means the extra was absent, and onCreate
	 * treats that as an off-shelf product.
	 */
	private int productId;
	/**
	 * Stays -1 until a sale way is chosen. Type 0 uses spot stock, 1 needs isSellSample and spot
	 * stock, 2 uses pre-sale stock, and -1 appears when spot stock is empty and registers a
	 * restock reminder. Add-to-cart accepts only types 0 and above.
	 */
	private int saleWayType = -1;
	private Banner banner;
	/**
	 * Builds the launch intent with only "product_id"; onCreate also reads an optional "sale_way"
	 * extra that defaults to -1.
	 */
	public static Intent createIntent(Context context, int productId) {
		Intent intent = new Intent(context, ActivityProductDetail.class);
		intent.putExtra("product_id", productId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_product_detail);
		super.onCreate(savedInstanceState);
		// Without a login nothing is loaded. The dialog cannot be cancelled: one button opens the
		// login screen and closes this page, the other just closes it.
		if (!UserSession.isLoggedIn()) {
			NetworkUtil.createDialogBuilder(ActivityProductDetail.this)
			.setMessage("商品详细信息需要您登录之后才能查看？")
			.setPositiveButton("马上登录", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(ActivityProductDetail.this, ActivityLoginV2.class);
					startActivity(intent);
					finish();
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setCancelable(false)
			.show();
			return;
		}
		productId = getIntent().getIntExtra("product_id", 0);
		if (productId == 0) {
			showOffShelfDialog();
			return;
		}
		int saleWay = getIntent().getIntExtra("sale_way", -1);
		// beAgentLayout is looked up here because setSaleWay, called next, sets its visibility.
		beAgentLayout = findViewById(R.id.be_agent_ly);

		
		// With the default of -1 the type does not change, so this call only hides the agent
		// entry, since no product is loaded yet.
		setSaleWay(saleWay);
		banner=(Banner)findViewById(R.id.banner);
		detailAdapter = new ProductDetailAdapter();
		initViews();
		// Runs last, after every view is found, because the handler messages it triggers bind into
		// those views.
		loadProduct();
	}
	
	private View beAgentLayout;
	
	/**
	 * Splits on a literal '|'. With two or more parts it joins the last part and the first with a
	 * full-width comma and drops any middle parts, so "A|B|C" becomes "C，A". Trailing empty parts
	 * are dropped by split, so "A|" gives "A". Blank input is returned unchanged.
	 */
	private String formatPromotionDesc(String desc) {
		if(StringUtil.isBlank(desc)){
			return desc;
		}
		String[] arr = desc.split("\\|");
		if(arr.length>1){
			return arr[arr.length-1]+"，"+arr[0];
		}
		return arr[0];
	}
	
	/**
	 * A restrictionAmount of 0 means there is no spending threshold, so a plain reduction is
	 * shown. Otherwise a threshold text is shown; for example, 200 and 20 give "满200元减20元".
	 */
	private void setCouponText(TextView tv, CouponInfo coupon) {
		if (coupon.restrictionAmount == 0) {
			tv.setText("立减" + coupon.value + "元");
		} else {
			tv.setText("满" + coupon.restrictionAmount + "元减" + coupon.value + "元");
		}
	}

	/**
	 * Only a change of type resets the quantity text to that type's Config.getMiniQuantity and
	 * re-checks it through updateQuantity. The pay-number tip is shown unless the product is
	 * materiel (getMateriel() == 1) or the type is 1. The agent entry is re-evaluated on every
	 * call and shows only for types 0 and 2 on non-materiel products.
	 */
	private void setSaleWay(int newValue) {
		boolean isMateriel = (product != null && product.getMateriel() == 1);
		if (newValue != saleWayType) {
			tvProductNum.setText(Config.getMiniQuantity(newValue) + "");
			saleWayType = newValue;
			updateQuantity(parseQuantity());
			if(!isMateriel && saleWayType != 1){
				tvPayNumTip.setVisibility(View.VISIBLE);
			}else{
				tvPayNumTip.setVisibility(View.GONE);
			}
		}
		if(!isMateriel && (saleWayType == 0 || saleWayType == 2)){
			beAgentLayout.setVisibility(View.VISIBLE);
		}else{
			beAgentLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Flag 0 removes the favourite and 1 adds it. On success the same flag goes back in arg1 of
	 * message 4, so the icon and label change only after the server accepts the request.
	 */
	private void toggleFavourite(final int flag) {
		if(!NetworkUtil.isNetworkAvailable()){
			Toast.makeText(ActivityProductDetail.this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		sendLoadingMessage(true, "", true);
		ManyWineApp.getInstance().executor.execute(new Runnable(){
			@Override
			public void run() {
				ReqResult ret;
				if(flag==0){
					ret = BuyerApi.getInstance().cancelFavourite(productId);
				}else{
					ret = BuyerApi.getInstance().addFavourite(productId);
				}
				if("0".equals(ret.code)){
					Message msg = new Message();
					msg.arg1 = flag;
					msg.what = 4;
					detailHandler.sendMessage(msg);
				}else{
					sendToast(ret.message);
				}
				sendLoadingMessage(false, "", true);
			}
		});
	}

	/**
	 * Opens a quantity editor seeded with the current text. The custom layout is set on the window
	 * after show() because an AlertDialog fills its window when it is first shown.
	 */
	private void showNumInputDialog(String initNum) {
		AlertDialog.Builder b = NetworkUtil.createDialogBuilder(this);
		View v = LayoutInflater.from(this).inflate(R.layout.cart_num_input, null);
		
		final EditText input = (EditText)v.findViewById(R.id.input);
		final View confirmView = v.findViewById(R.id.confirm);
		final View cancelView = v.findViewById(R.id.cancel);
		final View increaseNumView = v.findViewById(R.id.increase_num);
		final View decreaseNumView = v.findViewById(R.id.decrease_num);
		
		final Dialog d = b.create();
		d.show();
		d.getWindow().setContentView(v);
		//强制弹出软键盘
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		input.setText(initNum);
		input.setSelection(input.getText().length());
		input.setSelectAllOnFocus(true);
		input.setFocusable(true);
		input.setFocusableInTouchMode(true);
		input.requestFocus();
		//强制弹出软键盘
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
		
		final int miniQuantity = Config.getMiniQuantity(saleWayType);
		// initNum is the tvProductNum text and must be a decimal integer, or Integer.valueOf
		// throws.
		int currentQuantity = Integer.valueOf(initNum);
		if(currentQuantity<=miniQuantity){
			decreaseNumView.setEnabled(false);
		}
		confirmView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text that cannot be parsed falls back to 0, which updateQuantity rejects
				// whenever the minimum is above 0, so the dialog stays open.
				int ret = 0;
				try{
					ret = Integer.valueOf(input.getText().toString());
				}catch(Exception ex){}
				int miniScale = product.getMiniScale(saleWayType);
				// Rounds down to a multiple of the step: with step 6 an input of 15 gives 15/6 =
				// 2, and 2 × 6 = 12.
				if(miniScale>1){
					ret = ret/miniScale*miniScale;
				}
				// The dialog closes only when updateQuantity accepts the value; a refusal shows a
				// toast and keeps the dialog open for correction.
				if(updateQuantity(ret)){
					d.dismiss();
				}
			}
		});
		cancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		// Adds one mini-scale step to the typed value; non-numeric text is ignored. The upper
		// bound is enforced by the text watcher below.
		increaseNumView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					int currentNum = Integer.valueOf(input.getText().toString());
					currentNum += product.getMiniScale(saleWayType);
					input.setText(String.valueOf(currentNum));
					input.setSelection(input.getText().toString().length());
				}catch(Exception ex){}
			}
		});
		// Subtracts one step without its own lower check. The watcher disables this button once
		// the value reaches the minimum, and updateQuantity refuses anything below it on confirm.
		decreaseNumView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					int currentNum = Integer.valueOf(input.getText().toString());
					currentNum -= product.getMiniScale(saleWayType);
					input.setText(String.valueOf(currentNum));
					input.setSelection(input.getText().toString().length());
				}catch(Exception ex){}
			}
		});
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			// Keeps the decrease button enabled only above the minimum, and replaces any value
			// above Config.getProductMaxQuantity() with that maximum. That setText runs this
			// watcher once more, now with an in-range value. Non-numeric text is ignored.
			@Override
			public void afterTextChanged(Editable s) {
				try{
					int inputNum = Integer.valueOf(s.toString());
					if(inputNum<=miniQuantity){
						decreaseNumView.setEnabled(false);
					}else{
						decreaseNumView.setEnabled(true);
					}
					if(inputNum>Config.getProductMaxQuantity()){
						input.setText(String.valueOf(Config.getProductMaxQuantity()));
						input.setSelection(input.getText().toString().length());
					}
				}catch(Exception ex){
				}
			}
		});
	}
	 
	private View increaseView;
	private View decreaseView;
	private TextView tvProductNum;
	private TextView tvUnit;
	private TextView tvPayNumTip;
	private View tipLayout;
	private TextView tvPayTip;
	
	/**
	 * Checks and applies a new quantity. For type 1 with a positive sample limit, any value above
	 * the limit is refused. Otherwise values below Config.getMiniQuantity for the type are
	 * refused. An accepted value is written to tvProductNum, and the points and total lines are
	 * refreshed. A refusal shows a toast and returns false but leaves the text as it was. For
	 * example, with a minimum of 6, the value 6 is accepted with decrease disabled, and 5 is
	 * refused.
	 */
	private boolean updateQuantity(int newValue) {
		String message = "";
		if(saleWayType == 1 && product.getSampleLimit() > 0 && newValue > product.getSampleLimit()){
			message = "已超出限购次数";
		}else{
			final int minQuantity = Config.getMiniQuantity(saleWayType);
			if(newValue<=minQuantity){
				decreaseView.setEnabled(false);
			}else{
				decreaseView.setEnabled(true);
			}
			if (newValue>=minQuantity) {
				tvProductNum.setText(String.valueOf(newValue));
				updateTotalPrice();
				tvTotalNum.setText("共"+newValue+product.getUnit());
				return true;
			} else {
				message = "起售数量不少于"+minQuantity+product.getUnit(); 
			}
		}
		Toast.makeText(ActivityProductDetail.this, message, Toast.LENGTH_SHORT).show();
		return false;
	}

	private Product product;
	private TextView tvName;
	private TextView tvEngName;
	
	private TextView tvPricePart1;
	private TextView tvPricePart2;
	private TextView tvOriginalPrice;
	private TextView tvDiscountInfo;
	private TextView tvRecommend;
	private ChildGridView saleWayGrid;
	private SaleWayAdapter saleWayAdapter;
	private ImageView countryImg;
	private TextView tvCountryName;
	private TextView tvLevelName;
	
	private TextView tvExperienceTip;
	
	private TextView tvPromAmountInfo;
	
	private TextView tvTotalNum;
	private TextView tvAddress;
	
	private View packageLayout;
	private TextView tvPackageCount;
	private HorizontalListView packageListView;
	private View packageButton;

	private TextView tvCategory;
	private TextView tvRegion;
	private TextView tvLevel;
	private TextView tvGrape;
	private TextView tvVariety;
	private TextView tvLocality;
	private TextView tvVolume;
	private TextView tvAge;
	private TextView tvAlcohol;
	private TextView tvAging;
	private TextView tvTannin;
	private TextView tvTaste;
	private TextView tvAcidity;
	
	private TextView tvColor;
	private TextView tvFlavor;
	private TextView tvWine;
	private TextView tvStopper;
	private TextView tvCover;
	private TextView tvLabel;
	private TextView tvBox;
	private TextView tvMessage;
	private ChildListView mediaListView;
	private ProductDetailAdapter detailAdapter;
	
	private ImageView favouriteImg;
	private TextView tvFavourite;

	private View couponLayout;
	private TextView tvCoupon1;
	private TextView tvCoupon2;
	private View activityLayout;
	private View limitRuleLayout;
	private TextView tvLimitRule;
	private View promotionLayout;
	private TextView tvPromotionInfo;
	TextView tvActivityLabel;
	private GridView productGrid;
	private View gotoActivityView;
	private TextView tvActivityTip;
	private View closeTipView;
	private ProductImageAdapter productImageAdapter = new ProductImageAdapter();
	/**
	 * Points per unit of price, read from the "EXPERIENCE_EXCHANGE_RATE" config entry. It stays 0
	 * until the config loads, and also when the key is missing.
	 */
	private BigDecimal experienceRate = new BigDecimal(0);

	private void initCouponViews() {
		couponLayout = findViewById(R.id.activity_coupon_ly);
		tvCoupon1 = (TextView) findViewById(R.id.copon_1);
		tvCoupon2 = (TextView) findViewById(R.id.copon_2);
		activityLayout = findViewById(R.id.activity_ly);
		limitRuleLayout = findViewById(R.id.limit_rule_ly);
		tvLimitRule = (TextView) findViewById(R.id.limit_rule_tv);
		promotionLayout = findViewById(R.id.promotion_info_ly);
		tvPromotionInfo = (TextView) findViewById(R.id.promotion_info_tv);
		tvActivityLabel = (TextView) findViewById(R.id.activity_label);
		findViewById(R.id.activity_coupon_ly).setOnClickListener(this);
		findViewById(R.id.activity_ly).setOnClickListener(this);
	}
	/**
	 * Shows at most the first two coupons of activityCouponList, and hides the coupon and activity
	 * rows when their data is missing. A limitCount of 0 means no purchase limit and hides the
	 * limit row; a blank tag hides the label.
	 */
	private void bindActivityInfo() {
		if (product == null) {
			return;
		}
		if (product.activityCouponList != null && product.activityCouponList.size()>0) {
			couponLayout.setVisibility(View.VISIBLE);
			if (product.activityCouponList.size() == 1) {
				tvCoupon1.setVisibility(View.VISIBLE);
				tvCoupon2.setVisibility(View.GONE);
				CouponInfo coupon1 = product.activityCouponList.get(0);
				setCouponText(tvCoupon1, coupon1);
			} else {
				tvCoupon1.setVisibility(View.VISIBLE);
				tvCoupon2.setVisibility(View.VISIBLE);
				setCouponText(tvCoupon1, product.activityCouponList.get(0));
				setCouponText(tvCoupon2, product.activityCouponList.get(1));
			}
		} else {
			couponLayout.setVisibility(View.GONE);
		}
		if (product.activityInfo != null) {
			activityLayout.setVisibility(View.VISIBLE);
			if (product.activityInfo.limitCount == 0) {
				limitRuleLayout.setVisibility(View.GONE);
			} else {
				limitRuleLayout.setVisibility(View.VISIBLE);
				tvLimitRule.setText("活动限购" + product.activityInfo.limitCount + product.getUnit());
			}
			if (StringUtil.isBlank(product.activityInfo.tag)) {
				tvActivityLabel.setVisibility(View.GONE);
			} else {
				tvActivityLabel.setVisibility(View.VISIBLE);
				tvActivityLabel.setText(product.activityInfo.tag);
			}
			tvPromotionInfo.setText(formatPromotionDesc(product.activityInfo.promotionDesc));
		}else {
			activityLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * Set only by addToCart after a successful cart add. While it is null the promotion tip stays
	 * hidden, and clicks on the tip or its images do nothing.
	 */
	private BuyerCartActivityInfo activityInfo;
	private void initProductListViews() {
		gotoActivityView = findViewById(R.id.goto_activity_view);
		tvActivityTip = (TextView) findViewById(R.id.activity_tip);
		productGrid = (GridView) findViewById(R.id.product_list_view);
		closeTipView = findViewById(R.id.close_tip);
		productGrid.setAdapter(productImageAdapter);
		gotoActivityView.setOnClickListener(this);
		closeTipView.setOnClickListener(this);
	}
	/**
	 * Turns each full-width comma of the info into a line break, so every clause after the fixed
	 * prefix sits on its own line. The grid shows up to three of the product images.
	 */
	private void bindMorePromotion() {
		if(activityInfo == null || StringUtil.isBlank(activityInfo.getMorePromotionInfo())){
			gotoActivityView.setVisibility(View.GONE);
		}else{
			gotoActivityView.setVisibility(View.VISIBLE);
			String info = activityInfo.getMorePromotionInfo().replace("，", "\n");
			tvActivityTip.setText("以下商品"+info);
			productImageAdapter.setUrls(activityInfo.getProductImageList());
		}
	}

	/**
	 * Registers a restock reminder and silently does nothing when offline. On success it marks the
	 * product as reminded and redraws the sale-way items through message 6 after 100 ms, which
	 * disables the -1 item. removeMessages(6) first merges repeated successes into a single
	 * redraw. The server message is toasted whether or not the request succeeds.
	 */
	private void remindWhenAvailable() {
		if (!NetworkUtil.isNetworkAvailable()) {
			return;
		}
		ManyWineApp.getInstance().executor.execute(new Runnable() {
			@Override
			public void run() {
				ReqResult ret = new ReqResult();
				ProductApi.getInstance().remindProduct(productId, ret);
				if ("0".equals(ret.code)) {
					product.setIsRemind(true);
					detailHandler.removeMessages(6);
					detailHandler.sendEmptyMessageDelayed(6, 100);
				}
				sendToast(ret.message);
			}
		});
	}
	
	/**
	 * The dialog cannot be cancelled, so its single button, which finishes the activity, is the
	 * only way out.
	 */
	private void showOffShelfDialog() {
		NetworkUtil.createDialogBuilder(ActivityProductDetail.this)
		.setMessage("商品已下架")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setCancelable(false)
		.show();
	}

	/**
	 * Splits the price into an integer part prefixed with "¥" and a decimal part followed by
	 * "/unit". A default unit is used when the product's unit is blank.
	 */
	private void updatePriceViews() {
		BigDecimal price = product.getPrice(saleWayType);
		tvPricePart1.setText("¥"+PriceFormatter.formatIntegerPart(price));
		String unit = product.getUnit();
		if (StringUtil.isBlank(unit)) {
			unit = "/瓶";
		} else {
			unit = "/" + unit;
		}
		tvPricePart2.setText(PriceFormatter.formatDecimalPart(price)+unit);
		updateSavingText();
	}
	/**
	 * Shows the saving only when an origin price exists (non-zero) and the current price is
	 * strictly lower. For example, origin 199 and current 159 show a saving of 40. An equal or
	 * higher current price hides the line.
	 */
	private void updateSavingText() {
		BigDecimal currentPrice = product.getPrice(saleWayType);
		BigDecimal originPrice = product.getOriginPrice();
		if(originPrice.compareTo(new BigDecimal(0))==0||currentPrice.compareTo(originPrice)>=0){
			tvDiscountInfo.setVisibility(View.GONE);
		}else{
			tvDiscountInfo.setVisibility(View.VISIBLE);
			BigDecimal cutValue = originPrice.subtract(currentPrice);
			cutValue.setScale(2, BigDecimal.ROUND_HALF_UP);
			tvPromAmountInfo.setText("为您节省：¥"+cutValue);
		}
	}

	/**
	 * Stock for the selected sale way. Types 0 and 1 share the spot stock, type 2 uses pre-sale
	 * stock, and any other type keeps the previous value. Add-to-cart refuses quantities above
	 * this number.
	 */
	private int storageCount = 0;
	private void updateStorageViews() {
		updatePriceViews();

		if(saleWayType == 0 || saleWayType == 1){
			storageCount = product.getSpotStorageCount();
		}else if(saleWayType == 2){
			storageCount = product.getPreSaleStorageCount();
		}
		String unit = product.getUnit();
		tvUnit.setText(unit);
		
		String tip = "";
		if(saleWayType == 1 && product.getSampleLimit() > 0){
			tip = "限购" + product.getSampleLimit() + product.getUnit();
		}
		tvPayTip.setText(tip);
		
		updatePriceViews();
		// At 0 or below the text says stock is short, from 1 to 599 the exact count and unit are
		// shown, and at 600 or more a generic plenty text is shown.
		if(storageCount<=0){
			tvStorageNum.setText("库存不足");
		}else if(storageCount<600){
			tvStorageNum.setText(storageCount + product.getUnit());
		}else{
			tvStorageNum.setText("库存充足");
		}
	}

	private TextView tvStorageNum;

	/**
	 * Looks up every view and routes most clicks to this activity's onClick. It must run before
	 * any binding, because all bind methods write into these fields.
	 */
	private void initViews() {
		tvName = (TextView)findViewById(R.id.name);
		tvEngName = (TextView)findViewById(R.id.eng_name);
		
		tvPricePart1 = (TextView)findViewById(R.id.price_part1);
		tvPricePart2 = (TextView)findViewById(R.id.price_part2);
		tvOriginalPrice = (TextView)findViewById(R.id.original_price);
		tvDiscountInfo = (TextView)findViewById(R.id.discount_info);
		tvRecommend = (TextView)findViewById(R.id.recommend);
		saleWayGrid = (ChildGridView)findViewById(R.id.sale_way_list);
		saleWayAdapter = new SaleWayAdapter();
		saleWayGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		saleWayGrid.setAdapter(saleWayAdapter);
		// bindProductData also triggers this handler through performItemClick for the preselected
		// type. Choosing type -1 on a product that has no reminder yet registers one. Once
		// reminded, isEnabled makes that item unclickable.
		saleWayGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				if (product == null) {
					return;
				}
				SaleWay s = saleWays.get(index);
				setSaleWay(s.type);
				updateTotalPrice();
				updateStorageViews();
				if (!product.isRemind() && saleWayType == -1) {
					remindWhenAvailable();
				}
			}
		});
		countryImg = (ImageView)findViewById(R.id.country_img);
		tvCountryName = (TextView)findViewById(R.id.country_name);
		tvLevelName = (TextView)findViewById(R.id.level_name);
		
		tvExperienceTip = (TextView)findViewById(R.id.experience_tip);
		
		decreaseView = findViewById(R.id.decrease_num);
		increaseView = findViewById(R.id.increase_num);
		tvProductNum = (TextView)findViewById(R.id.product_num);
		tvTotalNum = (TextView)findViewById(R.id.total_num_tv);
		tvUnit = (TextView)findViewById(R.id.unit);
		tvPayNumTip = (TextView)findViewById(R.id.pay_num_tip);
		tipLayout = findViewById(R.id.tip_ly);
		tvPayTip = (TextView)findViewById(R.id.pay_tip);
		
		tvStorageNum = (TextView)findViewById(R.id.storage_num);
		tvAddress = (TextView)findViewById(R.id.address);
		
		packageLayout = findViewById(R.id.package_ly);
		tvPackageCount = (TextView)findViewById(R.id.package_count);
		packageListView = (HorizontalListView) findViewById(R.id.package_list_view);
		packageAdapter = new PackageAdapter(this);
		packageListView.setAdapter(packageAdapter);
		// packages is still null here; the adapter receives the real list in bindPackages.
		packageAdapter.setPackages(packages, 0);
		
		basicInfoView = findViewById(R.id.basic_info);
		selectFlag1 = findViewById(R.id.select_1_flag);
		basicInfoLayout = findViewById(R.id.product_basic_info_ly);
		tasteInfoView = findViewById(R.id.taste_info);
		selectFlag2 = findViewById(R.id.select_2_flag);
		tasteInfoLayout = findViewById(R.id.product_taste_info_ly);
		packingInfoView = findViewById(R.id.packing_info);
		selectFlag3 = findViewById(R.id.select_3_flag);
		packingInfoLayout = findViewById(R.id.product_packing_info_ly);
		
		// The basic-info tab is selected by default.
		selectBasicInfoTab();
		tvCategory = (TextView)findViewById(R.id.category);
		tvRegion = (TextView)findViewById(R.id.region);
		tvLevel = (TextView)findViewById(R.id.level);
		tvGrape = (TextView)findViewById(R.id.grape);
		tvVariety = (TextView)findViewById(R.id.variety);
		tvLocality = (TextView)findViewById(R.id.locality);
		tvVolume = (TextView)findViewById(R.id.volume);
		tvAge = (TextView)findViewById(R.id.age);
		tvAlcohol = (TextView)findViewById(R.id.alcohol);
		tvAging = (TextView)findViewById(R.id.aging);
		tvTannin = (TextView)findViewById(R.id.tannin);
		tvTaste = (TextView)findViewById(R.id.taste);
		tvAcidity = (TextView)findViewById(R.id.acidity);
		tvColor = (TextView)findViewById(R.id.color);
		tvFlavor = (TextView)findViewById(R.id.flavor);
		tvWine = (TextView)findViewById(R.id.wine);
		tvStopper = (TextView)findViewById(R.id.stopper);
		tvCover = (TextView)findViewById(R.id.cover);
		tvLabel = (TextView)findViewById(R.id.label);
		tvBox = (TextView)findViewById(R.id.box);
		mediaListView = (ChildListView) findViewById(R.id.product_media_list_view);
		mediaListView.setAdapter(detailAdapter);
		tvMessage =(TextView)findViewById(R.id.message);
		favouriteImg = (ImageView) findViewById(R.id.favourite_img);
		tvFavourite = (TextView) findViewById(R.id.favourite_tv);
		decreaseView.setEnabled(false);
		findViewById(R.id.decrease_num).setOnClickListener(this);
		findViewById(R.id.increase_num).setOnClickListener(this);
		tvProductNum.setOnClickListener(this);
		findViewById(R.id.favourite_ly).setOnClickListener(this);
		findViewById(R.id.cart_ly).setOnClickListener(this);
		findViewById(R.id.add_to_cart_ly).setOnClickListener(this);
		beAgentLayout.setOnClickListener(this);
		findViewById(R.id.package_ly).setOnClickListener(this);
		basicInfoView.setOnClickListener(this);
		tasteInfoView.setOnClickListener(this);
		packingInfoView.setOnClickListener(this);

		tvPromAmountInfo = (TextView)findViewById(R.id.prom_amount_info);
		packageButton = findViewById(R.id.btn_package);
		initCouponViews();
		initProductListViews();
	}

	private View basicInfoView;
	private View basicInfoLayout;
	private View selectFlag1;
	private View tasteInfoView;
	private View selectFlag2;
	private View tasteInfoLayout;
	private View packingInfoLayout;
	private View packingInfoView;
	private View selectFlag3;
	/**
	 * Filled once per load by buildSaleWays and shared with saleWayAdapter by reference, so the
	 * grid shows whatever this list holds.
	 */
	private List<SaleWay> saleWays = new ArrayList<SaleWay>();

	/**
	 * Runs on the main thread after a successful load. It preselects the first type that applies,
	 * in the order spot stock (0), sample (1), pre-sale (2); if none applies, saleWayType keeps
	 * its value. It then fills the text fields and clicks the matching grid item, which refreshes
	 * the totals and stock through the grid's click handler.
	 */
	private void bindProductData() {
		if (product == null) {
			return;
		}
		initBanner();
		buildSaleWays();
		if (product.getSpotStorageCount() > 0) {
			setSaleWay(0);
		} else if (product.isSellSample()) {
			setSaleWay(1);
		} else if (product.getPreSaleStorageCount() > 0) {
			setSaleWay(2);
		}

		tvName.setText(product.getName());
		tvEngName.setText(product.getEnglishName());
		tvOriginalPrice.setText("¥"+product.getOriginPrice());
		tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tvRecommend.setText(product.getRecommend());
		countryImg.setImageResource(CountryFlagHelper.getFlagResId(this, product.getCountryFlag()));
		tvCountryName.setText(product.getCountryName());
		tvLevelName.setText(product.getLevel());
		updateTotalPrice();
		tvPayNumTip.setText("（" + product.getBottlesPerBox() + product.getUnit() + "装）");
		updateStorageViews();
		
		tvCategory.setText(product.getCategory());
		tvRegion.setText(product.getRegion());
		tvLevel.setText(product.getLevel());
		tvGrape.setText(product.getGrape());
		tvVariety.setText(product.getSortDesc());
		tvLocality.setText(product.getLocality());
		tvVolume.setText(product.getVolumn());
		tvAge.setText(product.getAge());
		tvAlcohol.setText(product.getAlcohol());
		tvAging.setText(product.getAging());
		tvTannin.setText(product.getTannin());
		tvTaste.setText(product.getTaste());
		tvAcidity.setText(product.getAcidity());
		tvColor.setText(product.getColor());
		tvFlavor.setText(product.getFlavor());
		tvWine.setText(product.getWine());
		tvStopper.setText(product.getStopper());
		tvCover.setText(product.getCover());
		tvLabel.setText(product.getLabel());
		tvBox.setText(product.getBox());
		if(StringUtil.isBlank(product.getMessage())){
			tvMessage.setVisibility(View.GONE);
		}else{
			tvMessage.setVisibility(View.VISIBLE);
		}
		tvMessage.setText("厂家寄语：" + product.getMessage());
		detailAdapter.setDetails(product.getDetailList());
		favouriteImg.setSelected(product.isFavourite());
		tvFavourite.setText(product.isFavourite()?"取消收藏":"收藏");
		saleWayAdapter.setSaleWays(saleWays);
		int idx = -1;
		for(int i = 0; i < saleWays.size(); i ++){
			if(saleWays.get(i).type == saleWayType){
				idx = i;
				break;
			}
		}
		// A view is built with getView because performItemClick needs one and the grid may not
		// have created its children yet.
		if(idx >= 0){
		    View view = saleWayAdapter.getView(idx, null, null);
		    saleWayGrid.performItemClick(view, idx, 0);
		}
		updateQuantity(parseQuantity());
		boolean isMateriel = (product.getMateriel() == 1);
		if(!isMateriel && saleWayType != 1){
			tvPayNumTip.setVisibility(View.VISIBLE);
		}else{
			tvPayNumTip.setVisibility(View.GONE);
		}
		tvTotalNum.setVisibility(isMateriel?View.GONE:View.VISIBLE);
	}

	/**
	 * Appends types in a fixed order: 0 with spot stock, 1 when samples sell and spot stock
	 * exists, 2 with pre-sale stock, and -1 when spot stock is empty. For example, no spot stock
	 * and some pre-sale stock give [2, -1]. The list is not cleared first.
	 */
	private void buildSaleWays() {
		if (product.getSpotStorageCount() > 0) {
			saleWays.add(new SaleWay(0));
		}
		if (product.isSellSample() && product.getSpotStorageCount() > 0) {
			saleWays.add(new SaleWay(1));
		}
		if (product.getPreSaleStorageCount() > 0) {
			saleWays.add(new SaleWay(2));
		}
		if (product.getSpotStorageCount() <= 0) {
			saleWays.add(new SaleWay(-1));
		}
		saleWayAdapter.setSaleWays(saleWays);
	}

	/**
	 * With no packages the section and its button are hidden. Otherwise the button opens the
	 * package list with all packages, and the adapter receives the product id.
	 */
	private void bindPackages() {
		if(packages==null||packages.size()==0){
			packageLayout.setVisibility(View.GONE);
			packageButton.setVisibility(View.GONE);
			return;
		}
		packageLayout.setVisibility(View.VISIBLE);
		packageButton.setVisibility(View.VISIBLE);
		packageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(ActivityPackageListV2.createIntent(ActivityProductDetail.this, 0, packages));
			}
		});
		tvPackageCount.setText("共"+packages.size()+"套");
		packageAdapter.setPackages(packages, product.getId());
	}
	
	/**
	 * isEnabled and getView apply the same availability rule per type, so an unavailable item both
	 * looks inactive and ignores clicks. Type -1 stays active only while spot stock is empty and
	 * no reminder is set.
	 */
	private class SaleWayAdapter extends BaseAdapter {

		private List<SaleWay> saleWays;

		public void setSaleWays(List<SaleWay> sws) {
			saleWays = sws;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return saleWays == null ? 0 : saleWays.size();
		}

		@Override
		public boolean isEnabled(int position) {
			SaleWay sw = saleWays.get(position);
			if (sw.type == 0) {
				return product.getSpotStorageCount() > 0;
			}
			if (sw.type == 1) {
				return product.isSellSample() && product.getSpotStorageCount() > 0;
			}
			if (sw.type == 2) {
				return product.getPreSaleStorageCount() > 0;
			}
			if (sw.type == -1) {
				return product.getSpotStorageCount() <= 0 && !product.isRemind();
			}
			return true;
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end return null instead of throwing.
			return saleWays == null || saleWays.size() <= position ? null : saleWays.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemSaleWayView v;
			if (convertView == null) {
				v = new ItemSaleWayView(ActivityProductDetail.this, null);
			} else {
				v = (ItemSaleWayView) convertView;
			}
			SaleWay sw = saleWays.get(position);
			if (sw.type == 0) {
				v.setChildViewEnable(product.getSpotStorageCount() > 0);
			} else if (sw.type == 1) {
				v.setChildViewEnable(product.isSellSample() && product.getSpotStorageCount() > 0);
			} else if (sw.type == 2) {
				v.setChildViewEnable(product.getPreSaleStorageCount() > 0);
			} else if (sw.type == -1) {
				if (product.getSpotStorageCount() > 0 || product.isRemind()) {
					v.setChildViewEnable(false);
				} else {
					v.setChildViewEnable(true);
				}
			}
			v.setData(product, sw.type, product.isRemind());
			return v;
		}
	}

	private List<String> bannerUrls = new ArrayList<>();
	/**
	 * Rebuilds the banner from the media list, prefixing each media content with the media host
	 * and giving each image an empty title. It auto-plays every 3000 ms. A click opens the
	 * large-image viewer on the same bannerUrls list at the clicked position.
	 */
	private void initBanner() {
		if (product == null) {
			return;
		}
		bannerUrls.clear();
		List<ProductMedia> medias = product.getMediaList();
		int size = medias == null ? 0 : medias.size();
		List<String> titles = new ArrayList<String>();
		for(int i = 0; i < size; i ++){
			bannerUrls.add("https://media.shop.example/" + medias.get(i).getMediaContent());
			titles.add("");
		}
		banner.setBannerStyle(BannerConfig.CIRCLE_INDICATOR);
		banner.setImageLoader(new MyLoader());
		banner.setImages(bannerUrls);
		banner.setBannerAnimation(Transformer.Default);
		banner.setBannerTitles(titles);
		banner.setDelayTime(3000);
		banner.isAutoPlay(true);
		banner.setIndicatorGravity(BannerConfig.CENTER)
				.setOnBannerListener(new OnBannerListener() {
					@Override
					public void OnBannerClick(int position) {
						ActivityLargeImageShow.start(ActivityProductDetail.this, bannerUrls, position);
					}
				}).start();
	}
	/**
	 * Passes the banner's image requests to Universal Image Loader; each path is one of the URL
	 * strings from bannerUrls.
	 */
	private class MyLoader extends ImageLoader {
		@Override
		public void displayImage(Context context, Object path, ImageView imageView) {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage((String) path, imageView);
		}
	}
	
	/**
	 * Shows the promotion's product images, and tapping any of them opens the coupon order page
	 * for the current activity id.
	 */
	private class ProductImageAdapter extends BaseAdapter{
		private List<String> urls;
		public void setUrls(List<String> list){
			urls = list;
		}
		@Override
		public int getCount() {
			// Caps the cell count at three, so five URLs give 3 cells and none gives 0.
			return urls == null ? 0 : (urls.size() > 3 ? 3 : urls.size());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TipViewHolder holder = null;
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.item_activity_product_tip, parent, false);
				holder = new TipViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.product_img_view);
				convertView.setTag(holder);
			}else{
				holder = (TipViewHolder) convertView.getTag();
			}
			String url = urls.get(position);
			if(!StringUtil.isBlank(url)){
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("https://media.shop.example/" + url, holder.imageView);
			}
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(activityInfo != null){
						startActivity(ActivityCouponOrder.createIntent(ActivityProductDetail.this, activityInfo.getActivityId()));
					}
				}
			});
			return convertView;
		}
		private class TipViewHolder{
			public ImageView imageView;
		}
	}
	
	/**
	 * One row per product detail, with an image loaded from the media host and a description that
	 * is hidden when blank.
	 */
	private class ProductDetailAdapter extends BaseAdapter{
		private List<ProductDetail> details;
		private Point size = new Point(0, 0);
		public void setDetails(List<ProductDetail> list){
			details = list;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return details==null?0:details.size();
		}

		@Override
		public Object getItem(int position) {
			return details!=null&&details.size()>position?details.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DetailViewHolder holder = null;
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.item_advertorial_detail, parent, false);
				holder = new DetailViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.advertorial_series_detail_img_view);
				holder.descView = (TextView) convertView.findViewById(R.id.advertorial_series_detail_desc);
				convertView.setTag(holder);
			}else{
				holder = (DetailViewHolder) convertView.getTag();
			}
			ProductDetail d = details.get(position);
			if(StringUtil.isBlank(d.getDescription())){
				holder.descView.setVisibility(View.GONE);
			}else{
				holder.descView.setVisibility(View.VISIBLE);
			}
			holder.descView.setText(d.getDescription());
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("https://media.shop.example/" + d.getMediaContent(), holder.imageView);
			return convertView;
		}
		
		private class DetailViewHolder{
			public ImageView imageView;
			public TextView descView;
		}
		
	}
	
	/**
	 * Cases that open another screen set intent and break to the shared startActivity at the end;
	 * cases that only change this screen return. Add-to-cart opens the package list when packages
	 * exist. Otherwise it needs a chosen type (0 or above) and a quantity no larger than
	 * storageCount before calling addToCart.
	 */
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.be_agent_ly:
			intent = new Intent(this, ActivityApplyAgent.class);
			Bundle b = new Bundle();
			b.putSerializable("product", product);
			intent.putExtras(b);
			intent.putExtra("saleWayType", saleWayType);
			break;
		case R.id.decrease_num:
			// Steps by the mini scale, and updateQuantity refuses results below the minimum. For
			// example, with a minimum of 6 and step 6, going from 12 to 6 is accepted but going
			// from 6 to 0 is refused with a toast.
			updateQuantity(parseQuantity() - product.getMiniScale(saleWayType));
			break;
		case R.id.increase_num:
			updateQuantity(parseQuantity() + product.getMiniScale(saleWayType));
			break;
		case R.id.product_num:
			showNumInputDialog(tvProductNum.getText().toString());
			break;
		case R.id.favourite_ly:
			// A selected icon means the product is already a favourite, so the flag asks for the
			// opposite state.
			toggleFavourite(favouriteImg.isSelected()?0:1);
			break;
		case R.id.add_to_cart_ly:
			if(packages!=null&&packages.size()>0){
				startActivity(ActivityPackageListV2.createIntent(this, 0, packages));
				return;
			}
			if (saleWayType < 0) {
				Toast.makeText(ActivityProductDetail.this, "请选择一种购买类型", Toast.LENGTH_SHORT).show();
				return;
			}
			int targetNum = parseQuantity();
			if (saleWayType == 1) {
				targetNum = parseQuantity();
			}
			if (targetNum > storageCount) {
				Toast.makeText(ActivityProductDetail.this, "库存不足", Toast.LENGTH_SHORT).show();
				return;
			}
			addToCart();
			break;
		case R.id.cart_ly:
			intent = new Intent(this, ActivityBuyerCarts.class);
			break;
		case R.id.basic_info:
			selectBasicInfoTab();
			return;
		case R.id.taste_info:
			selectTasteInfoTab();
			return;
		case R.id.packing_info:
			selectPackingInfoTab();
			return;
		case R.id.goto_activity_view:
			if(activityInfo != null){
				intent = ActivityCouponOrder.createIntent(ActivityProductDetail.this, activityInfo.getActivityId());
			}else{
				return;
			}
			break;
		case R.id.close_tip:
			gotoActivityView.setVisibility(View.GONE);
			return;
		case R.id.activity_coupon_ly:
			if (product == null) {
				return;
			}
			List<CouponInfo> list = product.activityCouponList;
			if (list != null && list.size() > 0) {
				// The coupon dialog receives only the coupon ids, in list order.
				List<Integer> cList = new ArrayList<>();
				for (CouponInfo coupon : list) {
					cList.add(coupon.id);
				}
				DlgFragmentCoupon.newInstance(this, cList).show(getFragmentManager(), "couponFromDetail");
			}
			return;
		case R.id.activity_ly:
			if (product == null) {
				return;
			}
			if (product.activityInfo != null) {
				DlgFragmentPromotion.newInstance(product.activityInfo).show(getFragmentManager(), "promotionFromDetail");
			}
			return;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * On the executor it fetches the product, clears the loading state, reads the exchange rate
	 * from the config list, and posts message 1. Packages are fetched only after a successful load
	 * and posted as message 2, so the handler always binds the product before the packages.
	 */
	private void loadProduct() {
		if(!NetworkUtil.isNetworkAvailable()){
			Toast.makeText(ActivityProductDetail.this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		sendLoadingMessage(true, "", true);
		ManyWineApp.getInstance().executor.execute(new Runnable(){
			@Override
			public void run() {
				ReqResult r = new ReqResult();
				// product is assigned on the worker thread; the handler reads it only after
				// message 1 is posted.
				product = ProductApi.getInstance().getProductDetail(productId, r);
				sendLoadingMessage(false, "", true);
				List<Config> configList = MallApi.getInstance().getConfigList();
				//获取经验值兑换汇率
				try {
					if (configList != null) {
						Iterator<Config> iterator = configList.iterator();
						while (iterator.hasNext()) {
							Config config = iterator.next();
							if ("EXPERIENCE_EXCHANGE_RATE".equals(config.getConfigkey())) {
								// A config value that BigDecimal cannot parse is caught below and
								// leaves the rate unchanged.
								experienceRate = new BigDecimal(config.getConfigvalue());
								break;
							}
						}
					}
				} catch (Exception e) {
				}
				Message m = new Message();
				m.what = 1;
				m.obj = r;
				detailHandler.sendMessage(m);
				if(product!=null&&"0".equals(r.code)){
					ReqResult packageResult = new ReqResult();
					packages = ProductApi.getInstance().getPackagesOfProduct(productId, 0 ,0, packageResult);
					detailHandler.sendEmptyMessage(2);
				}
			}
		});
	}

	private List<ProductPackage> packages;
	private PackageAdapter packageAdapter;

	/**
	 * Returns the tvProductNum text as an int. Empty or non-numeric text gives 0, which
	 * updateQuantity then checks against the minimum.
	 */
	private int parseQuantity() {
		String s = tvProductNum.getText().toString();
		int ret = 0;
		try{
			ret = Integer.valueOf(s);
		}catch(Exception ex){}
		return ret;
	}

}
