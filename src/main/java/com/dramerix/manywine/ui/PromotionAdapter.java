/*
 * Lists an order's activity promotions, one row per ActivityPromotionItem with its activity and
 * promotion descriptions, inflating item_promotion only when no recycled row is offered.
 */
package com.dramerix.manywine.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dramerix.manywine.R;
import com.dramerix.manywine.model.ActivityPromotionItem;

import java.util.List;

/**
 * 订单中的活动优惠
 */
public class PromotionAdapter extends BaseAdapter {
    private Context context;
    private List<ActivityPromotionItem> promotions;

    public PromotionAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list by reference and redraws; null shows no rows.
     */
    public void setPromotions(List<ActivityPromotionItem> promotions) {
        this.promotions = promotions;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return promotions == null ? 0 : promotions.size();
    }

    @Override
    public Object getItem(int position) {
        return promotions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused and both texts are overwritten each time, so no stale text
            // from another item remains.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_promotion, parent, false);
        }
        ActivityPromotionItem item = promotions.get(position);
        ((TextView) convertView.findViewById(R.id.activity_desc)).setText(item.getActivityDesc());
        ((TextView) convertView.findViewById(R.id.promotion_desc)).setText(item.getPromotionDesc());
        return convertView;
    }
}
