/*
 * Provides one view per product package: a thumbnail, a name and a price that is masked unless the
 * user is logged in. Tapping the view opens that package's detail screen. setPackages replaces the
 * whole list, and the count stays zero until it is called. Views are inflated once and reused
 * through convertView, and each call re-binds every field and the click listener for the current
 * position.
 */
package com.dramerix.manywine.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.R;
import com.dramerix.manywine.model.ProductPackage;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.ui.ActivityPackageDetail;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;

import java.util.List;

/** 商品详情页横向的套餐列表 */
public class PackageAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<ProductPackage> packages;

	public PackageAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setPackages(List<ProductPackage> packages, int productId) {
		this.packages = packages;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return packages == null ? 0 : packages.size();
	}

	@Override
	public Object getItem(int position) {
		// Valid only after setPackages has given a non-null list.
		return packages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_product_package, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.package_img);
		TextView nameView = (TextView) convertView.findViewById(R.id.package_name);
		TextView priceView = (TextView) convertView.findViewById(R.id.package_price);

		final ProductPackage productPackage = packages.get(position);
		// The image loads only for a non-blank thumbnail name, which is appended to a fixed base
		// address.
		if (!StringUtil.isBlank(productPackage.getThumbnail())) {
			ImageLoader.getInstance().displayImage("https://pic-storage.example/" + productPackage.getThumbnail(), imageView);
		}
		nameView.setText(productPackage.getName());
		// Login state is read at bind time, so the price display changes only when the list is
		// redrawn. The integer and decimal parts come from separate formatter calls and are joined
		// after the yuan sign.
		if (UserSession.isLoggedIn()) {
			priceView.setText("¥" + PriceFormatter.formatIntegerPart(productPackage.getPrice())
					+ PriceFormatter.formatDecimalPart(productPackage.getPrice()));
		} else {
			priceView.setText("¥***.**");
		}
		// A new listener is set on each bind, so a reused view opens the package now at this
		// position rather than the one it first showed.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(ActivityPackageDetail.createIntent(context, productPackage.getId()));
			}
		});
		return convertView;
	}
}
