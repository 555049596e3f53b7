/*
 * List adapter that draws HomepageModuleProduct items as product cells, each opening the product
 * detail screen when tapped. getView only pulls fields out of the model and passes them to the
 * static bindProduct. bindProduct can be called by other adapters with their own data. It reuses
 * convertView through a ViewHolder stored as its tag, and masks prices unless the user session
 * reports a login.
 */
package com.dramerix.manywine.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.R;
import com.dramerix.manywine.model.HomepageModuleProduct;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.util.CountryFlagHelper;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;

import java.math.BigDecimal;
import java.util.List;

/**
 * 首页模块、购物车推荐的商品格子
 */
public class HomepageProductAdapter extends BaseAdapter {
    private Context context;
    /**
     * Null when built with the one-argument constructor until setProducts is called; getCount then
     * reports 0.
     */
    private List<HomepageModuleProduct> products;
    private boolean showExtras;

    public HomepageProductAdapter(Context context) {
        this.context = context;
    }

    public HomepageProductAdapter(Context context, List<HomepageModuleProduct> products, boolean showExtras) {
        this.context = context;
        this.products = products;
        this.showExtras = showExtras;
    }

    public void setProducts(List<HomepageModuleProduct> products) {
        // The list reference itself is kept, so later changes to it appear after the next
        // notifyDataSetChanged.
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
        // Like getView, this expects a position below getCount.
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomepageModuleProduct product = products.get(position);
        // A detail intent is built for every bind, whether or not the cell is ever tapped.
        return bindProduct(context, convertView, parent, showExtras, product.getProductName(), product.getProductThumbnail(),
                product.getCountryFlag(), product.getProductCountry(), product.getProductPlace(), product.getProductUnit(),
                product.getProductSalePriceForUser(), product.getAttrLabel(), product.isMedal(),
                ActivityProductDetail.createIntent(context, product.getProductId()));
    }

    /** Fills a product cell of item_home_product (also ProductSimpleAdapter's); a tap opens the given screen. */
    static View bindProduct(final Context context, View convertView, ViewGroup parent, boolean showExtras, String name,
            String thumbnail, String flag, String country, String place, String unitName, BigDecimal price, String label,
            boolean medal, final Intent open) {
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
            // The selection marker is hidden once, at inflation; no later branch shows it, so
            // recycled cells keep it hidden.
            convertView.findViewById(R.id.item_choiced).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.productName.setText(name);
        // A blank thumbnail still makes a display call with null, so the recycled ImageView is not
        // left bound to the previous product's image request.
        if (!StringUtil.isBlank(thumbnail)) {
            ImageLoader.getInstance().displayImage("https://pic-storage.example/" + thumbnail, holder.productImage);
        } else {
            ImageLoader.getInstance().displayImage(null, holder.productImage);
        }
        // When showExtras is false the place row is hidden, but the flag, country and place are
        // still written to it.
        holder.placeLayout.setVisibility(showExtras ? View.VISIBLE : View.GONE);
        holder.countryImage.setImageResource(CountryFlagHelper.getFlagResId(context, flag));
        holder.countryName.setText(country);
        holder.placeOfProduct.setText(place);

        // A unit such as "bottle" becomes the suffix "/bottle", and a blank unit adds nothing.
        String unit = StringUtil.isBlank(unitName) ? "" : "/" + unitName;
        if (UserSession.isLoggedIn()) {
            holder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(price));
            holder.pricePart2.setText(PriceFormatter.formatDecimalPart(price) + unit);
        } else {
            holder.pricePart1.setText("¥***");
            holder.pricePart2.setText(".**" + unit);
        }

        // Each branch sets visibility explicitly, because a recycled cell may still carry the
        // previous item's state.
        if (!StringUtil.isBlank(label)) {
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(label);
        } else {
            holder.labelText.setVisibility(View.GONE);
        }
        if (medal) {
            holder.medalImage.setVisibility(View.VISIBLE);
            holder.medalImage.setImageResource(R.drawable.gold_icon);
        } else {
            holder.medalImage.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind, so a tap opens the intent of the item currently
        // shown, not the one the view was first inflated for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(open);
            }
        });
        return convertView;
    }

    /**
     * Caches the child views found at inflation, so rebinding a recycled cell skips the
     * findViewById lookups.
     */
    private static class ViewHolder {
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
