/*
 * Shows one product bundle: its products, its original and bundle prices, and a quantity picker
 * whose count can be added to the buyer's cart. onCreate reads the bundle id from the intent and
 * starts loadPackage, which fetches the bundle on the app executor and stores it in
 * productPackage. On success it calls scheduleLoad; onLoadTimeout then fills the price views and
 * the product list adapter. The three quantity inputs all change the count through
 * productPackage.setCount and then refreshPrices: the +/− buttons, the tappable count text and its
 * input dialog. The add-to-cart button reads the count back from the displayed text.
 */
package com.dramerix.manywine.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerCartApi;
import com.dramerix.manywine.http.ProductApi;
import com.dramerix.manywine.model.BuyerCart;
import com.dramerix.manywine.model.Config;
import com.dramerix.manywine.model.ProductPackage;
import com.dramerix.manywine.model.ProductPackageProduct;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildListView;

import java.util.List;

/**
 * 打包商品详情
 */
public class ActivityPackageDetail extends BaseActivity
{
	// package 对象
	private ProductPackage productPackage;

	/**
	 * Id taken from the "package_id" extra. A value of 0 means the extra was absent, and onCreate
	 * then finishes the activity.
	 */
	private int packageId;

	// 打包商品列表
	private ChildListView productListView;

	// 原价部分, 整数
	private TextView pricePart1;

	// 原价部分, 小数
	private TextView pricePart2;

	// 减少件数的按钮
	private View decreaseButton;

	// 增加件数的按钮
	private View increaseButton;

	// 数量的视图
	private TextView productNums;

	// 单位
	private TextView unitView;

	// 打包价部分, 整数
	private TextView promPricePart1;

	// 打包价部分, 小数
	private TextView promPricePart2;

	// 加入购物车按钮
	private Button addToCartButton;

	// 商品列表的适配器对象
	PackageProductAdapter productAdapter;

	/**
	 * 返回显示的数量值, 无法解析时返回0
	 */
	private int parseQuantity(TextView numView)
	{
		String countStr = numView.getText().toString();

		// Stays 0 when the text is not an integer, for example "" or "abc"; the parse exception is
		// swallowed.
		int count = 0;

		try
		{
			count = Integer.valueOf(countStr);
		}
		catch (Exception e)
		{
		}

		return count;
	}

	/**
	 * 创建跳转到当前界面的意图
	 * @param context
	 * @param packageId 套餐id
	 */
	public static Intent createIntent(Context context, int packageId)
	{
		// This key must match the one read by getIntExtra in onCreate.
		Intent intent = new Intent(context, ActivityPackageDetail.class);
		intent.putExtra("package_id", packageId);
		return intent;
	}

	/**
	 * The network is checked on the calling thread, and the request runs on the app executor. Only
	 * a result code of "0" counts as success; any other code shows the server's message as a
	 * toast.
	 */
	private void addToCart(final BuyerCart cart)
	{
		if (!NetworkUtil.isNetworkAvailable())
		{
			Toast.makeText(ActivityPackageDetail.this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		sendLoadingMessage(true, "", true);
		ManyWineApp.getInstance().executor.execute(new Runnable() {
			@Override
			public void run()
			{
				ReqResult result = new ReqResult();
				BuyerCartApi.getInstance().addCart(cart, result);
				if ("0".equals(result.code))
				{
					sendToast("加入购物车成功");
				}
				else
				{
					sendToast(result.message);
				}
				// The loading state is turned off after both the success branch and the failure
				// branch.
				sendLoadingMessage(false, "", true);
			}
		});
	}

	/**
	 * 展示一个输入数量的对话框
	 * @param currentCount 当前的件数字符串
	 */
	private void showQuantityDialog(String currentCount)
	{
		// Opens a custom-layout dialog for typing a quantity. The text watcher keeps the minus
		// button's enabled state and the upper limit in step with the field. Confirm clamps the
		// value to the minimum, then writes it into productPackage.
		AlertDialog.Builder builder = NetworkUtil.createDialogBuilder(ActivityPackageDetail.this);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.cart_num_input, null);
		final EditText input = (EditText)dialogView.findViewById(R.id.input);
		View confirm = dialogView.findViewById(R.id.confirm);
		View cancel = dialogView.findViewById(R.id.cancel);
		View plus = dialogView.findViewById(R.id.increase_num);
		final View minus = dialogView.findViewById(R.id.decrease_num);
		final Dialog dialog = builder.create();
		dialog.show();
		// The content is replaced after show(), because AlertDialog builds its own layout when it
		// is first shown.
		dialog.getWindow().setContentView(dialogView);
		// Clearing these window flags lets the EditText inside the custom dialog view take
		// keyboard input.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		input.setText(currentCount);
		// 设置光标到末尾
		input.setSelection(input.getText().length());
		input.setSelectAllOnFocus(true);
		input.setFocusable(true);
		input.setFocusableInTouchMode(true);
		input.requestFocus();
		// 输入框获取焦点时弹出键盘
		InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		// 初始化减少件数按钮
		if (Integer.valueOf(currentCount) <= Config.getMiniQuantity(100))
		{
			minus.setEnabled(false);
		}

		final int miniCount = Config.getMiniQuantity(100);
		// 点击确定按钮
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				int curInputCount = 0;
				try
				{
					curInputCount = Integer.valueOf(input.getText().toString());
				}
				catch (Exception e)
				{

				}

				// Text that cannot be parsed counts as 0 and so falls below the minimum. For
				// example, with miniCount 2, an empty field becomes 0; the field is reset to "2",
				// a toast is shown, and the count is set to 2.
				if (curInputCount < miniCount)
				{
					input.setText("" + miniCount);
					Toast.makeText(ActivityPackageDetail.this, "起售数量不少于" + miniCount + "套", Toast.LENGTH_SHORT).show();
				}

				// The count is parsed again from the field, which after the reset above holds at
				// least miniCount.
				productPackage.setCount(Integer.valueOf(input.getText().toString()));
				refreshPrices();
				dialog.dismiss();
			}
		});
		// 点击取消按钮
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		// 点击+按钮
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// There is no upper check here. If max is 99 and the field shows "99", a click
				// writes "100", and the watcher then rewrites it to "99".
				try
				{
					int currCount = Integer.valueOf(input.getText().toString());
					currCount = currCount + 1;
					input.setText(String.valueOf(currCount));
					input.setSelection(input.getText().toString().length());
				}
				catch (Exception e)
				{
				}
			}
		});
		// 点击-按钮
		minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The lower bound depends on the watcher disabling this button once the value is
				// at or below miniCount.
				try
				{
					int currCount = Integer.valueOf(input.getText().toString());
					currCount = currCount - 1;
					input.setText(String.valueOf(currCount));
					input.setSelection(input.getText().toString().length());
				}
				catch (Exception e)
				{
				}
			}
		});
		// 数字输入框
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Text that is not numeric leaves the button state and the field unchanged. The
				// setText below fires this watcher again; the second pass sees exactly the
				// maximum, which is not greater than it, so the loop stops.
				try
				{
					int tempCurr = Integer.valueOf(s.toString());
					if (tempCurr <= miniCount)
					{
						minus.setEnabled(false);
					}
					else
					{
						minus.setEnabled(true);
					}
					if (tempCurr > Config.getProductMaxQuantity())
					{
						input.setText("" + Config.getProductMaxQuantity());
						input.setSelection(input.getText().toString().length());
					}
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	/**
	 * 根据商品数量刷新价格
	 */
	private void refreshPrices()
	{
		// Both prices come from productPackage and are split into integer and decimal views.
		pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(productPackage.getTotalPrice()));
		pricePart2.setText(PriceFormatter.formatDecimalPart(productPackage.getTotalPrice()));

		promPricePart1.setText("¥" + PriceFormatter.formatIntegerPart(productPackage.getPromPrice()));
		promPricePart2.setText(PriceFormatter.formatDecimalPart(productPackage.getPromPrice()));

		productNums.setText("" + productPackage.getCount());
		// The count just written is read back, and the decrease button is enabled only while it is
		// above the minimum.
		decreaseButton.setEnabled(parseQuantity(productNums) > Config.getMiniQuantity(100));

	}

	/**
	 * 加载打包商品数据
	 */
	private void loadPackage()
	{
		// No loading indicator is shown here. On a code other than "0", only the message is
		// toasted and scheduleLoad is not called.
		if (!NetworkUtil.isNetworkAvailable())
		{
			Toast.makeText(ActivityPackageDetail.this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		ManyWineApp.getInstance().executor.execute(new Runnable() {
			@Override
			public void run()
			{
				ReqResult result = new ReqResult();
				// productPackage is assigned from the background thread, whatever the result code.
				productPackage = ProductApi.getInstance().getPackageDetail(packageId, result);
				if ("0".equals(result.code))
				{
					scheduleLoad(0L);
				}
				else
				{
					sendToast(result.message);
				}
			}
		});
	}

	@Override
	public void onLoadTimeout()
	{
		super.onLoadTimeout();

		// With no bundle loaded, a dialog that cannot be cancelled is shown, and its button closes
		// the activity.
		if (productPackage == null)
		{
			NetworkUtil.createDialogBuilder(this).setMessage("商品已下架").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).setCancelable(false).show();
			return;
		}

		refreshPrices();
		productAdapter.setProducts(productPackage.getProductList());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_package_detail);

		super.onCreate(savedInstanceState);

		packageId = getIntent().getIntExtra("package_id", 0);

		// getIntExtra returns 0 when the extra is missing, so an intent not built by createIntent
		// ends here.
		if (packageId == 0)
		{
			finish();
			return;
		}

		productListView = (ChildListView)findViewById(R.id.package_product_list_view);
		productAdapter = new PackageProductAdapter();
		productListView.setAdapter(productAdapter);
		pricePart1 = (TextView)findViewById(R.id.price_part1);
		pricePart2 = (TextView)findViewById(R.id.price_part2);
		decreaseButton = findViewById(R.id.decrease_num);
		increaseButton = findViewById(R.id.increase_num);
		productNums = (TextView)findViewById(R.id.product_nums);
		unitView = (TextView)findViewById(R.id.unit);
		promPricePart1 = (TextView)findViewById(R.id.prom_price_part1);
		promPricePart2 = (TextView)findViewById(R.id.prom_price_part2);
		addToCartButton = (Button)findViewById(R.id.add_to_cart);

		// 增加套餐份数
		increaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Returns early because the count text has no meaning until the bundle is loaded.
				if (productPackage == null)
				{
					return;
				}
				int currCount = parseQuantity(productNums);
				currCount++;
				productPackage.setCount(currCount);
				refreshPrices();
			}
		});
		// 减少套餐份数
		decreaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				int currCount = parseQuantity(productNums);
				// Does nothing at or below the minimum, matching the disabled state that
				// refreshPrices sets.
				if (currCount <= Config.getMiniQuantity(100))
				{
					return;
				}
				currCount--;
				productPackage.setCount(currCount);
				refreshPrices();
			}
		});
		// 点击数量视图
		productNums.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (productPackage == null)
				{
					return;
				}
				// The displayed count becomes the dialog's starting value.
				showQuantityDialog(productNums.getText().toString());
			}
		});
		// 加入购物车
		addToCartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (productPackage == null)
				{
					return;
				}
				BuyerCart cart = new BuyerCart();
				// The item count comes from the displayed text rather than
				// productPackage.getCount(). extraId carries the bundle id.
				cart.setItemCount(parseQuantity(productNums));
				cart.setType(1);
				cart.setExtraId(productPackage.getId());
				cart.setIsSelected(1);
				cart.setSaleWay(0);
				// 加入购物车
				addToCart(cart);
			}
		});

		loadPackage();
	}

	/**
	 * Lists the products of the bundle. products stays null, and getCount returns 0, until
	 * onLoadTimeout passes the list to setProducts.
	 */
	private class PackageProductAdapter extends BaseAdapter
	{
		private List<ProductPackageProduct> products;

		@Override
		public int getCount()
		{
			return products == null ? 0 : products.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns null for positions past the end instead of throwing.
			if (position >= getCount())
			{
				return null;
			}
			return products.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the item id.
			return position;
		}

		public void setProducts(List<ProductPackageProduct> products)
		{
			this.products = products;
			// Tells the ListView to query getCount and getView again for the new list.
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ProductViewHolder holder;

			// Each row view is inflated only once and its child views are cached in the tag. The
			// strike-through paint flag is set only at inflation, and recycled rows keep it.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.item_package_product, parent, false);
				holder = new ProductViewHolder();

				holder.productImage = (ImageView)convertView.findViewById(R.id.product_img_view);
				holder.productName = (TextView)convertView.findViewById(R.id.product_name);
				holder.payNum = (TextView)convertView.findViewById(R.id.pay_num);
				holder.originalPriceView = (TextView)convertView.findViewById(R.id.original_price_part1);
				holder.originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				holder.saleWayLabel = (TextView)convertView.findViewById(R.id.sale_way_label);
				holder.pricePart1 = (TextView)convertView.findViewById(R.id.price_part1);
				holder.pricePart2 = (TextView)convertView.findViewById(R.id.price_part2);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ProductViewHolder)convertView.getTag();
			}

			// The image URL is a fixed host prefix followed by the product's thumbnail path.
			ProductPackageProduct product = products.get(position);
			// 显示图片
			ImageLoader
				.getInstance()
				.displayImage("https://pic-bucket.example/" + product.getThumbnail(),
					holder.productImage);
			holder.productName.setText(product.getProductName());
			// Count and unit are joined with no separator; for example, 2 and "box" display as
			// "2box".
			holder.payNum.setText(product.getProductCount() + product.getUnit());
			holder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(product.getProductSalePriceForUser()));
			// "/unit" is appended after the decimal part only when the unit is not blank; for
			// example, "box" adds "/box".
			holder.pricePart2.setText(PriceFormatter.formatDecimalPart(product.getProductSalePriceForUser())
				+ (StringUtil.isBlank(product.getUnit()) ? "" : "/" + product.getUnit()));
			// The original price is shown as the raw value, without going through PriceFormatter.
			holder.originalPriceView.setText("原价： ¥" + product.getOriginalPrice());
			return convertView;
		}

		/**
		 * Child views of one row, looked up once in getView and then reused through the row's tag.
		 */
		private class ProductViewHolder
		{
			// 商品图片
			public ImageView productImage;

			// 商品名称
			public TextView productName;

			// 套餐中的商品数量
			public TextView payNum;

			// 原价
			public TextView originalPriceView;

			// 售价, 整数
			public TextView pricePart1;

			// 售价, 小数
			public TextView pricePart2;

			// 售卖方式标签
			public TextView saleWayLabel;
		}
	}
}
