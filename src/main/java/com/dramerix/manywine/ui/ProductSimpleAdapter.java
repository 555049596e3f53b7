/*
 * Feeds a list of ProductSimpleInfo to a grid or list, delegating each cell's layout and binding
 * to HomepageProductAdapter.bindProduct along with an intent for that product.
 */
package com.dramerix.manywine.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dramerix.manywine.model.ProductSimpleInfo;

import java.util.List;

/**
 * 搜索结果的商品格子
 */
public class ProductSimpleAdapter extends BaseAdapter {
    private Context context;
    private List<ProductSimpleInfo> products;
    /**
     * Passed through to bindProduct on every cell; setShowExtras redraws all cells.
     */
    private boolean showExtras;

    public ProductSimpleAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is kept by reference, not copied; call again after changing it so the view
     * refreshes.
     */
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
        ProductSimpleInfo product = products.get(position);
        // Type 1 marks a package and opens the package detail; any other type opens the product
        // detail. The intent is built anew for every getView call.
        Intent open = product.getType() == 1 ? ActivityPackageDetail.createIntent(context, product.getProductId())
                : ActivityProductDetail.createIntent(context, product.getProductId());
        return HomepageProductAdapter.bindProduct(context, convertView, parent, showExtras, product.getProductName(),
                product.getThumbnail(), product.getCountryFlag(), product.getCountryName(), product.getProductPlace(),
                product.getUnit(), product.getProductSalePriceForUser(), product.getAttrLabel(), product.isMedal(), open);
    }
}
