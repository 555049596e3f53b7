/*
 * A ListView and GridView adapter built around holders. getView creates a holder only when no
 * reusable view carries one, stores it as the view's tag, and then binds. Subclasses must override
 * onCreateViewHolder and onBindViewHolder.
 */
package com.dramerix.manywine.widget.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** ListView/GridView 用的适配器，写法同 RecyclerView：创建 ItemViewHolder 再绑定 */
public abstract class ItemAdapter<T> extends BaseAdapter {
	protected LayoutInflater inflater;
	protected List<T> items;

	public ItemAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setItems(List<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		if (items == null || position < 0 || position >= items.size()) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids do not follow items when the list changes.
		return position;
	}

	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The default returns null, and getView then fails on holder.itemView, so a subclass must
		// override this.
		return null;
	}

	public void onBindViewHolder(ItemViewHolder holder, int position) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		// A recycled view is reused only if its tag is one of these holders, and any other view is
		// replaced by a newly created one.
		if (convertView == null || !(convertView.getTag() instanceof ItemAdapter.ItemViewHolder)) {
			holder = onCreateViewHolder(parent, getItemViewType(position));
			convertView = holder.itemView;
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		onBindViewHolder(holder, position);
		return convertView;
	}

	public class ItemViewHolder {
		public View itemView;
		public View[] views;

		public ItemViewHolder(View itemView, View... views) {
			this.itemView = itemView;
			this.views = views;
		}
	}
}
