/*
 * Renders one promotional sale as a banner, its name and a grid of at most four of its products,
 * and sends taps to the coupon-order, product-detail or package-detail screens. initView inflates
 * the layout and caches its child views when the view is constructed. setData then fills those
 * views, so it must run after construction. Each setData call builds a fresh grid adapter, and its
 * row binding reads the shared login session to decide whether prices are shown or masked.
 */
package com.dramerix.manywine.widget.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.R;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.model.ActivityProductInfo;
import com.dramerix.manywine.model.ActivitySaleInfo;
import com.dramerix.manywine.model.ProductSimpleInfo;
import com.dramerix.manywine.ui.ActivityCouponOrder;
import com.dramerix.manywine.ui.ActivityPackageDetail;
import com.dramerix.manywine.ui.ActivityProductDetail;
import com.dramerix.manywine.util.CountryFlagHelper;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildGridView;

import java.util.List;

public class ActivitySaleView extends LinearLayout {
	ImageView productImage;
	View joinButton;
	ChildGridView gridView;
	TextView nameView;
	
	/**
	 * The views are looked up after inflation into this layout, so these ids must exist in
	 * view_activity_sale, or the fields stay null and setData fails.
	 */
	private void initView() {
		setBackgroundResource(R.color.whiteColor);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(getContext()).inflate(
				R.layout.view_activity_sale, this);

		productImage = (ImageView) findViewById(R.id.image_activity);
		joinButton = findViewById(R.id.canyu_tv);
		nameView = (TextView) findViewById(R.id.tv_name);
		gridView = (ChildGridView) findViewById(R.id.gridview);
	}

	public ActivitySaleView(Context context) {
		super(context);
		initView();
	}

	public ActivitySaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * A null info or a null activity hides the whole view and leaves earlier bindings in place; a
	 * later call with valid data makes it visible again.
	 */
	public void setData(final ActivitySaleInfo saleInfo) {
		if (saleInfo == null || saleInfo.activity == null) {
			setVisibility(View.GONE);
			return;
		}
		setVisibility(View.VISIBLE);
		// A blank banner skips loading, so the image view keeps whatever it showed before.
		if (!StringUtil.isBlank(saleInfo.activity.banner)) {
			ImageLoader.getInstance().displayImage("https://pic-storage.example/" + saleInfo.activity.banner, productImage);
		}
		// The banner and the join button both open the coupon order screen for the same activity
		// id, which is captured from this call's saleInfo.
		productImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Context context = getContext();
				context.startActivity(ActivityCouponOrder.createIntent(context, saleInfo.activity.id));
			}
		});
		joinButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				context.startActivity(ActivityCouponOrder.createIntent(context, saleInfo.activity.id));
			}
		});
		nameView.setText(saleInfo.activity.name);
		// The title shows only when at least one product is listed beneath it.
		if (saleInfo.productList != null && !saleInfo.productList.isEmpty()) {
			nameView.setVisibility(View.VISIBLE);
		} else {
			nameView.setVisibility(View.GONE);
		}
		// A new adapter is built on every call; it is not reused across setData calls.
		ItemAdapter<ActivityProductInfo> itemAdapter = new ItemAdapter<ActivityProductInfo>(getContext()) {
			@Override
			public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View view = inflater.inflate(R.layout.item_activity_sale_product, parent, false);
				ImageView imageView = (ImageView) view.findViewById(R.id.product_img_view);
				TextView nameView = (TextView) view.findViewById(R.id.product_name);
				ImageView countryImg = (ImageView) view.findViewById(R.id.country_img);
				TextView countryName = (TextView) view.findViewById(R.id.country_name);
				TextView productPlace = (TextView) view.findViewById(R.id.place_of_product);
				TextView pricePart1 = (TextView) view.findViewById(R.id.price_part1);
				TextView pricePart2 = (TextView) view.findViewById(R.id.price_part2);
				// Views are passed in this order, and onBindViewHolder reads holder.views by index
				// 0 to 6, so both must change together.
				return new ItemViewHolder(view, imageView, nameView, countryImg, countryName, productPlace,
						pricePart1, pricePart2);
			}

			@Override
			public void onBindViewHolder(ItemViewHolder holder, int position) {
				ActivityProductInfo itemData = getItem(position);
				if (itemData == null || holder == null) return;
				
				final ProductSimpleInfo product = itemData.getProduct();
				// An entry without a product still takes a grid cell, but that cell is hidden.
				if (product == null) {
					holder.itemView.setVisibility(View.GONE);
					return;
				}
				
				holder.itemView.setVisibility(View.VISIBLE);
				if (!StringUtil.isBlank(product.getThumbnail())) {
					ImageLoader.getInstance().displayImage("https://pic-storage.example/" + product.getThumbnail(), (ImageView) holder.views[0]);
				}
				
				((TextView) holder.views[1]).setText(product.getProductName());
				((ImageView) holder.views[2]).setImageResource(CountryFlagHelper.getFlagResId(ActivitySaleView.this.getContext(), product.getCountryFlag()));
				((TextView) holder.views[3]).setText(product.getCountryName());
				((TextView) holder.views[4]).setText(product.getProductPlace());
				
				// The unit becomes a suffix such as "/box" after the decimal part; a blank unit
				// adds nothing.
				String unit = "";
				if (!StringUtil.isBlank(product.getUnit())) {
					unit = "/" + product.getUnit();
				}
				if (UserSession.isLoggedIn()) {
					((TextView) holder.views[5]).setText("¥" + PriceFormatter.formatIntegerPart(product.getProductSalePriceForUser()));
					((TextView) holder.views[6]).setText(PriceFormatter.formatDecimalPart(product.getProductSalePriceForUser()) + unit);
				} else {
					((TextView) holder.views[5]).setText("¥***");
					((TextView) holder.views[6]).setText(".**" + unit);
				}
				holder.itemView.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Context context = ActivitySaleView.this.getContext();
						// Type 0 opens product detail and type 1 opens package detail; for any
						// other type the tap does nothing.
						if (product.getType() == 0) {
							context.startActivity(ActivityProductDetail.createIntent(ActivitySaleView.this.getContext(), product.getProductId()));
						} else if (product.getType() == 1) {
							context.startActivity(ActivityPackageDetail.createIntent(ActivitySaleView.this.getContext(), product.getProductId()));
						}
					}
				});
			}
		};
		gridView.setAdapter(itemAdapter);
		List<ActivityProductInfo> dataList = saleInfo.productList;
		// Only the first four products are shown; subList gives a view backed by
		// saleInfo.productList, not a copy.
		if (dataList != null && dataList.size() > 4) {
			dataList = dataList.subList(0, 4);
		}
		itemAdapter.setItems(dataList);
	}
}
