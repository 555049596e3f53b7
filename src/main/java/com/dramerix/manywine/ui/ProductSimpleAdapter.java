package com.dramerix.manywine.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.R;
import com.dramerix.manywine.model.ProductSimpleInfo;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.util.CountryFlagHelper;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;

import java.util.List;

/**
 * 搜索结果的商品格子
 */
public class ProductSimpleAdapter extends BaseAdapter {
    private Context context;
    private List<ProductSimpleInfo> products;
    private boolean showExtras;

    public ProductSimpleAdapter(Context context) {
        this.context = context;
    }

    public void setProducts(List<ProductSimpleInfo> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    public void setShowExtras(boolean showExtras) {
        this.showExtras = showExtras;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products == null ? 0 : products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_home_product, parent, false);
            holder = new ViewHolder();
            holder.productImage = (ImageView) convertView.findViewById(R.id.product_img_view);
            holder.productName = (TextView) convertView.findViewById(R.id.product_name);
            holder.countryImage = (ImageView) convertView.findViewById(R.id.country_img);
            holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
            holder.placeOfProduct = (TextView) convertView.findViewById(R.id.place_of_product);
            holder.placeLayout = convertView.findViewById(R.id.place_ly);
            holder.pricePart1 = (TextView) convertView.findViewById(R.id.price_part1);
            holder.pricePart2 = (TextView) convertView.findViewById(R.id.price_part2);
            holder.labelText = (TextView) convertView.findViewById(R.id.label_tv);
            holder.medalImage = (ImageView) convertView.findViewById(R.id.medal_img);
            convertView.findViewById(R.id.item_choiced).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ProductSimpleInfo product = products.get(position);

        holder.productName.setText(product.getProductName());
        if (!StringUtil.isBlank(product.getThumbnail())) {
            ImageLoader.getInstance().displayImage("https://pic-storage.example/" + product.getThumbnail(), holder.productImage);
        }
        holder.placeLayout.setVisibility(showExtras ? View.VISIBLE : View.GONE);
        holder.countryImage.setImageResource(CountryFlagHelper.getFlagResId(context, product.getCountryFlag()));
        holder.countryName.setText(product.getCountryName());
        holder.placeOfProduct.setText(product.getProductPlace());

        String unit = StringUtil.isBlank(product.getUnit()) ? "" : "/" + product.getUnit();
        if (UserSession.isLoggedIn()) {
            holder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(product.getProductSalePriceForUser()));
            holder.pricePart2.setText(PriceFormatter.formatDecimalPart(product.getProductSalePriceForUser()) + unit);
        } else {
            holder.pricePart1.setText("¥***");
            holder.pricePart2.setText(".**" + unit);
        }

        if (!StringUtil.isBlank(product.getAttrLabel())) {
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(product.getAttrLabel());
        } else {
            holder.labelText.setVisibility(View.GONE);
        }
        if (product.isMedal()) {
            holder.medalImage.setVisibility(View.VISIBLE);
            holder.medalImage.setImageResource(R.drawable.gold_icon);
        } else {
            holder.medalImage.setVisibility(View.GONE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (product.getType() == 1) {
                    context.startActivity(ActivityPackageDetail.createIntent(context, product.getProductId()));
                } else {
                    context.startActivity(ActivityProductDetail.createIntent(context, product.getProductId()));
                }
            }
        });
        return convertView;
    }

    private class ViewHolder {
        public ImageView productImage;
        public TextView productName;
        public ImageView countryImage;
        public TextView countryName;
        public TextView placeOfProduct;
        public View placeLayout;
        public ImageView medalImage;
        public TextView pricePart1;
        public TextView pricePart2;
        public TextView labelText;
    }
}
