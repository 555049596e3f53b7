/*
 * Turns the cart entries passed in the launching intent into an order, then opens payment once the
 * order is created. The buyer can change item quantities, pick an address, delivery method,
 * coupon, balance to spend and invoice, and add a note. Network work runs on the app executor.
 * calculateFreight and generateSell post message codes to orderHandler, which repaints the price
 * views on the main thread. The cart list, the chosen address, logistics and coupon, costScore,
 * scoreDiscount and the last generated sell are shared between those worker steps, the handler and
 * onActivityResult. Freight is always computed before generateSell, so the sell preview carries
 * the current freight.
 */
package com.dramerix.manywine.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.util.DecimalUtils;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.BuyerCartApi;
import com.dramerix.manywine.http.MallApi;
import com.dramerix.manywine.http.SellHttp;
import com.dramerix.manywine.model.ActivityCouponInstance;
import com.dramerix.manywine.model.BuyerCart;
import com.dramerix.manywine.model.BuyerDeliveryAddress;
import com.dramerix.manywine.model.BuyerInvoice;
import com.dramerix.manywine.model.Config;
import com.dramerix.manywine.model.DefaultSubmitOrderInfo;
import com.dramerix.manywine.model.LogisticsInfo;
import com.dramerix.manywine.model.ProductPackage;
import com.dramerix.manywine.model.ProductSimpleInfo;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.Sell;
import com.dramerix.manywine.model.SellGenerater;
import com.dramerix.manywine.model.SellItem;
import com.dramerix.manywine.widget.ChildListView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class ActivityOrderSubmit extends BaseActivity implements View.OnClickListener {

	/**
	 * The cart entries read from the "buyer_cart_list" extra. The adapter holds this same list
	 * object, so entries removed here show up once the list is rebound.
	 */
	private List<BuyerCart> cartList;
	/**
	 * Filled by loadOrderData. It supplies the default delivery address and the buyer's balance
	 * (getScore), which caps costScore.
	 */
	private DefaultSubmitOrderInfo submitOrderInfo;

	private BuyerDeliveryAddress deliveryAddress;
	private BuyerInvoice invoice;
	private LogisticsInfo logisticsInfo;
	private ActivityCouponInstance coupon;

	private TextView contactNameTv;
	private TextView contactPhoneTv;
	private TextView addressTv;
	private TextView logisticsNoteTv;
	private TextView logisticsTv;
	private TextView couponStatusTv;
	private TextView couponPriceTv;
	private View scoreLayout;
	private TextView scoreTotalTv;
	private TextView scorePriceTv;
	private TextView invoiceTv;
	private EditText noteEdit;

	private TextView productTotalPriceTv;
	private TextView logisticsPriceTv;
	private TextView couponAmountTv;
	private TextView scoreAmountTv;
	private TextView priceTv;

	private ListView promotionListView;
	private PromotionAdapter promotionAdapter;

	private ChildListView productListView;
	private CartItemAdapter cartAdapter = new CartItemAdapter();
	private CheckBox protocolCheckBox;

	/**
	 * productTotal and itemCount are rebuilt by updateProductTotal. freight is copied from
	 * logisticsInfo when freight is ready. totalFee, couponReduce and scoreDiscount are
	 * overwritten from sell each time a sell is generated.
	 */
	private int itemCount = 0;
	private BigDecimal productTotal = new BigDecimal(0);
	private BigDecimal freight = new BigDecimal(0);
	private BigDecimal couponReduce = new BigDecimal(0);
	private BigDecimal scoreDiscount = new BigDecimal(0);
	/**
	 * Currency value of one balance unit, read from the SCORE_COMSUME_RATE config entry. It stays
	 * 0 when that entry is missing or cannot be parsed.
	 */
	private BigDecimal scoreRate = new BigDecimal(0);
	/**
	 * Balance units the buyer chose to spend. updateScoreAmount clamps it to the balance and to
	 * the order total.
	 */
	private long costScore;
	private BigDecimal totalFee = new BigDecimal(0);
	private BigDecimal spareAmount = new BigDecimal(0);

	/**
	 * Preview order from the last generateSell call. It is replaced by whatever that call returns,
	 * even when the result code is not "0".
	 */
	private Sell sell;

	/**
	 * Any text that is not an integer, including empty text, yields 0.
	 */
	private int getTextAsInt(TextView tv) {
		String v = tv.getText().toString();
		try {
			return Integer.valueOf(v);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Packages (type 1) use key 100, other entries use their sale way; Config.getMiniQuantity maps
	 * that key to the minimum order count.
	 */
	private int getMinQuantity(BuyerCart cart) {
		int s = cart.getType() == 1 ? 100 : cart.getSaleWay();
		return Config.getMiniQuantity(s);
	}

	/**
	 * Sends the new count to the server first. The local cart changes only after code "0", so a
	 * failed request leaves the list as it was. Freight and sell are then recomputed on the same
	 * worker thread. The loading indicator is hidden at the end on both success and failure.
	 */
	private void changeCartQuantity(final BuyerCart cart, final int quantity) {
		if (!NetworkUtil.isNetworkAvailable()) {
			Toast.makeText(ActivityOrderSubmit.this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!UserSession.isLoggedIn()) {
			return;
		}

		sendLoadingMessage(true, "", false);
		ManyWineApp.getInstance().executor.execute(new Runnable() {

			@Override
			public void run() {
				ReqResult res = new ReqResult();

				// A copy carries the new count in the request, so the displayed cart is untouched
				// until the server accepts it.
				BuyerCart newCart = new BuyerCart(cart);
				newCart.setItemCount(quantity);

				BuyerCartApi.getInstance().modifyCart(newCart, res);

				if ("0".equals(res.code)) {
					// A zero count drops the entry from cartList; the adapter shares that list, so
					// the row disappears on the next rebind.
					if (quantity == 0) {
						cartList.remove(cart);
					}
					cart.setItemCount(quantity);
					// The freight depends on the items, so it is recalculated before generateSell
					// to put the new freight into the preview. Without an address or delivery
					// method, calculateFreight returns false silently and generateSell still runs.
					calculateFreight();
					generateSell();
					scheduleLoad(0);
				} else {
					sendToast(res.message);
				}
				sendLoadingMessage(false, "", false);
			}
		});
	}

	/**
	 * Number-input dialog for one cart entry. The plus and minus buttons step by getMiniScale. The
	 * text watcher disables minus at or below the minimum and caps the value at
	 * Config.getProductMaxQuantity. Confirm checks the minimum and the stock before calling
	 * changeCartQuantity.
	 */
	private void showQuantityInput(final BuyerCart cart, String value) {
		AlertDialog.Builder alertDialogBuilder = NetworkUtil.createDialogBuilder(this);
		View layout = LayoutInflater.from(this).inflate(R.layout.cart_num_input, null);
		final EditText inputEdit = (EditText) layout.findViewById(R.id.input);
		View conBtn = layout.findViewById(R.id.confirm);
		View canBtn = layout.findViewById(R.id.cancel);
		View upBtn = layout.findViewById(R.id.increase_num);
		final View downBtn = layout.findViewById(R.id.decrease_num);

		final Dialog dialog = alertDialogBuilder.create();
		dialog.show();

		// Clearing these window flags lets the soft keyboard open for the EditText placed into the
		// dialog's window after show().
		dialog.getWindow().setContentView(layout);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		inputEdit.setText(value);
		inputEdit.setSelection(inputEdit.getText().length());
		inputEdit.setSelectAllOnFocus(true);
		inputEdit.setFocusable(true);
		inputEdit.setFocusableInTouchMode(true);
		inputEdit.requestFocus();

		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

		int v = Integer.valueOf(value);
		final int minQuantity = getMinQuantity(cart);
		// Minus starts disabled when the current count is at or below the minimum, for example
		// value "6" with minimum 6.
		if (v <= minQuantity) {
			downBtn.setEnabled(false);
		}

		conBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text that cannot be parsed leaves 0, which is then compared with the minimum.
				int currentQuantity = 0;
				try {
					currentQuantity = Integer.valueOf(inputEdit.getText().toString());
				} catch (Exception e) {
				}
				if (currentQuantity < minQuantity) {
					Toast.makeText(ActivityOrderSubmit.this, "起售数量不少于" + minQuantity + cart.getUnit(),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Stock is checked only for single products, and a depot count of 0 is treated as
				// no limit. For example, depot 24 and input 30 is rejected.
				if (cart.getType() == 0) {
					if (cart.getProductSimpleInfo().getDepotCount() != 0
							&& currentQuantity > cart.getProductSimpleInfo().getDepotCount()) {
						Toast.makeText(getBaseContext(), "已超过最大库存数量", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// Writing the parsed number back turns input such as "007" into "7" before the
				// dialog closes.
				inputEdit.setText(String.valueOf(currentQuantity));
				changeCartQuantity(cart, currentQuantity);
				dialog.dismiss();
			}
		});

		canBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		upBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Text that is not a number is ignored by the catch. The watcher below caps
					// the result and updates the minus button.
					int num = Integer.valueOf(inputEdit.getText().toString()) + cart.getMiniScale();
					inputEdit.setText(String.valueOf(num));
					inputEdit.setSelection(inputEdit.getText().toString().length());
				} catch (Exception e) {
				}
			}
		});

		downBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int num = Integer.valueOf(inputEdit.getText().toString()) - cart.getMiniScale();
					inputEdit.setText(String.valueOf(num));
					inputEdit.setSelection(inputEdit.getText().toString().length());
				} catch (Exception e) {
				}
			}
		});

		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Setting the capped text re-enters this callback. The second pass sees exactly the
			// maximum, which is not greater than it, so the loop stops.
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int num = Integer.valueOf(s.toString());
					if (num <= minQuantity) {
						downBtn.setEnabled(false);
					} else {
						downBtn.setEnabled(true);
					}
					if (num > Config.getProductMaxQuantity()) {
						inputEdit.setText(String.valueOf(Config.getProductMaxQuantity()));
						inputEdit.setSelection(inputEdit.getText().toString().length());
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Binds the shared cart list to rows. Type 0 entries show product details, type 1 entries show
	 * package details, and both get quantity controls.
	 */
	private class CartItemAdapter extends BaseAdapter {
		private List<BuyerCart> cartList;

		public void setCartList(List<BuyerCart> cartList) {
			this.cartList = cartList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return cartList == null ? 0 : cartList.size();
		}

		@Override
		public Object getItem(int position) {
			return cartList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			ItemViewHolder vh;

			// Reuses the holder stored in the tag of recycled rows, so findViewById runs only once
			// per row view.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_order_submit, parent, false);
				vh = new ItemViewHolder();
				vh.productLayout = convertView.findViewById(R.id.product_ly);
				vh.productImage = (ImageView) convertView.findViewById(R.id.product_img_view);
				vh.productName = (TextView) convertView.findViewById(R.id.product_name);
				vh.productNote= (TextView) convertView.findViewById(R.id.product_note);
				vh.decreaseButton = convertView.findViewById(R.id.decrease_num);
				vh.increaseButton = convertView.findViewById(R.id.increase_num);
				vh.quantityText = (TextView) convertView.findViewById(R.id.product_nums);
				vh.unitText = (TextView) convertView.findViewById(R.id.unit);
				convertView.setTag(vh);
			} else {
				vh = (ItemViewHolder) convertView.getTag();
			}
			final BuyerCart cart = cartList.get(position);

			if (cart.getType() == 0) {
				vh.productLayout.setVisibility(View.VISIBLE);
				int cnt = cart.getItemCount();
				final ProductSimpleInfo productInfo = cart.getProductSimpleInfo();
				if (!StringUtil.isBlank(productInfo.getThumbnail())) {
					// The thumbnail is a relative path appended to the image host.
					String url = "https://img-cdn.example/" + productInfo.getThumbnail();
					ImageLoader.getInstance().displayImage(url, vh.productImage);
				}
				vh.productName.setText(productInfo.getProductName());
				String unit = productInfo.getUnit();
				vh.unitText.setText(unit);
				vh.quantityText.setText(cnt + "");

				// Note priority: the materiel flag first, then sample for sale way 1, otherwise
				// the bottles-per-box text plus presale for sale way 2 or in stock for any other
				// way.
				if (productInfo.getMateriel() == 1) {
					vh.productNote.setText("物料");
				} else {
					if (cart.getSaleWay() == 1) {
						vh.productNote.setText("样品");
					} else {
						String sale_type;
						if (cart.getSaleWay() == 2) {
							sale_type = "  预售";
						} else {
							sale_type = "  现货";
						}
						vh.productNote.setText(productInfo.getBottlesPerBoxDesc() + sale_type);
					}
				}

				vh.productLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ActivityOrderSubmit.this, ActivityProductDetail.class);
						intent.putExtra("product_id", productInfo.getProductId());
						// The count passed on is read from the displayed quantity text at click
						// time.
						intent.putExtra("product_count", Integer.valueOf(vh.quantityText.getText().toString()));
						startActivity(intent);
					}
				});
			} else if (cart.getType() == 1) {
				final ProductPackage productPackage = cart.getProductPackage();
				vh.productLayout.setVisibility(View.VISIBLE);
				vh.productName.setText(cart.getProductPackage().getName());
				vh.quantityText.setText(cart.getItemCount() + "");
				if (!StringUtil.isBlank(productPackage.getThumbnail())) {
					String url = "https://img-cdn.example/" + productPackage.getThumbnail();
					ImageLoader.getInstance().displayImage(url, vh.productImage);
				}
				vh.productNote.setText(productPackage.getDescription());
				vh.unitText.setText("套");

				vh.productLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ActivityOrderSubmit.this, ActivityPackageDetail.class);
						intent.putExtra("package_id", cart.getExtraId());
						startActivity(intent);
					}
				});

			}

			// Minus is enabled only when the displayed count is above the minimum. Every listener
			// is set again on each bind because recycled rows may now show a different cart.
			final int minQ = getMinQuantity(cart);
			int v = getTextAsInt(vh.quantityText);
			if (v > minQ) {
				vh.decreaseButton.setEnabled(true);
			} else {
				vh.decreaseButton.setEnabled(false);
			}

			vh.decreaseButton.setOnClickListener(new QuantityClickListener(cart, -cart.getMiniScale()));
			vh.increaseButton.setOnClickListener(new QuantityClickListener(cart, cart.getMiniScale()));
			vh.quantityText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showQuantityInput(cart, vh.quantityText.getText().toString());
				}
			});

			return convertView;
		}

		private class ItemViewHolder {
			public View productLayout;
			public ImageView productImage;
			public TextView productName;
			public TextView productNote;
			public View decreaseButton;
			public View increaseButton;
			public TextView quantityText;
			public TextView unitText;
		}

		/**
		 * Steps one cart by a signed delta. A result below the minimum shows a toast and sends
		 * nothing; there is no upper check here.
		 */
		private class QuantityClickListener implements View.OnClickListener {

			private int delta;
			private BuyerCart cart;

			public QuantityClickListener(BuyerCart cart, int delta) {
				this.delta = delta;
				this.cart = cart;
			}

			@Override
			public void onClick(View v) {
				// For example, count 12 with miniScale 6 gives 18 for plus and 6 for minus.
				int newQuantity = cart.getItemCount() + delta;
				int minQ = getMinQuantity(cart);
				if (newQuantity < minQ) {
					Toast.makeText(getBaseContext(), "起售数量不少于" + minQ + cart.getUnit(), Toast.LENGTH_SHORT).show();
					return;
				}

				changeCartQuantity(cart, newQuantity);
			}
		}
	}

	/**
	 * Needs a non-null deliveryAddress; every caller checks this first.
	 */
	private void showDeliveryAddress() {
		contactNameTv.setText(deliveryAddress.getContactName());
		contactPhoneTv.setText(deliveryAddress.getContactPhone());
		addressTv.setText(deliveryAddress.getAddressDesc());
	}

	/**
	 * Opens the address manager in picking mode ("model" 1) under request code 1. onActivityResult
	 * then stores the picked address and refreshes the order.
	 */
	private void promptAddAddress() {
		AlertDialog.Builder b = NetworkUtil.createDialogBuilder(this);
		b.setMessage("还未添加收货地址，请去添加？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ActivityOrderSubmit.this, ActivityAddressManager.class);
				intent.putExtra("model", 1);
				startActivityForResult(intent, 1);
			}
		}).show();
	}

	/**
	 * Repaints from the loaded state. It shows the default address or prompts to add one, shows
	 * the balance hint when a sell exists, enables the balance row only for a positive balance,
	 * rebinds the list and shows the totals.
	 */
	@Override
	public void onLoadTimeout() {
		super.onLoadTimeout();

		if (submitOrderInfo != null) {
			// This overwrites deliveryAddress with the default each time. onActivityResult writes
			// a picked address back into submitOrderInfo so it survives this step.
			deliveryAddress = submitOrderInfo.getDefaultDeliveryAddress();
			if (deliveryAddress != null) {
				showDeliveryAddress();
			} else {
				promptAddAddress();
			}

			if (sell != null) {
				scorePriceTv.setHint("账户余额：¥" + DecimalUtils.format(submitOrderInfo.getScore()) + " 本单可使用：¥"
						+ DecimalUtils.format(getMaxScoreUsable()));
			}

			if (submitOrderInfo.getScore() <= 0) {
				scoreLayout.setEnabled(false);
			} else {
				scoreLayout.setEnabled(true);
			}
		}

		cartAdapter.setCartList(cartList);
		updateProductTotal();
		totalFee = sell == null ? new BigDecimal(0) : sell.getTotalFee();
		// Shown half-up to two places, for example 12.345 becomes 12.35.
		priceTv.setText("¥" + totalFee.setScale(2, BigDecimal.ROUND_HALF_UP));
	}

	/**
	 * Fetches the default order info and the config list on a worker thread, and reads the balance
	 * rate from the config. On code "0" it generates a preview sell before calling
	 * scheduleLoad(0); otherwise the server message is toasted.
	 */
	private void loadOrderData() {
		if (!NetworkUtil.isNetworkAvailable()) {
			Toast.makeText(ActivityOrderSubmit.this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}

		ManyWineApp.getInstance().executor.execute(new Runnable() {

			@Override
			public void run() {
				ManyWineApp.getInstance().executor.execute(new Runnable() {
					@Override
					public void run() {
						ReqResult res = new ReqResult();

						submitOrderInfo = BuyerApi.getInstance().getDefaultSubmitOrderInfo(res);

						List<Config> configList = MallApi.getInstance().getConfigList();
						if (configList != null) {
							// A value that cannot be parsed throws into the empty catch and leaves
							// scoreRate unchanged.
							try {
								for (Config config : configList) {
									if (Config.SCORE_COMSUME_RATE.equals(config.getConfigkey())) {
										scoreRate = new BigDecimal(config.getConfigvalue());
										break;
									}
								}
							} catch (Exception e) {
							}
						}

						if ("0".equals(res.code)) {
							generateSell();
							scheduleLoad(0);
						} else {
							sendToast(res.message);
						}
					}
				});
			}
		});
	}

	/**
	 * Validation runs on the UI thread. The worker then recomputes freight and the sell, checks
	 * the agent status for the address and items, and only on code "0" creates the order. A
	 * created order opens ActivityPay with the returned sell and closes this screen. A rejected
	 * agent check shows the exclusive-address dialog through the handler.
	 */
	private void submitOrder() {
		if (!validateOrder()) {
			return;
		}

		if (!NetworkUtil.isNetworkAvailable()) {
			Toast.makeText(ActivityOrderSubmit.this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}

		sendLoadingMessage(true, "", false);
		ManyWineApp.getInstance().executor.execute(new Runnable() {
			public void run() {

				// Freight is recomputed here so the created order uses the current address,
				// delivery type and items.
				boolean succ = calculateFreight();

				if (!succ) {
					sendToast("运费计算错误");
				} else {

					generateSell();

					ReqResult res = new ReqResult();

					SellHttp.getInstance().checkAgentStatus(deliveryAddress, buildSellItems(), res);
					if (sell == null) {
						sendToast("订单生成失败");
					} else if ("0".equals(res.code)) {
						res = new ReqResult();
						// The note and invoice fields are copied into the sell only just before
						// creation, so they never affect the preview.
						sell.setBuyerNote(noteEdit.getText().toString());
						if (invoice != null) {
							sell.setNeedInvoice(true);
							sell.setInvoiceType(invoice.getInvoiceType());
							sell.setInvoiceName(invoice.getName());
							sell.setTaxNumber(invoice.getTaxNumber());
						}
						Sell createdSell = SellHttp.getInstance().createSell(sell, res);

						if (createdSell != null && "0".equals(res.code)) {
							Intent intent = new Intent(ActivityOrderSubmit.this, ActivityPay.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("sell", createdSell);
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						} else {
							sendToast(res.message);
						}
					} else {
						orderHandler.sendEmptyMessage(HANDLER_WHAT_ORDER_CHANGED);
					}
				}
				// Reached on every branch, so the loading indicator is always cleared.
				sendLoadingMessage(false, "", false);
			}
		});
	}

	/**
	 * Checks address, delivery method, agreement checkbox and login, in that order. The first
	 * failure shows a toast and returns false, except the login failure, which opens the login
	 * screen instead.
	 */
	private boolean validateOrder() {
		if (deliveryAddress == null) {
			Toast.makeText(ActivityOrderSubmit.this, "请选择收货地址", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (logisticsInfo == null) {
			Toast.makeText(ActivityOrderSubmit.this, "请选择配送方式", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (!protocolCheckBox.isChecked()) {
			Toast.makeText(ActivityOrderSubmit.this, "请阅读及同意《销售协议》", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (UserSession.getUser().id != 0 && UserSession.isLoggedIn()) {

		} else {
			startActivity(new Intent(ActivityOrderSubmit.this, ActivityLoginV2.class));
			return false;
		}
		return true;
	}

	/**
	 * An address or delivery change can change the freight, so both the freight and the sell are
	 * recomputed, in that order.
	 */
	private void refreshOrder() {
		if (!NetworkUtil.isNetworkAvailable()) {
			Toast.makeText(ActivityOrderSubmit.this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}

		ManyWineApp.getInstance().executor.execute(new Runnable() {
			public void run() {
				calculateFreight();
				generateSell();
			}
		});
	}

	/**
	 * Returns false without a message when the address or delivery method is missing, and false
	 * with a toast when the server code is not "0". Otherwise it stores the freight and posts
	 * FREIGHT_GENERATED.
	 */
	private boolean calculateFreight() {
		if (deliveryAddress == null || logisticsInfo == null) {
			return false;
		}
		// delivery types 3 and 5 carry no freight
		if (logisticsInfo.type == LogisticsInfo.TYPE_SELF_TAKE || logisticsInfo.type == LogisticsInfo.TYPE_COLLECT) {
			logisticsInfo.setFreight(new BigDecimal(0));
		} else {
			ReqResult res = new ReqResult();
			int orderFreight = SellHttp.getInstance().orderFreight(logisticsInfo.type, deliveryAddress,
					buildSellItems(), res);
			if (!"0".equals(res.code)) {
				sendToast(res.message);
				return false;
			}
			// The server returns a whole-number freight, for example 15 becomes a freight of 15.
			logisticsInfo.setFreight(new BigDecimal(orderFreight));
		}
		orderHandler.sendEmptyMessage(HANDLER_WHAT_FREIGHT_GENERATED);

		return true;
	}

	/**
	 * Used for coupon and balance changes, which leave the freight as it is, so only the sell is
	 * regenerated.
	 */
	private void refreshSell() {
		if (!NetworkUtil.isNetworkAvailable()) {
			Toast.makeText(ActivityOrderSubmit.this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}

		ManyWineApp.getInstance().executor.execute(new Runnable() {
			public void run() {
				generateSell();
			}
		});
	}

	/**
	 * Builds the request from the current state. It sends the coupon id or 0, the ids of every
	 * cart entry, costScore, the delivery fields only when chosen, the receiver only when an
	 * address is set, and scoreDiscount. SELL_GENERATED is posted only on code "0".
	 */
	private void generateSell() {
		SellGenerater gen = new SellGenerater();
		gen.setActivityCouponInstanceId(coupon == null ? 0 : coupon.getId());
		List<Integer> buyerCartIds = new ArrayList<Integer>();
		for (BuyerCart cart : cartList) {
			buyerCartIds.add(cart.getId());
		}
		gen.setBuyerCartIds(buyerCartIds);
		gen.setCostScore((int) costScore);
		if (logisticsInfo != null) {
			gen.setDeliveryNote(logisticsInfo.description);
			gen.setDeliveryType(logisticsInfo.type);
			gen.setFreight(logisticsInfo.getFreight());
		}
		if (deliveryAddress != null) {
			gen.setReceiverPhone(deliveryAddress.getContactPhone());
			gen.setReceiverName(deliveryAddress.getContactName());
			gen.setReceiverAddress(deliveryAddress.getAddressDesc());
		}
		gen.setScoreDiscount(scoreDiscount);

		ReqResult res = new ReqResult();
		sell = SellHttp.getInstance().generateSell(gen, res);
		if ("0".equals(res.code)) {
			orderHandler.sendEmptyMessage(HANDLER_WHAT_SELL_GENERATED);
		}
	}

	/**
	 * One SellItem per cart entry; a null or empty list gives an empty list.
	 */
	private List<SellItem> buildSellItems() {
		List<SellItem> items = new ArrayList<SellItem>();
		int len = cartList == null ? 0 : cartList.size();
		if (len > 0) {
			for (BuyerCart cart : cartList) {
				items.add(new SellItem(cart));
			}
		}
		return items;
	}

	/**
	 * Message codes posted from worker threads to orderHandler.
	 */
	private static final int HANDLER_WHAT_FREIGHT_GENERATED = 1002;
	private static final int HANDLER_WHAT_ORDER_CHANGED = 1003;
	private static final int HANDLER_WHAT_SELL_GENERATED = 1004;

	/**
	 * Created during activity construction on the main thread, so it runs on that looper. This
	 * lets worker threads hand view updates back to the UI thread.
	 */
	private Handler orderHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Stores and shows the new freight, then recomputes the balance limits and hint.
			if (msg.what == HANDLER_WHAT_FREIGHT_GENERATED) {
				if (logisticsInfo != null) {
					logisticsPriceTv.setText("¥" + logisticsInfo.getFreight());
					freight = logisticsInfo.getFreight();
					updateScoreAmount();
				}
			} else if (msg.what == HANDLER_WHAT_ORDER_CHANGED) {
				AlertDialog.Builder b = NetworkUtil.createDialogBuilder(ActivityOrderSubmit.this);
				b.setMessage("提交订单失败，该寄送地址已被其他客户包销，详细请联系客服咨询.")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			} else if (msg.what == HANDLER_WHAT_SELL_GENERATED) {
				// updateScoreAmount runs first, then the server's couponReduce and scoreDiscount
				// overwrite the local values and the texts it set. A null sell resets all three
				// amounts to 0.
				updateScoreAmount();
				if (ActivityOrderSubmit.this.sell != null) {
					totalFee = sell.getTotalFee();
					couponReduce = sell.getCouponReduce();
					scoreDiscount = sell.getScoreDiscount();
				} else {
					totalFee = new BigDecimal(0);
					couponReduce = new BigDecimal(0);
					scoreDiscount = new BigDecimal(0);
				}

				priceTv.setText("¥" + totalFee.setScale(2, BigDecimal.ROUND_HALF_UP));
				couponAmountTv.setText("-¥" + couponReduce);
				scoreAmountTv.setText("-¥" + scoreDiscount);
				promotionAdapter.setPromotions(sell == null ? null : sell.getActivityPromotions());
			}
		}
	};

	/**
	 * Sums only entries with isSelected == 1. Products use the price for their sale way times the
	 * count; packages use the package price times the count. For example, price 50 with count 6
	 * adds 300. The total is shown without rounding.
	 */
	public void updateProductTotal() {
		productTotal = new BigDecimal(0);
		itemCount = 0;
		int len = cartList == null ? 0 : cartList.size();
		if (len > 0) {
			for (BuyerCart cart : cartList) {
				if (cart.getIsSelected() == 1) {
					itemCount += cart.getItemCount();
					if (cart.getType() == 0) {
						ProductSimpleInfo productInfo = cart.getProductSimpleInfo();
						productTotal = productTotal
								.add(productInfo.getPriceBySaleType(cart.getSaleWay()).multiply(new BigDecimal(cart.getItemCount())));
					} else if (cart.getType() == 1) {
						productTotal = productTotal.add(cart.getProductPackage().getPrice()
								.multiply(new BigDecimal(cart.getItemCount())));
					}
				}
			}
		}
		productTotalPriceTv.setText("¥" + productTotal);
	}

	/**
	 * Request codes: 1 address, 2 delivery, 3 balance input, 4 coupon, 5 note, 6 invoice. Any
	 * result other than RESULT_OK is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				BuyerDeliveryAddress selectedAddress = (BuyerDeliveryAddress) data
						.getSerializableExtra("selected_address");
				if (selectedAddress == null) {
					return;
				}
				deliveryAddress = selectedAddress;
				if (submitOrderInfo != null) {
					submitOrderInfo.setDefaultDeliveryAddress(deliveryAddress);
				}
				showDeliveryAddress();
				// A new address can change the freight, so both freight and sell are refreshed.
				refreshOrder();

			} else if (requestCode == 2) {
				LogisticsInfo newLogisticsInfo = (LogisticsInfo) data
						.getSerializableExtra("logistics");
				if (newLogisticsInfo != null) {
					logisticsInfo = newLogisticsInfo;
					logisticsNoteTv.setText(logisticsInfo.description);
					logisticsTv.setText(logisticsInfo.name);
				}
				// Refreshes even when no logistics came back, recomputing with the previous
				// choice.
				refreshOrder();

			} else if (requestCode == 3) {
				String newinput = data.getStringExtra("edited_result");
				// Reset first, so blank or unparsable input clears balance use. Otherwise the
				// amount is rounded to whole units by DecimalUtils.roundTo.
				costScore = 0;
				if (!StringUtil.isBlank(newinput)) {
					try {
						BigDecimal scoreAmount = new BigDecimal(newinput);
						costScore = DecimalUtils.roundTo(scoreAmount, 0).longValue();
					} catch (Exception e) {
					}
				}
				updateScoreAmount();
				refreshSell();
			} else if (requestCode == 5) {
				String newNote = data.getStringExtra("edited_result");
				noteEdit.setText(newNote);
			} else if (requestCode == 4) {
				// A null coupon clears the selection, and generateSell then sends coupon id 0.
				coupon = (ActivityCouponInstance) data.getSerializableExtra("coupon");
				couponStatusTv.setText(coupon == null ? "未选优惠券" : "已选一张");
				refreshSell();
			} else if (requestCode == 6) {
				invoice = (BuyerInvoice) data.getSerializableExtra("selected_address");
				// A null invoice means no invoice ("不开发票"), and submitOrder then leaves the
				// invoice fields unset.
				invoiceTv.setText(invoice != null ? invoice.getName() : "不开发票");
			}
		}
	}

	/**
	 * Clamps costScore to the balance and converts it at scoreRate to a two-place discount. If
	 * that discount exceeds the total without balance, it caps the discount and recomputes
	 * costScore from it. For example, at rate 0.01, 5000 units give 50.00; with a total of 30 the
	 * discount becomes 30 and costScore 3000.
	 */
	private void updateScoreAmount() {
		long score = submitOrderInfo == null ? 0 : submitOrderInfo.getScore();

		if (costScore > score) {
			costScore = score;
		}

		scoreDiscount = new BigDecimal(costScore).multiply(scoreRate).setScale(2, BigDecimal.ROUND_HALF_UP);

		BigDecimal totalFeeWithoutScore = sell == null ? null : sell.getTotalFeeWithoutScore();
		if (totalFeeWithoutScore != null && scoreDiscount.compareTo(totalFeeWithoutScore) > 0) {
			scoreDiscount = totalFeeWithoutScore;
			costScore = totalFeeWithoutScore.divide(scoreRate, 0, RoundingMode.HALF_UP).intValue();
		}

		String scorestr = scorePriceTv.getText().toString();
		String newstr = costScore == 0 ? "" : DecimalUtils.format(costScore).toString();

		// The field is rewritten only when its text differs from the new value; a zero amount
		// shows as empty text.
		if (!scorestr.equals(newstr)) {
			scorePriceTv.setText(newstr);
		}

		scorePriceTv.setHint("账号余额：¥" + DecimalUtils.format(score) + " 本单可使用："
				+ "¥" + DecimalUtils.format(getMaxScoreUsable()));
		scoreAmountTv.setText("-¥" + scoreDiscount);
	}

	/**
	 * Smaller of the balance and the order total divided by the rate, rounded half-up. It is 0
	 * with no sell or a zero rate. For example, balance 5000 with total 30 at 0.01 gives 3000.
	 */
	private long getMaxScoreUsable() {
		long userScore = submitOrderInfo == null ? 0 : submitOrderInfo.getScore();
		long orderScore = sell == null || scoreRate.signum() == 0 ? 0 : sell.getTotalFeeWithoutScore().divide(scoreRate, 0, RoundingMode.HALF_UP).longValue();
		return userScore <= orderScore ? userScore : orderScore;
	}

	/**
	 * Each row opens its screen under the request code that onActivityResult handles for it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location_ly: {
			Intent intent = new Intent(ActivityOrderSubmit.this, ActivityAddressManager.class);
			intent.putExtra("model", 1);
			Bundle addressBundle = new Bundle();
			addressBundle.putSerializable("buyer_delivery_address", deliveryAddress);
			intent.putExtras(addressBundle);
			startActivityForResult(intent, 1);
			break;
		}

		case R.id.logistics_ly: {
			Intent intent = new Intent(ActivityOrderSubmit.this, ActivityLogistics.class);
			// Products count whole boxes by integer division, so 14 bottles at 6 per box count as
			// 2. Each package counts as one box.
			int numBox = 0;
			int len = cartList == null ? 0 : cartList.size();
			if (len > 0) {
				for (BuyerCart cart : cartList) {
					if (cart.getType() == 0) {
						numBox += cart.getItemCount() / cart.getProductSimpleInfo().getBottlesPerBox();
					} else if (cart.getType() == 1) {
						numBox += cart.getItemCount();
					}
				}
			}
			intent.putExtra("totalFee", productTotal);
			intent.putExtra("product_box_num", numBox);
			// -1 tells the delivery screen that nothing is chosen yet.
			int currentType = logisticsInfo == null ? -1 : logisticsInfo.type;
			intent.putExtra("current_type", currentType);
			startActivityForResult(intent, 2);
			break;
		}

		case R.id.note_ly: {
			Intent intent = new Intent(ActivityOrderSubmit.this, ActivityInfoEdit.class);
			String preInputInfo = noteEdit.getText().toString();
			intent.putExtra("before_edit_info", preInputInfo);
			intent.putExtra("hint", "请输入订单备注");
			intent.putExtra("input_limit", 200);
			startActivityForResult(intent, 5);
			break;
		}

		case R.id.coupon_ly: {
			ArrayList<Integer> buyerCartIds = new ArrayList<Integer>();
			if (cartList != null) {
				for (BuyerCart cart : cartList) {
					buyerCartIds.add(cart.getId());
				}
			}
			Intent intent = new Intent(ActivityOrderSubmit.this, ActivityCouponList.class);
			intent.putExtra("model", 1);
			Bundle bundle = new Bundle();
			bundle.putSerializable("coupon", coupon);
			intent.putExtras(bundle);
			intent.putIntegerArrayListExtra("buyerCartIds", buyerCartIds);
			startActivityForResult(intent, 4);
			break;
		}
		case R.id.score_ly: {
			Intent intent = new Intent(ActivityOrderSubmit.this, ActivityInfoEdit.class);
			intent.putExtra("input_type", 2);
			intent.putExtra("hint", "请输入消耗的余额");

			// The tip text compares the order amount before balance, the displayed total plus the
			// currently applied discount, with the balance. At rate 0.01 with costScore 3000 and a
			// total of 20.00, the order amount is 50.00.
			String tips = "";
			BigDecimal roundedFee = totalFee.setScale(2, BigDecimal.ROUND_HALF_UP);
			// 最大可用
			BigDecimal maxUseAccountMoney = scoreRate.setScale(2).multiply(new BigDecimal(costScore)).add(roundedFee)
					.setScale(2);
			long userScore = submitOrderInfo == null ? 0 : submitOrderInfo.getScore();
			if (scoreRate.signum() != 0) {
				maxUseAccountMoney.divide(scoreRate.setScale(2), 0, RoundingMode.HALF_UP);
			}
			// 账户金额
			BigDecimal myAccountMoney = scoreRate.setScale(2).multiply(new BigDecimal(userScore));

			if (myAccountMoney.compareTo(maxUseAccountMoney) > 0) {
				tips = "订单金额：¥" + maxUseAccountMoney + " 账户余额：¥" + DecimalUtils.format(userScore);
			} else if (myAccountMoney.compareTo(maxUseAccountMoney) < 0) {
				tips = "订单金额：¥" + maxUseAccountMoney + " 账户余额：¥" + DecimalUtils.format(userScore);
			}

			intent.putExtra("tips", tips);
			startActivityForResult(intent, 3);
			break;
		}

		case R.id.submit_order: {
			submitOrder();
			break;
		}

		case R.id.invoice_ly:
			Intent intent = new Intent(ActivityOrderSubmit.this, ActivityInvoiceList.class);
			intent.putExtra("model", 1);
			Bundle bundle = new Bundle();
			bundle.putSerializable("buyer_invoice", invoice);
			intent.putExtras(bundle);
			startActivityForResult(intent, 6);
			break;
		case R.id.protocol_txt:
			// Opens the sales agreement page on the API server in a web view.
			String url=ApiConfig.SERVER + "agreementpayment/";
			ActivitySimpleWebview.start(this,url);
		}
	}

	/**
	 * A missing or empty cart list closes the screen before any listener is set or data is loaded.
	 * The note field is limited to 150 characters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_order_submit);
		super.onCreate(savedInstanceState);

		contactNameTv = (TextView) findViewById(R.id.contact_name);
		contactPhoneTv = (TextView) findViewById(R.id.contact_phone);
		addressTv = (TextView) findViewById(R.id.address_tv);
		logisticsNoteTv = (TextView) findViewById(R.id.logistics_note_tv);
		logisticsTv = (TextView) findViewById(R.id.logistics_tv);
		couponStatusTv = (TextView) findViewById(R.id.coupon_select_status_tv);
		couponPriceTv = (TextView) findViewById(R.id.coupon_price_tv);
		scoreLayout = findViewById(R.id.score_ly);
		scoreTotalTv = (TextView) findViewById(R.id.score_total_tv);
		scorePriceTv = (TextView) findViewById(R.id.score_price_tv);
		invoiceTv = (TextView) findViewById(R.id.invoice_tv);
		noteEdit = (EditText) findViewById(R.id.note_tv);
		noteEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(150) });

		productTotalPriceTv = (TextView) findViewById(R.id.product_total_price_tv);
		logisticsPriceTv = (TextView) findViewById(R.id.logistics_price_tv);
		couponAmountTv = (TextView) findViewById(R.id.coupon_amount_sub);
		scoreAmountTv = (TextView) findViewById(R.id.score_amount_sub);
		promotionListView = (ListView) findViewById(R.id.promotion_list_view);
		promotionAdapter = new PromotionAdapter(this);
		promotionListView.setAdapter(promotionAdapter);
		priceTv = (TextView) findViewById(R.id.price_tv);
		productListView = (ChildListView) findViewById(R.id.product_list_view);
		productListView.setAdapter(cartAdapter);

		protocolCheckBox = (CheckBox) findViewById(R.id.read_protocol_cbx);

		// The extra is cast to ArrayList; the adapter and every other method share this list
		// object.
		cartList = (ArrayList<BuyerCart>) getIntent().getSerializableExtra("buyer_cart_list");
		if (cartList == null || cartList.size() == 0) {
			finish();
			return;
		} else {
			cartAdapter.setCartList(cartList);
			updateProductTotal();

			findViewById(R.id.location_ly).setOnClickListener(this);
			findViewById(R.id.logistics_ly).setOnClickListener(this);
			findViewById(R.id.note_ly).setOnClickListener(this);
			findViewById(R.id.coupon_ly).setOnClickListener(this);
			scoreLayout.setOnClickListener(this);
			findViewById(R.id.submit_order).setOnClickListener(this);
			findViewById(R.id.invoice_ly).setOnClickListener(this);
			findViewById(R.id.protocol_txt).setOnClickListener(this);

			// Starts the background load; the default address and balance arrive only after it
			// completes.
			loadOrderData();
		}
	}
}
